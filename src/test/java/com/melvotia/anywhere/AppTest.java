package com.melvotia.anywhere;

import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.AppOpsManager;
import android.app.Application;
import android.location.Location;
import android.location.LocationManager;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;

import java.time.Duration;

import org.junit.Before;
import org.junit.runner.RunWith;
import org.osmdroid.events.MapEventsReceiver;
import org.osmdroid.util.GeoPoint;
import org.osmdroid.views.MapView;
import org.osmdroid.views.overlay.MapEventsOverlay;
import org.osmdroid.views.overlay.Overlay;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.util.ReflectionHelpers;

/**
 * Drives MainActivity as the app itself starts it, with the device's location service stood in by
 * ShadowMockProviders.
 */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = ShadowMockProviders.class)
public abstract class AppTest {

    protected Application app;
    protected MainActivity act;

    @Before
    public void resetShared() {
        Engine.instance = null;
        MockLocationService.overlayShowing = false;
        ShadowMockProviders.added.clear();
        app = RuntimeEnvironment.getApplication();
        // as on a phone: no app is the mock-location app until the user selects one
        setMockApp(AppOpsManager.MODE_ERRORED);
    }

    /** Grants the runtime permissions and selects the app as mock-location app, then starts. */
    protected MainActivity startReady() {
        shadowOf(app).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION,
                Manifest.permission.ACCESS_COARSE_LOCATION, Manifest.permission.POST_NOTIFICATIONS);
        setMockApp(AppOpsManager.MODE_ALLOWED);
        return start();
    }

    protected MainActivity start() {
        act = Robolectric.buildActivity(MainActivity.class).setup().get();
        idle();
        return act;
    }

    protected void setMockApp(int mode) {
        shadowOf(app.getSystemService(AppOpsManager.class)).setMode(AppOpsManager.OPSTR_MOCK_LOCATION,
                android.os.Process.myUid(), app.getPackageName(), mode);
    }

    protected static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** A tap on empty map, handed on as the map's events overlay does. */
    protected void tap(double lat, double lng) {
        MapView map = act.findViewById(R.id.map);
        for (Overlay o : map.getOverlays()) {
            if (o instanceof MapEventsOverlay) {
                MapEventsReceiver r = ReflectionHelpers.getField(o, "mReceiver");
                r.singleTapConfirmedHelper(new GeoPoint(lat, lng));
            }
        }
        idle();
    }

    protected static void idleFor(long ms) {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(ms));
    }

    protected Location lastGps() {
        return app.getSystemService(LocationManager.class).getLastKnownLocation(LocationManager.GPS_PROVIDER);
    }

    /** Opens the app menu and taps the row with this text. */
    protected void menu(String row) {
        click(R.id.btnMenu);
        ViewGroup panel = (ViewGroup) shadowOf(app).getLatestPopupWindow().getContentView();
        for (int i = 0; i < panel.getChildCount(); i++) {
            View r = panel.getChildAt(i);
            if (r instanceof ViewGroup && ((TextView) ((ViewGroup) r).getChildAt(1)).getText().toString().equals(row)) {
                r.performClick();
                idle();
                return;
            }
        }
        throw new AssertionError("no menu row " + row);
    }

    protected void click(int id) {
        assertTrue(act.findViewById(id).performClick());
        idle();
    }

    protected String text(int id) {
        return ((TextView) act.findViewById(id)).getText().toString();
    }

    protected boolean shown(int id) {
        return act.findViewById(id).getVisibility() == View.VISIBLE;
    }

    protected static AlertDialog latestDialog() {
        AlertDialog d = (AlertDialog) ShadowDialog.getLatestDialog();
        assertNotNull(d);
        return d;
    }

    protected static String dialogTitle(AlertDialog d) {
        TextView t = d.findViewById(androidx.appcompat.R.id.alertTitle);
        return t.getText().toString();
    }
}
