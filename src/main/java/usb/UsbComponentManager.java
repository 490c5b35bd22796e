/*
 * Contract for a USB manager that streams device infos, sends and reads bytes through suspending
 * calls, lists connected devices and disconnects. UsbComponentsToggler builds one shared manager
 * lazily inside a synchronized method. On that first build it also subscribes to user config
 * changes, so each config switches the attached-activity and detached-receiver components on or
 * off according to one beta feature. UsbComponentsDefaults supplies the default-argument form of
 * getConnectedDevices.
 */
package usb;

import android.content.ComponentName;
import android.content.Context;
import android.content.pm.PackageManager;

import analytics.dispatch.EventTracker2;

import app.cardreader.usb.UsbDeviceManager;
import app.logging.Logger2;
import app.observable.Observable;
import app.observable.Observer;

import com.torlatro.android.entities.UserConfig;
import com.torlatro.android.entities.UserInfo;
import com.torlatro.sdk.feature.cardreader.usb.UsbDeviceAttachedActivity;
import com.torlatro.sdk.feature.cardreader.usb.UsbDeviceDetachedReceiver;

import java.util.List;
import java.util.Set;

import kotlin.Unit;

import kotlin.collections.SetsKt;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

import kotlinx.coroutines.Dispatchers;

import kotlinx.coroutines.flow.Flow;

public interface UsbComponentManager {

    @NotNull
    public static final UsbComponentManager.UsbComponentsToggler TOGGLER = UsbComponentManager.UsbComponentsToggler.INSTANCE;

    @NotNull
    Flow<UsbDeviceInfo> getDevices();

    /**
     * Kotlin suspend form: the returned Object is either the Boolean result or the coroutine
     * suspended marker, in which case the result later arrives through the continuation.
     */
    @NotNull
    Object sendData(@NotNull UsbDeviceInfo device, @NotNull byte[] data, @NotNull kotlin.coroutines.Continuation<? super Boolean> continuation);

    @NotNull
    Object readData(@NotNull UsbDeviceInfo device, @NotNull kotlin.coroutines.Continuation<? super byte[]> continuation);

    @NotNull
    List<UsbDeviceInfo> getConnectedDevices(boolean value);

    @Nullable
    Object disconnect(@NotNull UsbDeviceInfo device, @NotNull kotlin.coroutines.Continuation<? super Unit> continuation);

    public static final class UsbComponentsToggler {
        private static final Logger2 LOGGER = Logger2.Companion.create("UsbManager");
        @Nullable
        private static UsbComponentManager manager;
        static final UsbComponentsToggler INSTANCE = new UsbComponentsToggler();

        private UsbComponentsToggler() {
        }

        public final synchronized UsbComponentManager getInstance(
            @NotNull final Context context,
            @NotNull final Observable<UserConfig> userConfigs,
            @NotNull final EventTracker2 tracker
        ) {
            // Only the first call, while manager is null, registers the observer and builds the
            // manager; later calls return the cached one and ignore their context, userConfigs and
            // tracker.
            UsbComponentManager result = manager;
            if (result == null) {
                // The observer is registered before the manager is built, and it keeps this first
                // call's context, using it for every later toggle.
                userConfigs.addObserver(new Observer() {
                    @Override
                    public void onEvent(Object event) {
                        UserConfig userConfig = (UserConfig) event;
                        UserInfo userInfo;
                        Set<String> set;
                        // A null config, user info or beta feature set falls back to SetsKt.emptySet(), so
                        // setComponentsEnabled never receives null.
                        if (userConfig == null || (userInfo = userConfig.getUserInfo()) == null
                                || (set = userInfo.getBetaFeatures()) == null) {
                            set = SetsKt.emptySet();
                        }
                        UsbComponentsToggler.this.setComponentsEnabled(context, set);
                    }
                });
                final UsbDeviceManager usbDeviceManager = new UsbDeviceManager(context);
                final ScopedEndpointFactory endpointFactory = new ScopedEndpointFactory(Dispatchers.getIO());
                // The factory and the manager each receive their own Dispatchers.getIO() result.
                final UsbManagerImpl instance = new UsbManagerImpl(Dispatchers.getIO(), usbDeviceManager, endpointFactory, tracker);
                // The field is stored inside the synchronized method on the single INSTANCE, so
                // two racing first calls cannot both build a manager or register two observers.
                UsbComponentManager.UsbComponentsToggler.manager = instance;
                result = instance;
            }
            return result;
        }

        private final void setComponentsEnabled(final Context context, Set<String> betaFeatures) {
            int n = 1;
            // Example: a set containing this feature name gives true and leaves n at 1, while the
            // empty set the observer passes for a missing config gives false and sets n to 2.
            final boolean usbFeatureEnabled = betaFeatures.contains("payments-sdk-android-cardreader-usb-transport-2");
            final Logger2 logger = UsbComponentManager.UsbComponentsToggler.LOGGER;
            final String message = "Toggling usb components state as " + usbFeatureEnabled;
            logger.log(message, null);
            // The PackageManager comes from the application context, while both ComponentNames
            // take their package from the context passed in.
            final PackageManager packageManager = context.getApplicationContext().getPackageManager();
            final ComponentName attachedComponent = new ComponentName(context, UsbDeviceAttachedActivity.class);
            final ComponentName componentName = new ComponentName(context, UsbDeviceDetachedReceiver.class);
            // 1 enables the components, 2 disables them; flag 1 keeps the app running
            if (!usbFeatureEnabled) {
                n = 2;
            }
            // Both components always receive the same state, so the attached activity and the
            // detached receiver are enabled or disabled together.
            packageManager.setComponentEnabledSetting(attachedComponent, n, 1);
            packageManager.setComponentEnabledSetting(componentName, n, 1);
        }
    }

    public static final class UsbComponentsDefaults {

        /**
         * Example: mask 1 with value false calls getConnectedDevices(true), while mask 0 with
         * value false passes false through unchanged.
         */
        public static List<UsbDeviceInfo> getConnectedDevicesDefault(UsbComponentManager manager, boolean value, int mask, Object marker) {
            // Any non-null marker throws before the manager is touched.
            if (marker != null) {
                throw new UnsupportedOperationException("Super calls with default arguments not supported in this target, function: getConnectedDevices");
            }
            // bit 0 of the mask marks an omitted argument, which then defaults to true
            return manager.getConnectedDevices((mask & 1) != 0 ? true : value);
        }
    }
}
