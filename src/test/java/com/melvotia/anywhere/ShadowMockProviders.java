/*
 * Stand-in for the device's location service under Robolectric, whose LocationManager has no
 * test providers: addTestProvider, setTestProviderEnabled, setTestProviderLocation and
 * removeTestProvider work as on a phone. Like the system, it refuses them with a
 * SecurityException unless the app is the selected mock-location app (the mock-location app op
 * is allowed). A set location becomes the provider's last known location.
 */
package com.melvotia.anywhere;

import android.app.AppOpsManager;
import android.content.Context;
import android.location.Location;
import android.location.LocationManager;
import android.os.Process;

import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowLocationManager;

import java.util.HashSet;
import java.util.Set;

@Implements(LocationManager.class)
public class ShadowMockProviders extends ShadowLocationManager {

    /**
     * Names of the test providers now added.
     */
    static final Set<String> added = new HashSet<>();

    private static void checkMockApp() {
        Context app = RuntimeEnvironment.getApplication();
        AppOpsManager ops = app.getSystemService(AppOpsManager.class);
        if (ops.checkOpNoThrow(AppOpsManager.OPSTR_MOCK_LOCATION, Process.myUid(), app.getPackageName())
                != AppOpsManager.MODE_ALLOWED) {
            throw new SecurityException(app.getPackageName() + " is not the selected mock location app");
        }
    }

    @Implementation
    protected void addTestProvider(String provider, boolean requiresNetwork, boolean requiresSatellite,
            boolean requiresCell, boolean hasMonetaryCost, boolean supportsAltitude, boolean supportsSpeed,
            boolean supportsBearing, int powerRequirement, int accuracy) {
        checkMockApp();
        added.add(provider);
    }

    @Implementation
    protected void setTestProviderEnabled(String provider, boolean enabled) {
        checkMockApp();
        if (!added.contains(provider)) throw new IllegalArgumentException("unknown test provider " + provider);
        setProviderEnabled(provider, enabled);
    }

    @Implementation
    protected void setTestProviderLocation(String provider, Location location) {
        checkMockApp();
        if (!added.contains(provider)) throw new IllegalArgumentException("unknown test provider " + provider);
        simulateLocation(location);
    }

    @Implementation
    protected void removeTestProvider(String provider) {
        checkMockApp();
        if (!added.remove(provider)) throw new IllegalArgumentException("unknown test provider " + provider);
    }
}
