/*
 * Holds the interfaces for registering bindings by KeyTag, and a singleton context that all
 * callers reach through Keys.INSTANCE. Registry adds bind and bindLazy to a resolving scope, and
 * Binding extends Registry with commit. Neither getBinding nor resolve on INSTANCE keeps any state
 * of its own.
 */
package context.factory;

import java.util.List;

import kotlin.jvm.functions.Function2;
import kotlin.jvm.functions.Function0;

// Shared context that forwards every call to a single DefaultContext.
public final class Keys implements Context2 {
    public static final Keys INSTANCE = new Keys();
    private Keys() {
    }

    public interface Registry extends Scope2 {
        <T> Binding bind(KeyTag<T> key,
                         Function2<? super Scope2, ? super ContextParams, ? extends T> function);

        <T> Binding bindLazy(KeyTag<T> key,
                             Function2<? super Scope2, ? super ContextParams, ? extends T> function);
    }

    public interface Binding extends Registry{

        void commit();
    }

    private static final Context2 delegate;

    @Override
    public Keys.Binding getBinding() {
        return delegate.getBinding();
    }

    @Override
    public <T> T resolve(KeyTag<T> key,  Function0<? extends List<? extends Object>> supplier) {
        return delegate.resolve(key, supplier);
    }

    static {
        // Static initializers run in source order, so INSTANCE is created first and delegate stays
        // null until this line runs.
        delegate = new DefaultContext();
    }
}
