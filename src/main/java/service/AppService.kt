package service

/** The service a [app.payment.ContextLifecycle] runs for (it calls none of its members). */
interface AppService
