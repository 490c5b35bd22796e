/*
 * Holds the static tables that turn payment prompts and currencies into ErrorCode resource ids.
 * Each plural table maps a quantity category to an id. The currency table pairs two such plural
 * tables per currency and is built on first use through getCurrencyPrompts. promptIds covers every
 * PaymentPrompt, while shortPromptIds covers only some of them. A lookup of a key missing from any
 * table returns null, so callers must handle that case.
 */
package app.cardpayment2

import android.annotation.SuppressLint
import app.cardpayment.ErrorCode
import java.util.Currency

/**
 * Each plural table has only the "other" and "one" keys. A category such as "few" or "zero"
 * therefore finds nothing and yields null.
 */
@SuppressLint("InlinedApi")
internal val pinRetryPlurals = mapOf(
    "other" to ErrorCode.pinRetryOther,
    "one" to ErrorCode.pinRetryOne,
)

@SuppressLint("InlinedApi")
internal val declinedPlurals = mapOf(
    "other" to ErrorCode.declinedOther,
    "one" to ErrorCode.declinedOne,
)

@SuppressLint("InlinedApi")
internal val chipPlurals = mapOf(
    "other" to ErrorCode.chipOther,
    "one" to ErrorCode.chipOne,
)

@SuppressLint("InlinedApi")
internal val approvedPlurals = mapOf(
    "other" to ErrorCode.approvedOther,
    "one" to ErrorCode.approvedOne,
)

@SuppressLint("InlinedApi")
internal val signaturePlurals = mapOf(
    "other" to ErrorCode.signatureOther,
    "one" to ErrorCode.signatureOne,
)

@SuppressLint("InlinedApi")
internal val cancelPlurals = mapOf(
    "other" to ErrorCode.cancelOther,
    "one" to ErrorCode.cancelOne,
)

@SuppressLint("InlinedApi")
internal val tryAnotherPlurals = mapOf(
    "other" to ErrorCode.tryAnotherOther,
    "one" to ErrorCode.tryAnotherOne,
)

@SuppressLint("InlinedApi")
internal val removeCardPlurals = mapOf(
    "other" to ErrorCode.removeCardOther,
    "one" to ErrorCode.removeCardOne,
)

@SuppressLint("InlinedApi")
internal val authorizingPlurals = mapOf(
    "other" to ErrorCode.authorizingOther,
    "one" to ErrorCode.authorizingOne,
)

@SuppressLint("InlinedApi")
internal val selectAppPlurals = mapOf(
    "other" to ErrorCode.selectAppOther,
    "one" to ErrorCode.selectAppOne,
)

/**
 * The map is built on the first read with no locking, so that first read is expected to happen on
 * a single thread. Later reads return the same instance.
 */
private val promptsByCurrency by lazy(LazyThreadSafetyMode.NONE) {
    // Each value pairs a first and a second plural table, and several currencies share the same
    // pair. For example, SEK, DKK and NOK all map to removeCardPlurals paired with chipPlurals. A
    // currency that is not listed, such as JPY, returns null from the map.
    mapOf(
        Currency.getInstance("USD") to (signaturePlurals to pinRetryPlurals),
        Currency.getInstance("GBP") to (cancelPlurals to declinedPlurals),
        Currency.getInstance("SEK") to (removeCardPlurals to chipPlurals),
        Currency.getInstance("EUR") to (tryAnotherPlurals to pinRetryPlurals),
        Currency.getInstance("DKK") to (removeCardPlurals to chipPlurals),
        Currency.getInstance("NOK") to (removeCardPlurals to chipPlurals),
        Currency.getInstance("MXN") to (authorizingPlurals to approvedPlurals),
        Currency.getInstance("BRL") to (selectAppPlurals to approvedPlurals)
    )
}

/**
 * Exposes the lazy map with its full type. Callers read .first and .second of the pair for the two
 * plural tables.
 */
internal fun getCurrencyPrompts() : Map<Currency, Pair<Map<String, Int>, Map<String, Int>>> {
    return promptsByCurrency
}

/**
 * Has exactly one entry per PaymentPrompt value, so a lookup here never misses for any value of
 * the enum.
 */
internal val promptIds = mapOf(
    PaymentFlow.PaymentPrompt.WaitingForCard to ErrorCode.waitingForCardPrompt,
    PaymentFlow.PaymentPrompt.TryAnotherCard to ErrorCode.tryAnotherCardPrompt,
    PaymentFlow.PaymentPrompt.PresentChip to ErrorCode.presentChipPrompt,
    PaymentFlow.PaymentPrompt.ConfirmOnDevice to ErrorCode.confirmOnDevicePrompt,
    PaymentFlow.PaymentPrompt.SelectApp to ErrorCode.selectAppPrompt,
    PaymentFlow.PaymentPrompt.CardRead to ErrorCode.cardReadPrompt,
    PaymentFlow.PaymentPrompt.Authorizing to ErrorCode.authorizingPrompt,
    PaymentFlow.PaymentPrompt.WrongPin to ErrorCode.wrongPinPrompt,
    PaymentFlow.PaymentPrompt.LastPinAttempt to ErrorCode.lastPinAttemptPrompt,
    PaymentFlow.PaymentPrompt.SignatureNoChip to ErrorCode.signatureNoChipPrompt,
    PaymentFlow.PaymentPrompt.SignatureChip to ErrorCode.signatureChipPrompt,
    PaymentFlow.PaymentPrompt.Approved to ErrorCode.approvedPrompt,
    PaymentFlow.PaymentPrompt.ApprovedWithTip to ErrorCode.approvedWithTipPrompt,
    PaymentFlow.PaymentPrompt.RemoveCard to ErrorCode.removeCardPrompt,
    PaymentFlow.PaymentPrompt.Declined to ErrorCode.declinedPrompt,
    PaymentFlow.PaymentPrompt.Canceled to ErrorCode.canceledPrompt,
    PaymentFlow.PaymentPrompt.SelectPercentageTipping to ErrorCode.selectPercentageTippingPrompt,
)

/**
 * ApprovedWithTip reuses the same id as in promptIds. The six prompts absent from this table
 * return null on lookup.
 */
internal val shortPromptIds = mapOf(
    PaymentFlow.PaymentPrompt.WaitingForCard to ErrorCode.waitingForCardShortPrompt,
    PaymentFlow.PaymentPrompt.TryAnotherCard to ErrorCode.tryAnotherCardShortPrompt,
    PaymentFlow.PaymentPrompt.PresentChip to ErrorCode.presentChipShortPrompt,
    PaymentFlow.PaymentPrompt.WrongPin to ErrorCode.wrongPinShortPrompt,
    PaymentFlow.PaymentPrompt.LastPinAttempt to ErrorCode.lastPinAttemptShortPrompt,
    PaymentFlow.PaymentPrompt.Approved to ErrorCode.approvedShortPrompt,
    PaymentFlow.PaymentPrompt.ApprovedWithTip to ErrorCode.approvedWithTipPrompt,
    PaymentFlow.PaymentPrompt.RemoveCard to ErrorCode.removeCardShortPrompt,
    PaymentFlow.PaymentPrompt.Declined to ErrorCode.declinedShortPrompt,
    PaymentFlow.PaymentPrompt.Canceled to ErrorCode.canceledShortPrompt,
    PaymentFlow.PaymentPrompt.SelectPercentageTipping to ErrorCode.selectPercentageTippingShortPrompt,
)
