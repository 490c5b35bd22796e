package app.payment

import app.user.SessionInfo
import com.torlatro.android.entities.PaymentType

/** The amount limits of [type] in the signed-in account's transaction config. */
fun ReaderStateSource.Companion.create(type: PaymentType, session: SessionInfo): ReaderStateSource = AmountLimitChecker(type, session)
