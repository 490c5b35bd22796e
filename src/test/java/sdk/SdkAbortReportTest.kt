package sdk

import android.view.MotionEvent
import android.view.View
import androidx.lifecycle.ViewModelProvider
import app.payment3.CardReaderPayment.PaymentEventState
import cardreader.feature.ViewIds
import cardreader.ui.SignatureFragment
import com.torlatro.sdk.feature.cardreader.ui.payment.PaymentViewModel
import com.torlatro.sdk.ui.TorlatroActivity
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ActivityController
import readerui.AdvertisingV2Reader
import readerui.pairAV2ReaderFromTheSettings
import readerui.settle
import standin.bluetooth.CardReaderV2StandIn

@RunWith(RobolectricTestRunner::class)
class SdkAbortReportTest : SdkPaymentTest() {
    /**
     * S3/R5 on a V2 reader paired from the settings, fares the backend approves asking for the cardholder's signature: each
     * is signed on the screen, its strokes go to datecs/signature, it is finalized, the SDK's screen ends approved and the
     * cashier is paid, the reader linked again after it. The first one's reader takes the new link at once, its screen
     * still up and the card still in, answers the app's card check (258) so and tells the card taken out once it shows the
     * wait for the amount (33172): the next is paid all the same. The second one's link drops as its signature screen shows
     * (the backend's answer already at the reader): it ends approved all the same. The third one's reader takes the
     * backend's answer (1026) and its link drops before the reader's final answer: the approval is reversed at the backend
     * (datecs/abort), the screen shows the failure, its close button tells the cashier the card failed, and the reader is
     * linked again: the next, a two-round approval, is paid.
     * Then an unsigned two-round approval's link drops once the reader's final answer is in, as the backend answers it:
     * it ends approved (finalized, the cashier paid), the reader is linked again; the next, unsigned with its link up,
     * and the one after (signed, its pad's first stroke cancelled by the system and uploaded as a stroke of its own)
     * are paid. Then, in a two-round approval, the reader's link drops as the backend's commands for the card go to it:
     * the abort is reported and the approval reversed at the backend. Before that, a fare the backend declines (over
     * its limit) is closed from its failure screen, the card left in until the reader has answered the app's check on
     * the same link: once it is out, the next is paid.
     */
    @Test
    fun signedApprovalsEndApprovedThroughALinkDropAndOneDroppedMidConversationIsReversed() {
        val reader = CardReaderV2StandIn()
        val advertising = AdvertisingV2Reader(reader)
        pairAV2ReaderFromTheSettings(app, backend.url, advertising)
        backend.signatureFrom = 0
        aSignedFareIsPaid(reader, relink = { reader.received.size.let { advertising.linkUp(2); reader.waitsForTheAmountAfter(it) } })
        aSignedFareIsPaid(reader) { reader.dropLink(); settle(1000) { false } }
        assertEquals(listOf(5, 5), backend.payments.values.map { it.signature?.length() })
        assertTrue(backend.payments.values.all { it.finalized && it.reversal == null })

        advertising.linkUp(3)
        reader.ackOnly = 1026
        aFare(reader, paid = false) { sdk ->
            settle { reader.received.count { it == 1026 } == 3 }
            settle(1000) { false }
            reader.dropLink()
            val close = { sdk.get().findViewById<View>(ViewIds.errorCloseButton)?.takeIf { it.isShown } }
            settle { close() != null }
            close()!!.performClick()
        }
        assertEquals(listOf("ReaderDisconnected"), backend.payments.values.filter { !it.finalized }.map { it.reversal })
        reader.ackOnly = null
        backend.commandsFirst = true
        advertising.linkUp(4)
        aSignedFareIsPaid(reader)
        assertEquals(3, backend.payments.values.count { it.finalized && it.signature?.length() == 5 })

        advertising.linkUp(5)
        backend.signatureFrom = Long.MAX_VALUE
        backend.onSecondRound = { reader.dropLink(); Thread.sleep(1000) }
        aFare(reader) {}
        assertEquals(1, backend.payments.values.count { it.finalized && it.reversal == null && it.signature == null })
        backend.onSecondRound = {}
        advertising.linkUp(6)
        aFare(reader) {}
        assertEquals(2, backend.payments.values.count { it.finalized && it.reversal == null && it.signature == null })
        backend.signatureFrom = 0
        advertising.linkUp(7)
        aSignedFareIsPaid(reader, cancelledFirst = true)
        assertEquals(1, backend.payments.values.count { it.signature?.length() == 6 })

        advertising.linkUp(8)
        backend.limit = 0
        var asked = 0
        aFare(reader, paid = false, relink = { reader.waitsForTheAmountAfter(asked) }) { sdk ->
            asked = reader.received.size
            val close = { sdk.get().findViewById<View>(ViewIds.errorCloseButton)?.takeIf { it.isShown } }
            settle { close() != null }
            close()!!.performClick()
        }
        backend.limit = Long.MAX_VALUE
        aSignedFareIsPaid(reader)

        advertising.linkUp(9)
        reader.dropOn = 1026
        payByCard()
        settle { reader.amounts.size == 10 }
        reader.insertCard()
        settle { backend.payments.values.count { it.reversal != null } == 2 }
        assertEquals(listOf("ReaderDisconnected", "ReaderDisconnected"), backend.payments.values.mapNotNull { it.reversal })
    }

    /**
     * A finished job's fare to the card through the cashier, the card-in-hand screen and the SDK's screen: the card goes in and
     * [atTheReader] happens until the SDK's screen finishes; [relink] happens (the screen still up, the card still in), then the
     * screen's result goes back to the card-in-hand screen: approved, the card comes out and the cashier is paid when [paid]; else the
     * card comes out and the cashier is told the card failed.
     */
    private fun aFare(reader: CardReaderV2StandIn, paid: Boolean = true, relink: () -> Unit = {}, atTheReader: (ActivityController<TorlatroActivity>) -> Unit) {
        val card = aFinishedJobPaidByCard()
        val toSdk = shadowOf(card.get()).nextStartedActivityForResult.intent
        val sdk = Robolectric.buildActivity(TorlatroActivity::class.java, toSdk).setup()
        val fares = reader.amounts.size
        settle { reader.amounts.size > fares }
        reader.insertCard()
        atTheReader(sdk)
        settle { sdk.get().isFinishing }
        val state = ViewModelProvider(sdk.get())[PaymentViewModel::class.java].state.value
        assertTrue(if (paid) state is PaymentEventState.CompletedEvent else state is PaymentEventState.FailedEvent)
        relink()
        reader.removeCard()
        shadowOf(card.get()).receiveResult(toSdk, shadowOf(sdk.get()).resultCode, shadowOf(sdk.get()).resultIntent)
        sdk.pause().stop().destroy()
        card.pause().resume()
        assertEquals(if (paid) android.app.Activity.RESULT_OK else android.app.Activity.RESULT_CANCELED, shadowOf(card.get()).resultCode)
        val client = app.cashierPaymentManager.getSession(card.get().intent.getLongExtra("job_id", 0)).findClient(card.get().intent.getLongExtra("client_id", 0))
        if (paid) assertEquals(0L, client.balanceDue) else assertTrue("due ${client.balanceDue}", client.didPaymentTypeFail() && client.balanceDue == 25000L)
    }

    /** Until the reader, from its [asked]th request on, has answered the card-presence check (258), the card still in, and shown the next message (1281). */
    private fun CardReaderV2StandIn.waitsForTheAmountAfter(asked: Int) = settle { received.drop(asked).dropWhile { it != 258 }.contains(1281) }

    /**
     * [aFare], approved asking for a signature: [beforeSigning] happens, then the cardholder signs the signature screen's pad (five
     * strokes, after one the system cancels when [cancelledFirst]) and confirms.
     */
    private fun aSignedFareIsPaid(reader: CardReaderV2StandIn, relink: () -> Unit = {}, cancelledFirst: Boolean = false, beforeSigning: () -> Unit = {}) = aFare(reader, relink = relink) { sdk ->
        fun screen() = sdk.get().supportFragmentManager.fragments.flatMap { it.childFragmentManager.fragments }
            .filterIsInstance<SignatureFragment>().firstOrNull { it.isResumed }?.requireView()
        settle { screen() != null }
        beforeSigning()
        val pad = screen()!!.requireViewById<View>(ViewIds.signature_view)
        if (cancelledFirst) (android.os.SystemClock.uptimeMillis() - 100).let { t ->
            pad.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, 10f, 150f, 0))
            pad.dispatchTouchEvent(MotionEvent.obtain(t, t + 5, MotionEvent.ACTION_MOVE, 60f, 160f, 0))
            pad.dispatchTouchEvent(MotionEvent.obtain(t, t + 10, MotionEvent.ACTION_CANCEL, 60f, 160f, 0))
        }
        repeat(5) { stroke ->
            val (y, t) = 20f + stroke * 25 to android.os.SystemClock.uptimeMillis() + stroke * 100
            pad.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, 10f, y, 0))
            for (i in 1..10) pad.dispatchTouchEvent(MotionEvent.obtain(t, t + i * 5, MotionEvent.ACTION_MOVE, 10f + i * 20, y + i % 3 * 8, 0))
            pad.dispatchTouchEvent(MotionEvent.obtain(t, t + 60, MotionEvent.ACTION_UP, 210f, y, 0))
        }
        screen()!!.requireViewById<View>(ViewIds.confirm_signature_view).performClick()
    }
}
