package lifecycle;

import reactive.Observable;
import reactive.ObservableOps;

public final class ObservableUtils {

    /**
     * Returns the source made to deliver on the Schedulers.DEFAULT scheduler.
     */
    public static Observable observeOnDefault(Observable source) {

        return ObservableOps.observeOn(source, Schedulers.DEFAULT.get());
    }
}
