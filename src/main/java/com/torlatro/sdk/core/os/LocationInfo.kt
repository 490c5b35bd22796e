package com.torlatro.sdk.core.os

import log.location.Location2

interface LocationInfo : lifecycle.Service2 {
    /**
     * Represents the state of the access to the location features of this device.
     */
    sealed class State {
        /**
         * The application does not have the necessary permissions to access location info.
         */
        object NoPermission : State() // Permission for LOCATION has been disabled, or not given to the app

        /**
         * Location services on the system are not enabled, but the app has the permission.
         */
        object Disabled : State() // Permission has been given, but location services have been disabled

        /**
         * Location services are enabled on the system and the application has the necessary permissions to access it.
         */
        object Enabled : State() // The app has the permission and the location services are enabled
    }

    /**
     * Null until a location has been read. The implementation keeps the last value when a later
     * read fails, and a read can block for up to 3 seconds.
     */
    val location: Location2?
}
