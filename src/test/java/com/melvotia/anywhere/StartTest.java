/*
 * Checks first launch and the overflow menu. The activity must show the map and five mode tabs
 * with teleport selected, and must request fine location, coarse location and notification
 * permissions together; once all are granted, the setup dialog opens. The second test checks the
 * setup guide and About entries, then checks that the my-location button centres the map on the
 * last known GPS fix.
 */
package com.melvotia.anywhere;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.content.pm.PackageManager;
import android.location.Location;
import android.location.LocationManager;
import android.widget.TextView;

import com.google.android.material.bottomsheet.BottomSheetDialog;

import org.junit.Test;
import org.osmdroid.views.MapView;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;

public class StartTest extends AppTest {

    @Test
    public void startShowsScreenAsksPermissionsThenSetup() {
        start();
        assertTrue(act.findViewById(R.id.map) instanceof MapView);
        for (int id : new int[]{R.id.tabTeleport, R.id.tabJump, R.id.tabTwo, R.id.tabMulti, R.id.tabJoy}) {
            assertTrue(shown(id));
        }
        assertTrue(act.findViewById(R.id.tabTeleport).isSelected());
        assertEquals("Choose a location", text(R.id.tvTitle));
        assertEquals("Real GPS", text(R.id.tvChip));
        // The permission request is made at start without any user action, with the three
        // permissions in exactly this order.
        ShadowActivity.PermissionsRequest req = shadowOf(act).getLastRequestedPermission();
        assertArrayEquals(new String[]{Manifest.permission.ACCESS_FINE_LOCATION,
                Manifest.permission.ACCESS_COARSE_LOCATION, Manifest.permission.POST_NOTIFICATIONS}, req.requestedPermissions);

        // Permissions are granted in the shadow before the result is delivered, so any permission
        // check the activity makes afterwards agrees with the granted results.
        shadowOf(app).grantPermissions(req.requestedPermissions);
        act.onRequestPermissionsResult(req.requestCode, req.requestedPermissions, new int[]{
                PackageManager.PERMISSION_GRANTED, PackageManager.PERMISSION_GRANTED, PackageManager.PERMISSION_GRANTED});
        idle();
        assertEquals(act.getString(R.string.setup_title), dialogTitle(latestDialog()));
    }

    @Test
    public void menuOpensSetupGuideAndAboutAndMyLocationCentres() {
        start();
        menu("Setup guide");
        assertEquals(act.getString(R.string.setup_title), dialogTitle(latestDialog()));
        menu("About PlaceShift");
        BottomSheetDialog about = (BottomSheetDialog) ShadowDialog.getLatestDialog();
        assertEquals("Version 1.0", ((TextView) about.findViewById(R.id.tvVersion)).getText().toString());

        // Only fine location is granted here, and a last known GPS fix at 35, 139 is set before
        // the button is pressed.
        shadowOf(app).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION);
        Location real = new Location(LocationManager.GPS_PROVIDER);
        real.setLatitude(35.0);
        real.setLongitude(139.0);
        real.setTime(1);
        shadowOf(app.getSystemService(LocationManager.class)).setLastKnownLocation(LocationManager.GPS_PROVIDER, real);
        click(R.id.fabMyLoc);
        // Runs scheduled work for 2 s of looper time before reading the centre, which must be
        // within 0.01 degrees of the fix.
        idleFor(2000);
        MapView map = act.findViewById(R.id.map);
        assertEquals(35.0, map.getMapCenter().getLatitude(), 0.01);
        assertEquals(139.0, map.getMapCenter().getLongitude(), 0.01);
    }
}
