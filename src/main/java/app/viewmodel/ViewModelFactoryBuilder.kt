/*
 * Collects initializers in order and turns them into a ViewModelFactory.
 */
package app.viewmodel

import androidx.lifecycle.ViewModel
import androidx.lifecycle.ViewModelProvider
import kotlin.reflect.KClass

class ViewModelFactoryBuilder {
    private val initializers = mutableListOf<ViewModelInitializer<*>>()

    fun <T : ViewModel> addInitializer(
        clazz: KClass<T>,
        initializer: (CreationExtras) -> T
    ) {
        initializers.add(
            ViewModelInitializer(
                clazz.java,
                initializer
            )
        )
    }

    /**
     * toTypedArray copies the list, so initializers added after build never reach a factory
     * already built; duplicates pass through, and the later one wins.
     */
    fun build(): ViewModelProvider.Factory {
        return ViewModelFactory(
            *initializers.toTypedArray()
        )
    }
}
