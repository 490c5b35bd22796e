package sessions

import android.app.Notification
import android.app.NotificationManager
import android.content.Context
import com.torlatro.sdk.feature.cardreader.readers.update.NotificationProvider
import com.torlatro.sdk.feature.cardreader.readers.update.NotificationProvider.NotificationState
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment

/** R4: the update notification shows the reader update's progress and its failure. */
@RunWith(RobolectricTestRunner::class)
class SessionsUpdateNotificationTest {

    private val context: Context = RuntimeEnvironment.getApplication()

    @Test
    fun progressIsAnOngoingNotificationOnTheReaderChannel() {
        val notification = NotificationProvider.create(context).createNotification(NotificationState.Progress(40)).build()

        val manager = context.getSystemService(NotificationManager::class.java)
        assertNotNull(manager.getNotificationChannel(notification.channelId))
        assertEquals("Updating card reader", notification.extras.getString(Notification.EXTRA_TITLE))
        assertEquals("40% done", notification.extras.getCharSequence(Notification.EXTRA_TEXT).toString())
        assertEquals(40, notification.extras.getInt(Notification.EXTRA_PROGRESS))
        assertTrue(notification.flags and Notification.FLAG_ONGOING_EVENT != 0)
    }

    @Test
    fun aFailureCanBeDismissed() {
        val notification = NotificationProvider.create(context).createNotification(NotificationState.Failure).build()

        assertEquals("Card reader update failed", notification.extras.getString(Notification.EXTRA_TITLE))
        assertTrue(notification.flags and Notification.FLAG_AUTO_CANCEL != 0)
        assertEquals(0, notification.flags and Notification.FLAG_ONGOING_EVENT)
    }
}
