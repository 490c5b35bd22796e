/*
 * Looks up the value bound to a KeyTag, given a supplier of a list.
 */
package context.factory;

import java.util.List;

import kotlin.jvm.functions.Function0;

public  interface Scope2 {
       public abstract  <T>  T resolve(KeyTag<T> key,  Function0<? extends List<? extends Object>> supplier);
}
