/*
 * Holds a list of prerequisites that is set only once, re-checks it through the repository when
 * the network client's state flow reports Idle or Loading, and publishes the checked list through
 * LiveData. loadPrerequisites must run first, because monitoring and updatePrerequisites both read
 * the lateinit list. Calls to it after the first are ignored. All work runs on the Default
 * dispatcher inside viewModelScope, so it stops when the ViewModel is cleared.
 */
package requirements

import androidx.lifecycle.LiveData
import androidx.lifecycle.ViewModel
import androidx.lifecycle.ViewModelProvider
import androidx.lifecycle.viewModelScope
import androidx.lifecycle.MutableLiveData
import app.http.NetworkClientFactory
import app.http.Result2
import com.torlatro.sdk.core.permission.Prerequisite
import kotlinx.coroutines.Job
import kotlinx.coroutines.cancel
import kotlinx.coroutines.launch
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.plus
import repository.RequirementsRepository

/**
 * Exposes the [Prerequisite]s that need to be satisfied, such as runtime permissions,
 * and checks them again when the network state changes.
 */
class RequirementsViewModel(
    private val requirementsRepository: RequirementsRepository,
    private val settings: NetworkClientFactory,
) : ViewModel() {

    private lateinit var prerequisites: List<Prerequisite>

    private var monitorJob: Job? = null

    /**
     * Checks whether the permissions have been granted.
     */
    private val permissionChecker = requirementsRepository.getRequirementsManager()

    private val scope = viewModelScope + Dispatchers.Default
    private val prerequisitesLiveData = MutableLiveData<List<Prerequisite>>()

    fun getPrerequisitesLiveData(): LiveData<List<Prerequisite>> {
        return prerequisitesLiveData
    }

    fun loadPrerequisites(prerequisites: List<Prerequisite>) {
        // Only the first list is kept, and a second call neither replaces it nor restarts
        // monitoring.
        if (this::prerequisites.isInitialized) {
            return
        }

        this.prerequisites = prerequisites.toList()
        monitorNetworkConnection()
    }

    fun hasPermission(permission: Prerequisite.Permission): Boolean {
        return permissionChecker.isGranted(permission)
    }

    fun monitorNetworkConnection() {
        // Cancelling the earlier collector keeps at most one job listening to the state flow.
        monitorJob?.cancel()
        monitorJob = scope.launch {
            settings.stateFlow().collect {
                when (it) {
                    Result2.Idle, Result2.Loading -> {
                        // Check the prerequisites once, then stop monitoring.
                        updatePrerequisites()
                        // This stops only the collector. The check started by updatePrerequisites
                        // runs in its own job on scope, so it is not cancelled.
                        this@launch.cancel()
                    }
                    else -> {
                        // Do nothing
                    }
                }
            }
        }
    }

    fun saveRequestPermissionResult(results: Map<String, Boolean>) {
        scope.launch(Dispatchers.IO) {
            permissionChecker.saveResults(results)
        }
    }

    fun updatePrerequisites() {
        scope.launch {
            // Throws if this runs before loadPrerequisites has set the list.
            prerequisites = requirementsRepository.checkApprovedPermissions(prerequisites)

            // postValue is needed because this coroutine runs off the main thread.
            prerequisitesLiveData.postValue(prerequisites)
        }
    }

    class ViewModelFactory(
        private val requirementsRepository: RequirementsRepository,
        private val settings: NetworkClientFactory,
    ) : ViewModelProvider.Factory {
        override fun <T : ViewModel> create(modelClass: Class<T>): T {
            // modelClass is not checked, so every requested class receives a
            // RequirementsViewModel.
            @Suppress("UNCHECKED_CAST")
            return RequirementsViewModel(requirementsRepository, settings) as T
        }
    }
}
