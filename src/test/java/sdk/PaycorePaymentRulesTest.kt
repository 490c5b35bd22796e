package sdk

import app.cardpayment.StandardPaymentTransaction
import app.cardpayment.TransactionConfigMapper
import app.payment5.ContextStringResolver
import com.torlatro.android.entities.CurrencyId
import com.torlatro.android.entities.TransactionConfig
import com.torlatro.android.entities.TransactionConfigEntry
import com.torlatro.sdk.feature.cardreader.payment.DefaultPaymentPlanner
import com.torlatro.sdk.feature.cardreader.payment.PaymentError
import com.torlatro.sdk.feature.cardreader.payment.PaymentPlanner.PlanResult
import com.torlatro.sdk.feature.cardreader.payment.ReaderStatus
import com.torlatro.sdk.feature.cardreader.payment.TransactionReference
import java.io.IOException
import java.util.Currency
import java.util.UUID
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import tipping.PaymentConfig
import tipping.ResponseParser

/** S3 rules: the amount limits a payment is planned against, and the payment config reply. */
@RunWith(RobolectricTestRunner::class)
class PaycorePaymentRulesTest {

    private val planner = DefaultPaymentPlanner(ContextStringResolver(RuntimeEnvironment.getApplication()))

    // The account's limits, as the payment config keeps them: EMV card payments in SEK, 1.00 to 500.00.
    private val records = TransactionConfigMapper.mapConfig(
        TransactionConfig(mapOf(CurrencyId.SEK to mapOf("EMV" to TransactionConfigEntry(100L, 50000L, null))), 0L, emptySet())
    )

    private fun payment(amount: Long, currency: String = "SEK") = StandardPaymentTransaction(
        UUID.randomUUID(), amount, Currency.getInstance(currency), TransactionReference.Builder("ref-1").build(),
        PaymentConfig(Currency.getInstance(currency), records, false, null, null), ReaderStatus.Searching,
    )

    @Test
    fun plannerKeepsPaymentsWithinTheAccountLimits() {
        assertTrue(planner.plan(payment(100L), records) is PlanResult.Approved)
        assertTrue(planner.plan(payment(50000L), records) is PlanResult.Approved)
        assertTrue((planner.plan(payment(99L), records) as PlanResult.Rejected).error is PaymentError.BelowMinimumError)
        val above = (planner.plan(payment(50001L), records) as PlanResult.Rejected).error as PaymentError.AboveMaximumError
        // The limit errors show their title and message the right way round, like every other payment error.
        val texts = RuntimeEnvironment.getApplication()
        assertEquals(texts.getString(com.cyridor.dispatch.x.R.string.ABOVE_MAXIMUM_TITLE), above.title())
        assertEquals(texts.getString(com.cyridor.dispatch.x.R.string.ABOVE_MAXIMUM_MESSAGE), above.message())
        assertTrue((planner.plan(payment(1000L, "EUR"), records) as PlanResult.Rejected).error is PaymentError.CurrencyNotSupportedError)
        assertTrue((planner.plan(payment(1000L), emptyList()) as PlanResult.Rejected).error is PaymentError.EmptyConfigurationError)
    }

    @Test
    fun configReplyGivesInstallmentsAndDropsAnIncompleteGratuity() {
        val parser = ResponseParser.factory.create()
        val reply = parser.parse(
            """{"RESPONSE_CODE":200,"PAYLOAD":{"ACCOUNT_TYPE_SELECTION":true,"GRATUITY_TYPE":"PERCENTAGE",
               "INSTALLMENT_CONFIG":{"MIN_AMOUNT":5000,"OPTIONS":[1,3,6]}}}"""
        )
        assertEquals(200, reply.responseCode)
        assertTrue(reply.isAccountTypeSelection)
        assertEquals(listOf(1, 3, 6), reply.installment!!.options.toList())
        assertNull(reply.gratuity)
        try {
            parser.parse("""{"PAYLOAD":{}}""")
            throw AssertionError("a reply without RESPONSE_CODE must be refused")
        } catch (expected: IOException) {
        }
    }
}
