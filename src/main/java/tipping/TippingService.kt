/*
 * Declares the tipping service contract: callers send Event objects to handle and observe the
 * resulting State through the state observable. ServiceFactory.create builds the concrete
 * PaymentConfigurationManager and passes it a freshly created ResponseParser, with the analytics
 * merger as its delegate. State and Event are sealed, so when expressions over them can be
 * exhaustive. The variants tied to a user carry a UserConfig and print its user UUID and info hash
 * in toString for logging.
 */
package tipping

import app.http.NetworkClientFactory
import app.observable.Observable
import app.sdk.info.AppInfo
import app.sdk.info.BluetoothConfig
import com.torlatro.android.entities.UserConfig
import gratuity.AmountTiming
import java.io.File

interface TippingService {
    fun handle(event: Event)

    val state: Observable<State>

    companion object ServiceFactory {
        fun create(appInfo: AppInfo, bluetoothConfig: BluetoothConfig, dir: File, networkClientFactory: NetworkClientFactory, userFlow: Observable<UserConfig?>, preferenceStore: PreferenceStore, analyticsMerger: ItemMerger): TippingService {
            // Each call creates a new manager and a new response parser; the analytics merger goes
            // in through the named delegate parameter.
            return PaymentConfigurationManager(appInfo, bluetoothConfig, dir, networkClientFactory, userFlow, preferenceStore, ResponseParser.factory.create(), delegate = analyticsMerger)
        }
    }

    /**
     * Only HasConfigurationState carries a PaymentConfig; TippingAnalytics compares two of these
     * to decide what to log.
     */
    sealed class State {
        object OfflineState : State() {
            override fun toString(): String {
                return "Offline"
            }
        }

        class WaitingForNetworkState(val user: UserConfig) : State() {
            override fun toString(): String {
                return "WaitingForNetwork(user = (${user.userInfo.userUUID}, ${user.userInfoHash}))"
            }
        }

        object NoConfigurationState : State() {
            override fun toString(): String {
                return "NoConfiguration"
            }
        }

        class LoadingState(val user: UserConfig) : State() {
            override fun toString(): String {
                return "Loading(user = (${user.userInfo.userUUID}, ${user.userInfoHash}))"
            }
        }

        class WaitingForRetryState(val user: UserConfig) : State() {
            override fun toString(): String {
                return "WaitingForRetry(user = (${user.userInfo.userUUID}, ${user.userInfoHash}))"
            }
        }

        /**
         * offline is a separate field from configuration.offline, and nothing here ties the two
         * together.
         */
        class HasConfigurationState(val user: UserConfig, val configuration: PaymentConfig, val offline: Boolean) : State() {
            override fun toString(): String {
                return "HasConfiguration(user = (${user.userInfo.userUUID}, ${user.userInfoHash}), offline = $offline)"
            }
        }
    }

    /**
     * Each object event is a single shared instance, so it can be matched by identity. StartEvent,
     * StopEvent, RefreshEvent and ResetEvent keep the default toString, which prints the class
     * name and a hash.
     */
    sealed class Event {

        object IsOnlineEvent : Event() {
            override fun toString(): String {
                return "IsOnline"
            }
        }

        object IsOfflineEvent : Event() {
            override fun toString(): String {
                return "IsOffline"
            }
        }

        /**
         * toString leaves out the user, unlike the other events that carry one.
         */
        class RetryEvent(val user: UserConfig) : Event() {
            override fun toString(): String {
                return "Retry"
            }
        }

        class UserUpdateEvent(val user: UserConfig) : Event() {
            override fun toString(): String {
                return "UserUpdate(user = (${user.userInfo.userUUID}, ${user.userInfoHash}))"
            }
        }

        object UserLogoutEvent : Event() {
            override fun toString(): String {
                return "UserLogout"
            }
        }

        class RequestFailedEvent(val user: UserConfig) : Event() {
            override fun toString(): String {
                return "RequestFailed(user = (${user.userInfo.userUUID}, ${user.userInfoHash}))"
            }
        }

        class ConfigDataEvent(val user: UserConfig, val configuration: PaymentConfig) : Event() {
            override fun toString(): String {
                return "ConfigData(user = (${user.userInfo.userUUID}, ${user.userInfoHash}))"
            }
        }

        object StartEvent : Event()

        object StopEvent : Event()

        object RefreshEvent : Event()

        object ResetEvent : Event()

        /**
         * As data classes, these two compare by value, so two events with the same style or the
         * same percentages are equal.
         */
        data class SelectTippingStyleEvent(val style: AmountTiming) : Event() {
            override fun toString(): String {
                return "SelectTippingStyle(style=$style)"
            }
        }

        data class UpdateTippingPresetsEvent(val percentages: List<Int>) : Event() {
            override fun toString(): String {
                return "UpdateTippingPresets(percentages=$percentages)"
            }
        }
    }
}
