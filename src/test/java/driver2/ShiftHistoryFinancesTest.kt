package driver2

import android.view.View
import android.webkit.WebView
import android.widget.TextView
import app.util2.TimeFormatter
import com.cyridor.dispatch.x.R
import json.JsonObject2
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

/**
 * D14 from the main menu: the shift history lists the server's past shifts and a shift's jobs, statistics load the
 * server's dashboard page, finances show the account's balance and its transactions.
 */
@RunWith(RobolectricTestRunner::class)
class ShiftHistoryFinancesTest : SignedInDriverTest() {
    private fun text(main: View, id: Int) = main.findViewById<TextView>(id)?.text?.toString()

    @Test
    fun historyStatisticsFinancesAndTransactionsOpenFromTheMenu() {
        synchronized(server) {
            server.workShifts.add(JsonObject2("""{"shift_info":{"id":7,"time":{"start":1700000000,"end":1700028800},"stats":{"jobs":{"accept":5}}}}"""))
            server.shiftJobs[7] = listOf(JsonObject2("""{"id":41,"status":4,"details":{"from_name":"Airport","to_name":"Station","to":{"lat":60.17,"lon":24.94},"price":25.0}}"""))
            server.accountTransactions.add(JsonObject2("""{"time":1700000000,"amount":25000,"currency":"EUR","description":"Top-up"}"""))
        }
        val main = openMainMenu(app)
        val root = main.window.decorView
        main.tapMenuItem(R.string.Shift_History)
        await { text(root, R.id.fragment_shift_history_item_text_view_shift_id) == "7" }
        assertEquals("5", text(root, R.id.fragment_shift_history_item_text_view_accepts))
        root.findViewById<View>(R.id.item_shift_history_shift_root_container).performClick() // the shift's jobs
        await { text(root, R.id.fragment_job_history_item_text_view_pick_up_location) == "Airport" }

        main.supportFragmentManager.popBackStackImmediate()

        main.supportFragmentManager.popBackStackImmediate()
        main.tapMenuItem(R.string.Statistics)
        val page = shadowOf(main.findViewById<WebView>(R.id.act_driver_dashboard_web_view)).lastLoadedUrl
        assertEquals("http://${server.host}:${server.port}/dashboard/overview", page)

        main.supportFragmentManager.popBackStackImmediate()
        main.tapMenuItem(R.string.Finances)
        await { text(root, R.id.fragment_finances_text_balance) == "25.00" }
        assertEquals("EUR", text(root, R.id.fragment_finances_text_currency))
        main.findViewById<View>(R.id.fragment_finances_menu_item_transactions).performClick()
        await { text(root, R.id.list_item_transaction_description) == "Top-up" }
        assertEquals("25.00", text(root, R.id.list_item_transaction_amount))
        assertEquals(TimeFormatter.formatDateTime(1700000000_000L), text(root, R.id.list_item_transaction_date)) // the server's seconds
    }
}
