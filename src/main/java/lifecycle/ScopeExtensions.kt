package lifecycle

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.plus

/** The scope, running its work on the default dispatcher. */
val CoroutineScope.observeOnDefault: CoroutineScope get() = this + Dispatchers.Default
