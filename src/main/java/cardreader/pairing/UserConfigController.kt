/*
 * Declares a second state machine contract for the reader list: dispatch takes UserConfigAction
 * values and state exposes the resulting UserConfigState. States cover Bluetooth being off,
 * loading, no readers, a list of ConnectionState entries, a forget in progress for one address,
 * and failure with a UserConfigError. BluetoothStateAction groups the actions that report list and
 * Bluetooth updates, and the companion factory returns a ReadersInfoLoaderImpl.
 */
package cardreader.pairing

import app.cardreader.session.ReaderController
import app.connection.ConnectionState
import app.observable.Observable
import app.thread.Dispatcher

interface UserConfigController {

    val state: Observable<UserConfigState>

    fun dispatch(action: UserConfigAction)

    sealed class UserConfigState {

        object InitialUserConfigState : UserConfigState() {
            override fun toString(): String {
                return "Initial"
            }
        }

        object BluetoothDisabledUserConfigState : UserConfigState() {
            override fun toString(): String {
                return "BluetoothDisabled"
            }
        }

        object LoadingUserConfigState : UserConfigState() {
            override fun toString(): String {
                return "Loading"
            }
        }

        object EmptyUserConfigState : UserConfigState() {
            override fun toString(): String {
                return "Empty"
            }
        }

        class ReadersUserConfigState(val readers: List<ConnectionState>) : UserConfigState() {
            override fun toString(): String {
                return "Readers"
            }
        }

        // readers is private, so outside code can read only address from a ForgettingState.
        class ForgettingState(val address: String, private val readers: List<ConnectionState>) : UserConfigState() {
            override fun toString(): String {
                return "Forgetting[$address]"
            }
        }

        // error is private and shows only through toString. For example,
        // FailedState(UserConfigError.NotAuthenticated) prints "Failed[NotAuthenticated]", since
        // enum toString returns the constant name.
        class FailedState(private val error: UserConfigError) : UserConfigState() {
            override fun toString(): String {
                return "Failed[$error]"
            }
        }
    }

    sealed class UserConfigAction {
        object StartUserConfigAction : UserConfigAction() {
            override fun toString(): String {
                return "Start"
            }
        }

        object StopUserConfigAction : UserConfigAction() {
            override fun toString(): String {
                return "Stop"
            }
        }

        class ForgetUserConfigAction(val address: String) : UserConfigAction() {
            override fun toString(): String {
                return "Forget[$address]"
            }
        }

        /**
         * A nested sealed group, so a when on UserConfigAction can match every Bluetooth or list
         * update in one BluetoothStateAction branch. Its labels overlap those of the states:
         * LoadingBluetoothStateAction and LoadingUserConfigState both print "Loading".
         */
        sealed class BluetoothStateAction : UserConfigAction() {
            object NoUserConfigAction : BluetoothStateAction() {
                override fun toString(): String {
                    return "NoUserConfig"
                }
            }

            object LoadingBluetoothStateAction : BluetoothStateAction() {
                override fun toString(): String {
                    return "Loading"
                }
            }

            object EmptyBluetoothStateAction : BluetoothStateAction() {
                override fun toString(): String {
                    return "Empty"
                }
            }

            class ReadersBluetoothStateAction(val readers: List<ConnectionState>) : BluetoothStateAction() {
                override fun toString(): String {
                    return "Readers"
                }
            }

            object BluetoothDisabledAction : BluetoothStateAction() {
                override fun toString(): String {
                    return "BluetoothDisabled"
                }
            }

            object BluetoothEnabledAction : BluetoothStateAction() {
                override fun toString(): String {
                    return "BluetoothEnabled"
                }
            }
        }
    }

    enum class UserConfigError {
        Cancelled,
        NotAuthenticated
    }

    companion object UserConfigControllerFactory {

        /**
         * readerStore is the nullable card.reader.ReaderController, a different type from the
         * app.cardreader.session.ReaderController in controller, so its name is written fully
         * qualified.
         */
        fun create(dispatcher: Dispatcher,
                   controller: ReaderController,
                   readerStore: card.reader.ReaderController?): UserConfigController {
            return ReadersInfoLoaderImpl(dispatcher, controller, readerStore)
        }
    }
}
