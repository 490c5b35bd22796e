/*
 * Builds view models by finding the initializer registered for the requested class and calling it
 * with the given extras.
 */
package app.viewmodel

import androidx.lifecycle.ViewModel
import androidx.lifecycle.ViewModelProvider

class ViewModelFactory(
    vararg initializers: ViewModelInitializer<*>
) : ViewModelProvider.Factory {
    private val initializers: Array<out ViewModelInitializer<*>>

    init {
        this.initializers = initializers
    }

    /**
     * Supplies fresh empty extras to the two-argument overload, which takes this package's
     * CreationExtras.
     */
    override fun <T : ViewModel> create(modelClass: Class<T>): T = create(modelClass, MutableCreationExtras())

    fun <T : ViewModel> create(modelClass: Class<T>, extras: CreationExtras): T {
        var instance: T? = null

        // The loop does not stop at a match, so for a class registered twice the last initializer
        // wins; matching uses exact class equality, not subtypes.
        for(initializer in initializers){
            if(initializer.viewModelClass == modelClass){
                instance = initializer.initializer(extras) as? T
            }
        }

        if(instance == null){
            throw IllegalArgumentException("No initializer set for given class ${modelClass.name}")
        }

        return instance
    }
}
