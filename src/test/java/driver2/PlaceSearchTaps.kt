package driver2

import android.app.Activity
import android.os.Looper
import android.widget.EditText
import android.widget.ListView
import com.cyridor.dispatch.activity.PlacesSearchActivity
import com.cyridor.dispatch.x.R
import org.robolectric.Robolectric
import org.robolectric.Shadows.shadowOf
import java.time.Duration

/**
 * Works the places search that [from] has just opened: types [text], picks the first suggestion
 * (from the maps proxy stand-in) and hands the chosen place back to [from] as the search's result.
 * The test runs with the ConnectingGoogleApiClient and WorkerThreadFilter shadows.
 */
fun searchPlace(from: Activity, text: String) {
    val started = shadowOf(from).nextStartedActivityForResult
    val search = Robolectric.buildActivity(PlacesSearchActivity::class.java, started.intent).setup().get()
    search.findViewById<EditText>(R.id.act_address_search_auto_tv)!!.setText(text)
    val list = search.findViewById<ListView>(R.id.act_address_search_listview)!!
    val end = System.currentTimeMillis() + 30_000
    while (list.adapter.count == 0 && System.currentTimeMillis() < end) {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100))
        Thread.sleep(10)
    }
    list.performItemClick(list.adapter.getView(0, null, list), 0, 0)
    while (!search.isFinishing && System.currentTimeMillis() < end) {
        shadowOf(Looper.getMainLooper()).idle()
        Thread.sleep(10)
    }
    shadowOf(from).receiveResult(started.intent, shadowOf(search).resultCode, shadowOf(search).resultIntent)
}
