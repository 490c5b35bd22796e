package driver2

import android.content.Intent
import android.os.Environment
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import standin.dispatch.DispatchServerStandIn
import java.io.File

/**
 * D25 app update: a login that names a newer build downloads it from the server and offers it
 * to the package installer.
 */
@RunWith(RobolectricTestRunner::class)
class AppUpdateTest : SignedInDriverTest() {
    private val apk = "PK-new-build".toByteArray()

    override fun prepare(server: DispatchServerStandIn) {
        server.updateApk = apk
    }

    @Test
    fun theLoginsUpdateIsDownloadedAndOfferedForInstall() {
        await { shadowOf(app).peekNextStartedActivity() != null }
        val install = shadowOf(app).nextStartedActivity
        assertEquals(Intent.ACTION_VIEW, install.action)
        assertEquals("application/vnd.android.package-archive", install.type)
        val file = File(install.data!!.path!!)
        assertEquals(File(Environment.getExternalStorageDirectory(), "download/dispatch_app.apk").canonicalPath, file.canonicalPath)
        assertArrayEquals(apk, file.readBytes())
    }
}
