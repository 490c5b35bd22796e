package lifecycle;

import kotlinx.coroutines.CoroutineScope;
import kotlinx.coroutines.CoroutineScopeKt;
import kotlinx.coroutines.Dispatchers;

public final class ObservableUtils {

    /**
     * Returns the source made to deliver on the Dispatchers.Default dispatcher.
     */
    public static CoroutineScope observeOnDefault(CoroutineScope source) {

        return CoroutineScopeKt.plus(source, Dispatchers.getDefault());
    }
}
