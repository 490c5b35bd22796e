package driver2

import android.app.Activity
import android.content.Intent
import android.net.Uri
import android.view.View
import android.view.ViewGroup
import android.widget.Button
import android.webkit.MimeTypeMap
import android.widget.TextView
import app.jobs.PermitUploader
import com.cyridor.dispatch.x.R
import java.io.File
import json.JsonObject2
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.rules.TestName
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowToast
import standin.dispatch.DispatchServerStandIn

/**
 * D22 permits: with the login naming the driver's permits, the main menu's Permits row opens the permits screen; it lists the driver's permits from the server (a rejected one
 * marked "!"), its upload button asks for an image or PDF document, and the picked document goes
 * through PermitDocumentUpload to the document service and is filed as the permit.
 */
@RunWith(RobolectricTestRunner::class)
class PermitsTest : SignedInDriverTest() {
    @get:Rule val test = TestName()

    /** For the failed upload, the login names a document service that does not answer. */
    override fun prepare(server: DispatchServerStandIn) {
        if (test.methodName.startsWith("aDocumentTheServiceFails")) server.companyInfo.put("api_server", "http://127.0.0.1:1")
    }

    private fun views(v: View, out: MutableList<View> = mutableListOf()): List<View> {
        out.add(v)
        if (v is ViewGroup) for (i in 0 until v.childCount) views(v.getChildAt(i), out)
        return out
    }

    @Test
    fun permitsAreListedAndAPickedDocumentIsFiled() {
        synchronized(server) {
            server.permits.add(JsonObject2("""{"usage_id":3,"name":"Taxi licence","status":2}"""))
            server.permits.add(JsonObject2("""{"usage_id":4,"name":"Insurance","status":0}"""))
        }
        val activity = openMainMenu(app)
        await { app.permitUploader.status.state == PermitUploader.State.AVAILABLE }
        activity.tapMenuItem(R.string.Permits)
        val root = activity.findViewById<View>(R.id.fragment_container)
        await { views(root).filterIsInstance<Button>().size == 2 }

        val names = views(root).filter { it is TextView && it !is Button }.map { (it as TextView).text.toString() }
        assertEquals(listOf("Taxi licence !", "Insurance"), names)

        views(root).filterIsInstance<Button>().first().performClick()
        val picker = shadowOf(activity).nextStartedActivityForResult
        assertEquals(Intent.ACTION_GET_CONTENT, picker.intent.action)
        assertEquals(listOf("image/*", "application/pdf"), picker.intent.getStringArrayExtra(Intent.EXTRA_MIME_TYPES)!!.toList())

        shadowOf(MimeTypeMap.getSingleton()).addExtensionMimeTypeMapping("jpg", "image/jpeg")
        val photo = File(activity.cacheDir, "licence.jpg").apply { writeText("licence scan") }
        shadowOf(activity).receiveResult(picker.intent, Activity.RESULT_OK, Intent().setData(Uri.fromFile(photo)))
        await { views(root).any { it is TextView && it.text == "Taxi licence" } }
        val filed = synchronized(server) { server.permits[0] }
        assertEquals(0, filed.optInt("status"))
        assertEquals("licence scan", String(server.documents[filed.optString("document_id")]!!))
    }

    @Test
    fun aDocumentTheServiceFailsToTakeIsReportedAsAnError() {
        synchronized(server) { server.permits.add(JsonObject2("""{"usage_id":4,"name":"Insurance","status":0}""")) }
        val activity = openMainMenu(app)
        await { app.permitUploader.status.state == PermitUploader.State.AVAILABLE }
        activity.tapMenuItem(R.string.Permits)
        val root = activity.findViewById<View>(R.id.fragment_container)
        await { views(root).filterIsInstance<Button>().size == 1 }

        views(root).filterIsInstance<Button>().first().performClick()
        val picker = shadowOf(activity).nextStartedActivityForResult
        shadowOf(MimeTypeMap.getSingleton()).addExtensionMimeTypeMapping("jpg", "image/jpeg")
        val photo = File(activity.cacheDir, "insurance.jpg").apply { writeText("insurance scan") }
        shadowOf(activity).receiveResult(picker.intent, Activity.RESULT_OK, Intent().setData(Uri.fromFile(photo)))
        await { ShadowToast.showedToast(app.getString(R.string.Error)) }
        assertTrue(ShadowToast.showedToast(app.getString(R.string.Error)))
        assertEquals(0, synchronized(server) { server.documents.size })
    }

    @Test
    fun aPickedDocumentWithNoExtensionIsFiledToo() {
        synchronized(server) { server.permits.add(JsonObject2("""{"usage_id":3,"name":"Taxi licence","status":2}""")) }
        val activity = openMainMenu(app)
        await { app.permitUploader.status.state == PermitUploader.State.AVAILABLE }
        activity.tapMenuItem(R.string.Permits)
        val root = activity.findViewById<View>(R.id.fragment_container)
        await { views(root).filterIsInstance<Button>().size == 1 }

        views(root).filterIsInstance<Button>().single().performClick()
        val picker = shadowOf(activity).nextStartedActivityForResult
        val scan = File(activity.cacheDir, "licence").apply { writeText("licence scan") }
        shadowOf(activity).receiveResult(picker.intent, Activity.RESULT_OK, Intent().setData(Uri.fromFile(scan)))
        await { views(root).any { it is TextView && it.text == "Taxi licence" } }
        val filed = synchronized(server) { server.permits[0] }
        assertEquals(0, filed.optInt("status"))
        assertEquals("licence scan", String(server.documents[filed.optString("document_id")]!!))
    }
}
