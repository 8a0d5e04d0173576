package com.melvotia.anywhere;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AppOpsManager;
import android.content.Intent;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.WindowManager;
import android.widget.SeekBar;

import org.junit.Test;
import org.osmdroid.views.MapView;
import org.osmdroid.views.overlay.Marker;
import org.robolectric.Robolectric;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowSettings;
import org.robolectric.shadows.ShadowWindowManagerImpl;
import org.robolectric.util.ReflectionHelpers;
import org.robolectric.shadows.ShadowToast;

public class EngineJobsTest extends AppTest {

    @Test
    public void teleportSetsLocationLogsHistoryAndCountsCooldown() {
        startReady();
        tap(48.8584, 2.2945);
        assertEquals("Dropped pin", text(R.id.tvTitle));
        assertEquals("48.858400, 2.294500", text(R.id.tvCoords));
        click(R.id.btnPrimary);
        assertEquals(48.8584, lastGps().getLatitude(), 1e-9);
        assertEquals(2.2945, lastGps().getLongitude(), 1e-9);
        assertEquals("Location active", text(R.id.tvChip));
        assertEquals("Move again", text(R.id.btnPrimary));
        assertEquals("48.858400, 2.294500", Store.load(app, "history").get(0).name);

        tap(48.8738, 2.2950);
        assertTrue(text(R.id.tvHint).endsWith(" km away"));
        click(R.id.btnPrimary);
        assertTrue(text(R.id.tvStatus).contains("Cooldown 0:"));
    }

    @Test
    public void jumpStartNextPrevAndPinRemoval() {
        startReady();
        click(R.id.tabJump);
        tap(10, 10);
        tap(10.01, 10);
        tap(10.02, 10);
        tap(10.03, 10);
        click(R.id.btnPrimary);
        assertEquals(10, lastGps().getLatitude(), 1e-9);
        click(R.id.btnPrimary);
        assertEquals(10.01, lastGps().getLatitude(), 1e-9);
        assertEquals("At point 2 of 4.", text(R.id.tvSub));
        click(R.id.btnSecondary);
        assertEquals(10, lastGps().getLatitude(), 1e-9);
        MapView map = act.findViewById(R.id.map);
        tapPin(map, 2);
        assertEquals("At point 1 of 3.", text(R.id.tvSub));
        click(R.id.btnPrimary);
        tapPin(map, 0);
        assertEquals("At point 1 of 2.", text(R.id.tvSub));
        click(R.id.btnPrimary);
        assertEquals(10.03, lastGps().getLatitude(), 1e-9);
        assertEquals("Jump route (4 points)", Store.load(app, "history").get(0).name);
    }

    private void tapPin(MapView map, int index) {
        Marker pin = (Marker) map.getOverlays().stream().filter(o -> o instanceof Marker).toArray()[index];
        Marker.OnMarkerClickListener pinTap = ReflectionHelpers.getField(pin, "mOnMarkerClickListener");
        pinTap.onMarkerClick(pin, map);
        idle();
    }

    @Test
    public void twoSpotRouteMovesPausesAndFinishes() {
        startReady();
        click(R.id.tabTwo);
        tap(0, 0);
        tap(0, 0.001); // about 111 m east
        ((SeekBar) act.findViewById(R.id.seekSpeed)).setProgress(35); // 36 km/h = 10 m/s
        assertEquals("Driving", text(R.id.tvSpeedLabel));
        click(R.id.btnPrimary);
        Engine e = Engine.get(app);
        assertEquals(2, e.state);
        idleFor(3500);
        assertEquals(30, e.getTotal() - e.getRemaining(), 1e-6);
        assertTrue(lastGps().getLongitude() > 0.0002);
        click(R.id.btnPrimary);
        assertEquals("Resume", text(R.id.btnPrimary));
        double held = lastGps().getLongitude();
        idleFor(3000);
        assertEquals(held, lastGps().getLongitude(), 0);
        click(R.id.btnPrimary);
        idleFor(10000);
        assertEquals(1, e.state);
        assertEquals(0.001, lastGps().getLongitude(), 1e-9);
        assertEquals("Route finished", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void multiSpotLoopsMultiplyTheRoute() {
        startReady();
        click(R.id.tabMulti);
        tap(0, 0);
        tap(0, 0.01);
        tap(0.01, 0.01);
        click(R.id.btnLoopPlus);
        assertEquals("2", text(R.id.tvLoops));
        click(R.id.btnPrimary);
        Engine e = Engine.get(app);
        assertEquals(2, e.state);
        assertEquals(2 * GeoUtil.pathLength(Store.load(app, "history").get(0).pts), e.getTotal(), 1e-6);
        assertEquals("Multi-spot route (3 stops)", Store.load(app, "history").get(0).name);
        act.findViewById(R.id.cbRealistic).performClick();
        assertTrue(e.realistic);
        idleFor(1000);
        double set = e.speedKmh / 3.6;
        assertTrue(e.currentSpeed >= set * 0.85 && e.currentSpeed <= set * 1.15);
    }

    @Test
    public void joystickWalksNorthAndFloatsOverOtherApps() {
        startReady();
        click(R.id.tabJoy);
        tap(20, 20);
        click(R.id.btnPrimary);
        assertEquals(3, Engine.get(app).state);
        assertEquals("Walking", text(R.id.btnPrimary));
        JoystickView stick = act.findViewById(R.id.joystick);
        assertTrue(stick.getWidth() > 0);
        stick.dispatchTouchEvent(MotionEvent.obtain(0, SystemClock.uptimeMillis(), MotionEvent.ACTION_DOWN,
                stick.getWidth() / 2f, 0, 0));
        idleFor(3000);
        assertTrue(lastGps().getLatitude() > 20);
        assertEquals(20, lastGps().getLongitude(), 1e-9);

        ShadowSettings.setCanDrawOverlays(false);
        click(R.id.btnFloat);
        assertEquals("Allow display over other apps", dialogTitle(latestDialog()));
        ShadowSettings.setCanDrawOverlays(true);
        click(R.id.btnFloat);
        Intent show = shadowOf(app).getNextStartedService();
        assertEquals("com.melvotia.anywhere.OVERLAY_SHOW", show.getAction());
        MockLocationService svc = Robolectric.buildService(MockLocationService.class, show).create().startCommand(0, 1).get();
        assertTrue(MockLocationService.overlayShowing);
        ShadowWindowManagerImpl wm = Shadow.extract(svc.getSystemService(WindowManager.class));
        assertTrue(wm.getViews().stream().anyMatch(v -> v instanceof JoystickView));
        click(R.id.btnFloat);
        Intent hide = shadowOf(app).getNextStartedService();
        assertEquals("com.melvotia.anywhere.OVERLAY_HIDE", hide.getAction());
        svc.onStartCommand(hide, 0, 2);
        assertFalse(MockLocationService.overlayShowing);
        assertFalse(wm.getViews().stream().anyMatch(v -> v instanceof JoystickView));
        assertEquals(act.getString(R.string.float_joystick), text(R.id.btnFloat));
    }

    @Test
    public void stopButtonAndMenuRemoveTheTestProviders() {
        startReady();
        tap(1, 1);
        click(R.id.btnPrimary);
        assertEquals(2, ShadowMockProviders.added.size());
        click(R.id.btnStop);
        assertTrue(ShadowMockProviders.added.isEmpty());
        assertEquals("Real GPS", text(R.id.tvChip));
        assertFalse(shown(R.id.btnStop));

        tap(2, 2);
        click(R.id.btnPrimary);
        menu("Stop & restore real GPS");
        assertTrue(ShadowMockProviders.added.isEmpty());
        assertEquals(0, Engine.get(app).state);
    }

    @Test
    public void refusedMockLocationReportsErrorAndEndsRoute() {
        startReady();
        click(R.id.tabTwo);
        tap(0, 0);
        tap(0, 0.01);
        click(R.id.btnPrimary);
        setMockApp(AppOpsManager.MODE_ERRORED);
        idleFor(1000);
        assertEquals("Can't change location yet", dialogTitle(latestDialog()));
        assertEquals(0, Engine.get(app).state);
        assertEquals("Real GPS", text(R.id.tvChip));
    }
}
