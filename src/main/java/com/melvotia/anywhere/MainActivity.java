/*
 * Runs the main screen. An osmdroid map lets the user pick points, and controls hand those points
 * to the shared Engine as a teleport, step-by-step jumps, a two-point or multi-point route, or
 * joystick steering. Taps, search results, imported GPX files and saved items all end up in pts.
 * redraw() then rebuilds the map overlays, hint text and buttons from pts, mode and the engine's
 * fields. The activity is an Engine.Listener only between onResume and onPause, and onEngineUpdate
 * moves the position marker, follows it and redraws when state changes. Favorites and history go
 * through Store, and Nominatim search runs on a background thread that posts back to the UI
 * thread.
 */
package com.melvotia.anywhere;

import android.Manifest;
import android.annotation.SuppressLint;
import android.app.AppOpsManager;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.DashPathEffect;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.Typeface;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.location.Location;
import android.location.LocationManager;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.provider.Settings;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputMethodManager;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.PopupMenu;
import android.widget.PopupWindow;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.Toast;

import androidx.activity.result.ActivityResultLauncher;
import androidx.activity.result.contract.ActivityResultContracts;
import androidx.appcompat.app.AppCompatActivity;
import androidx.core.content.ContextCompat;
import androidx.core.graphics.Insets;
import androidx.core.view.ViewCompat;
import androidx.core.view.WindowCompat;
import androidx.core.view.WindowInsetsCompat;

import com.google.android.material.bottomsheet.BottomSheetBehavior;
import com.google.android.material.bottomsheet.BottomSheetDialog;
import com.google.android.material.button.MaterialButton;
import com.google.android.material.dialog.MaterialAlertDialogBuilder;

import java.io.BufferedReader;
import java.io.File;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

import org.json.JSONArray;
import org.json.JSONObject;
import org.osmdroid.config.Configuration;
import org.osmdroid.events.MapEventsReceiver;
import org.osmdroid.tileprovider.tilesource.TileSourceFactory;
import org.osmdroid.util.BoundingBox;
import org.osmdroid.util.GeoPoint;
import org.osmdroid.views.CustomZoomButtonsController;
import org.osmdroid.views.MapView;
import org.osmdroid.views.overlay.MapEventsOverlay;
import org.osmdroid.views.overlay.Marker;
import org.osmdroid.views.overlay.Polyline;

/**
 * Main screen: a full-screen OpenStreetMap map plus bottom controls.
 * Location spoofing is driven through {@link Engine}.
 */
public class MainActivity extends AppCompatActivity implements Engine.Listener {

    // ---------- engine ----------
    private Engine engine;

    // ---------- map ----------
    private MapView map;
    /**
     * Marker for the engine's spoofed position. It is built once in setupMap and sits in the
     * overlay list only while the engine has a position and reports active.
     */
    private Marker currentMarker;
    /**
     * The single route polyline on the map, or null. redraw removes it before building a new one,
     * so there is never more than one.
     */
    private Polyline routeLine;
    /**
     * Markers drawn for pts, tracked so redraw can remove exactly these from the overlay list
     * without touching the events overlay or currentMarker.
     */
    private final List<Marker> pointMarkers = new ArrayList<>();

    // ---------- state ----------
    static final int M_TELEPORT = 0, M_JUMP = 1, M_TWO = 2, M_MULTI = 3, M_JOY = 4;
    /**
     * One of the M_ constants. It doubles as an index into tabs, because selectMode marks tab i
     * selected when i equals the mode.
     */
    private int mode = M_TELEPORT;
    /**
     * Points the user picked, each as {latitude, longitude}. Their meaning depends on mode: one
     * target in teleport, ordered hops in jump, ordered stops in the route modes. Switching to a
     * different mode empties the list.
     */
    private final List<double[]> pts = new ArrayList<>();
    /**
     * Index into pts of the point last jumped to; -1 means jumping has not started. The
     * pin-removal handler keeps it within pts, and it is reset whenever pts is cleared by stop,
     * clear or a mode change.
     */
    private int jumpIndex = -1;
    /**
     * While true, onEngineUpdate recenters the map on the moving position during a route or
     * joystick. A drag, a search result or zoomToPoints turns it off; the my-location button,
     * Start and the joystick turn it back on.
     */
    private boolean follow = true;
    /**
     * Limits the unforced setup dialog to one appearance per activity instance.
     */
    private boolean setupShown = false;

    // ---------- views ----------
    private TextView tvStatus, tvHint, tvSpeed, tvLoops;
    private View statusDot, speedPanel, loopsRow, joyPanel;
    private SeekBar seekSpeed;
    private CompoundButton cbRealistic;
    private EditText etSearch;
    private MaterialButton btnPrimary, btnSecondary, btnStop, btnClear, btnFloat;
    /**
     * Tab views in the same order as the M_ constants, so tab index i selects mode i.
     */
    private TextView[] tabs;

    // ---------- permissions & SAF ----------
    private ActivityResultLauncher<String[]> permLauncher;
    /**
     * Picks a GPX file whose points replace pts in multi-stop mode.
     */
    private ActivityResultLauncher<String[]> gpxOpen;
    /**
     * Creates a GPX file and writes exportPoints into it.
     */
    private ActivityResultLauncher<String> gpxCreate;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // osmdroid settings are loaded and its paths set before setContentView inflates the
        // MapView, so the map picks them up; tiles are cached under the app's own cache directory.
        Configuration.getInstance().load(this, getSharedPreferences("osmdroid", MODE_PRIVATE));
        // Tile requests identify the app with this user agent. The search request sends the same
        // string.
        Configuration.getInstance().setUserAgentValue("PlaceShift/1.0 (Android; placeshift.example)");
        Configuration.getInstance().setOsmdroidBasePath(new File(getFilesDir(), "osmdroid"));
        Configuration.getInstance().setOsmdroidTileCache(new File(getCacheDir(), "tiles"));

        // The window draws edge to edge. The insets listener below pads the control layer so it
        // does not end up under the system bars.
        WindowCompat.setDecorFitsSystemWindows(getWindow(), false);
        setContentView(R.layout.activity_main);

        engine = Engine.get(this);

        // keep controls above the nav bar and out from under the keyboard
        View root = findViewById(R.id.ui);
        ViewCompat.setOnApplyWindowInsetsListener(root, (v, insets) -> {
            // System bars and the keyboard are combined into one inset. While the keyboard is
            // open, the bottom padding equals its height and the controls ride above it.
            Insets bars = insets.getInsets(WindowInsetsCompat.Type.systemBars() | WindowInsetsCompat.Type.ime());
            v.setPadding(bars.left, bars.top, bars.right, bars.bottom);
            return insets;
        });

        // Order matters: setupMap and setupControls read fields that bindViews fills. The
        // launchers are registered here in onCreate because registerForActivityResult must be
        // called before the activity is started.
        bindViews();
        setupMap();
        setupControls();
        setupLaunchers();

        // Resumes at the engine's existing spoofed position if there is one; otherwise it tries
        // the device's last known real location.
        if (engine.hasPosition) {
            map.getController().setZoom(16.0);
            map.getController().setCenter(new GeoPoint(engine.lat, engine.lng));
        } else {
            centerOnRealLocation();
        }
        // Applies the initial panel visibility and draws the first frame.
        selectMode(M_TELEPORT);
        // Runs after setupLaunchers because it may launch permLauncher.
        requestPermissionsIfNeeded();
    }

    private void bindViews() {
        // Every view is looked up once here. The fields used later by setupControls, redraw and
        // updateInfo are null until this runs.
        map = findViewById(R.id.map);
        tvStatus = findViewById(R.id.tvStatus);
        tvHint = findViewById(R.id.tvHint);
        tvSpeed = findViewById(R.id.tvSpeed);
        tvLoops = findViewById(R.id.tvLoops);
        statusDot = findViewById(R.id.statusDot);
        speedPanel = findViewById(R.id.speedPanel);
        loopsRow = findViewById(R.id.loopsRow);
        joyPanel = findViewById(R.id.joyPanel);
        seekSpeed = findViewById(R.id.seekSpeed);
        cbRealistic = findViewById(R.id.cbRealistic);
        etSearch = findViewById(R.id.etSearch);
        btnPrimary = findViewById(R.id.btnPrimary);
        btnSecondary = findViewById(R.id.btnSecondary);
        btnStop = findViewById(R.id.btnStop);
        btnClear = findViewById(R.id.btnClear);
        btnFloat = findViewById(R.id.btnFloat);
        tabs = new TextView[]{
                findViewById(R.id.tabTeleport), findViewById(R.id.tabJump),
                findViewById(R.id.tabTwo), findViewById(R.id.tabMulti),
                findViewById(R.id.tabJoy)
        };
        tvTitle = findViewById(R.id.tvTitle);
        tvSub = findViewById(R.id.tvSub);
        tvCoords = findViewById(R.id.tvCoords);
        // The parent row of tvCoords is kept so updateInfo can hide the label and coordinates
        // together.
        coordsRow = (View) tvCoords.getParent();
        tvChip = findViewById(R.id.tvChip);
        chipDot = findViewById(R.id.chipDot);
        tvSpeedLabel = findViewById(R.id.tvSpeedLabel);
    }

    private void setupMap() {
        map.setTileSource(TileSourceFactory.MAPNIK);
        map.setMultiTouchControls(true);
        map.setTilesScaledToDpi(true);
        // On-screen zoom buttons are hidden; zooming is done with pinch gestures through
        // multi-touch controls.
        map.getZoomController().setVisibility(CustomZoomButtonsController.Visibility.NEVER);
        map.setMinZoomLevel(3.0);
        map.setMaxZoomLevel(19.5);
        // The map wraps east to west but not north to south.
        map.setHorizontalMapRepetitionEnabled(true);
        map.setVerticalMapRepetitionEnabled(false);

        // tap to add points
        map.getOverlays().add(0, new MapEventsOverlay(new MapEventsReceiver() {
            @Override
            public boolean singleTapConfirmedHelper(GeoPoint p) {
                // The events overlay was inserted at index 0, beneath every marker added later.
                // Taps on a pin are therefore handled by that marker, and only taps on empty map
                // reach onMapTap.
                onMapTap(p.getLatitude(), p.getLongitude());
                return true;
            }

            @Override
            public boolean longPressHelper(GeoPoint p) {
                // Long presses are not consumed, so the map's default handling still applies.
                return false;
            }
        }));

        // dragging the map stops following the spoofed position
        map.setOnTouchListener((v, e) -> {
            // Only a move stops following, so a plain tap keeps the camera locked. Returning false
            // lets the map still pan and zoom.
            if (e.getAction() == android.view.MotionEvent.ACTION_MOVE) follow = false;
            return false;
        });

        currentMarker = new Marker(map);
        currentMarker.setIcon(makeDot());
        currentMarker.setAnchor(0.5f, 0.5f);
        // No info window, and the click listener consumes taps on the dot so they do nothing.
        currentMarker.setInfoWindow(null);
        currentMarker.setOnMarkerClickListener((m, mv) -> true);
    }

    private void setupControls() {
        for (int i = 0; i < tabs.length; i++) {
            final int m = i;
            tabs[i].setOnClickListener(v -> {
                // Tapping the tab that is already selected is ignored.
                if (mode != m) selectMode(m);
            });
        }
        findViewById(R.id.btnQuickFav).setOnClickListener(v -> saveFavorite());

        // speed
        seekSpeed.setProgress((int) Math.round(engine.speedKmh) - 1);
        // The initial labels come from the engine's stored speed rounded to whole km/h.
        tvSpeed.setText(String.format(Locale.US, "%d km/h", Math.round(engine.speedKmh)));
        tvSpeedLabel.setText(speedLabel((int) Math.round(engine.speedKmh)));
        seekSpeed.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
            public void onProgressChanged(SeekBar s, int p, boolean b) {
                // The seek bar is zero-based while speeds start at 1 km/h, so progress p means p +
                // 1 km/h; for example progress 0 is 1 km/h and progress 11 is 12 km/h.
                engine.speedKmh = p + 1;
                tvSpeed.setText(String.format(Locale.US, "%d km/h", p + 1));
                tvSpeedLabel.setText(speedLabel(p + 1));
                // The route hint includes a travel time, so it is recomputed for the new speed.
                updateHint();
            }

            public void onStartTrackingTouch(SeekBar s) {
            }

            public void onStopTrackingTouch(SeekBar s) {
            }
        });
        cbRealistic.setChecked(engine.realistic);
        // The toggle writes straight into the engine, so the setting is shared with whatever else
        // reads engine.realistic.
        cbRealistic.setOnCheckedChangeListener((b, c) -> engine.realistic = c);

        // loops
        tvLoops.setText(String.valueOf(engine.loops));
        findViewById(R.id.btnLoopMinus).setOnClickListener(v -> {
            // The loop count is clamped to 1..99. updateHint multiplies the route length by it.
            engine.loops = Math.max(1, engine.loops - 1);
            tvLoops.setText(String.valueOf(engine.loops));
            updateHint();
        });
        findViewById(R.id.btnLoopPlus).setOnClickListener(v -> {
            engine.loops = Math.min(99, engine.loops + 1);
            tvLoops.setText(String.valueOf(engine.loops));
            updateHint();
        });

        // joystick (in-app): steer from the current spoofed position
        ((JoystickView) findViewById(R.id.joystick)).setOnMoveListener((nx, ny) -> {
            // When the stick moves outside joystick state (state 3), it first switches into
            // joystick, but only if a spoofed position exists and the engine reports active;
            // otherwise the movement is dropped. Moving the stick also turns follow back on.
            if (engine.state != 3) {
                if (!engine.hasPosition) return;
                if (!engine.isActive()) return;
                engine.startJoystick();
            }
            engine.setJoystick(nx, ny);
            follow = true;
        });
        btnFloat.setOnClickListener(v -> toggleFloatingJoystick());

        btnPrimary.setOnClickListener(v -> onPrimary());
        btnSecondary.setOnClickListener(v -> onSecondary());
        btnStop.setOnClickListener(v -> {
            // Stopping resets jumpIndex so the next Start begins at the first jump point; the
            // tapped points themselves are kept.
            engine.stop();
            jumpIndex = -1;
            toast("Real GPS restored");
        });
        btnClear.setOnClickListener(v -> {
            // Clears every picked point and restarts jumping; the engine keeps running.
            pts.clear();
            jumpIndex = -1;
            redraw();
        });

        // search
        findViewById(R.id.btnSearch).setOnClickListener(v -> doSearch());
        // Selecting all on tap lets a new query replace the old one directly.
        etSearch.setOnClickListener(v -> etSearch.selectAll());
        etSearch.setOnEditorActionListener((v, id, ev) -> {
            // The key-up half of a key event is consumed without searching; only the search IME
            // action runs doSearch.
            if (ev != null && ev.getAction() == android.view.KeyEvent.ACTION_UP) return true;
            if (id == EditorInfo.IME_ACTION_SEARCH) {
                doSearch();
                return true;
            }
            return false;
        });

        // custom popup menu
        findViewById(R.id.btnMenu).setOnClickListener(this::showMenu);

        // map buttons
        findViewById(R.id.fabMyLoc).setOnClickListener(v -> {
            // Recenters on the spoofed position without zooming out below 15. With no spoofed
            // position, it falls back to the real last known location.
            follow = true;
            if (engine.hasPosition) {
                map.getController().animateTo(new GeoPoint(engine.lat, engine.lng),
                        Math.max(map.getZoomLevelDouble(), 15.0), 600L);
            } else {
                centerOnRealLocation();
            }
        });
        // Both buttons open the same saved-items sheet on different tabs.
        findViewById(R.id.fabFav).setOnClickListener(v -> showSaved("favorites"));
        findViewById(R.id.fabHistory).setOnClickListener(v -> showSaved("history"));
    }

    private void setupLaunchers() {
        permLauncher = registerForActivityResult(new ActivityResultContracts.RequestMultiplePermissions(), res -> {
            // Runs whatever was granted. It centers on the real location only when nothing is
            // spoofed, then checks mock-app setup without forcing the dialog.
            if (hasLocationPermission() && !engine.hasPosition) centerOnRealLocation();
            checkSetup(false);
        });

        gpxOpen = registerForActivityResult(new ActivityResultContracts.OpenDocument(), uri -> {
            // A null uri means the picker was cancelled.
            if (uri == null) return;
            try (java.io.InputStream in = getContentResolver().openInputStream(uri)) {
                List<double[]> imported = GpxUtil.parse(in);
                // Fewer than two points cannot form a route, so the import is refused.
                if (imported.size() < 2) {
                    Toast.makeText(this, "No route points found in this GPX file", Toast.LENGTH_LONG).show();
                    return;
                }
                // The mode is switched first because a mode change clears pts. pts is then cleared
                // explicitly, since staying in multi-stop mode does not clear it, and the imported
                // points are added last.
                selectMode(M_MULTI);
                pts.clear();
                pts.addAll(imported);
                redraw();
                zoomToPoints(imported);
                Toast.makeText(this, "Imported " + imported.size() + " points", Toast.LENGTH_SHORT).show();
            } catch (Exception e) {
                Toast.makeText(this, "Could not read GPX: " + e.getMessage(), Toast.LENGTH_LONG).show();
            }
        });

        gpxCreate = registerForActivityResult(new ActivityResultContracts.CreateDocument("application/gpx+xml"), uri -> {
            if (uri == null) return;
            try (OutputStream out = getContentResolver().openOutputStream(uri)) {
                // The points are taken when the file has been created, not when the menu row was
                // tapped.
                out.write(GpxUtil.write("PlaceShift route", exportPoints()).getBytes(StandardCharsets.UTF_8));
                Toast.makeText(this, "GPX exported", Toast.LENGTH_SHORT).show();
            } catch (Exception e) {
                Toast.makeText(this, "Export failed: " + e.getMessage(), Toast.LENGTH_LONG).show();
            }
        });
    }

    // ---------- mode handling ----------

    private String speedLabel(int kmh) {
        // Thresholds are inclusive: 8 km/h is Walking, 9 to 25 is Cycling, and 26 or more is
        // Driving.
        return kmh <= 8 ? "Walking" : kmh <= 25 ? "Cycling" : "Driving";
    }

    /**
     * Info-card and status-chip views, bound in bindViews.
     */
    private TextView tvTitle, tvSub, tvCoords, tvChip;
    private View coordsRow, chipDot;
    private TextView tvSpeedLabel;

    private int dp(int v) {
        // Rounds to the nearest pixel by adding 0.5 before truncating; for example 18 dp at
        // density 2.75 is 49.5 + 0.5, giving 50 px.
        return (int) (v * getResources().getDisplayMetrics().density + 0.5f);
    }

    private void selectMode(int m) {
        // Marks only the tab whose index equals m as selected.
        for (int i = 0; i < tabs.length; i++) tabs[i].setSelected(i == m);
        setMode(m);
    }

    private void setMode(int m) {
        // Points survive only when the mode stays the same, so each newly chosen mode starts with
        // an empty selection and a reset jump position.
        if (mode != m) {
            pts.clear();
            jumpIndex = -1;
        }
        mode = m;
        // Speed shows for both routes and joystick, loops only for routes, and the joystick panel
        // only in joystick mode.
        speedPanel.setVisibility(m == M_TWO || m == M_MULTI || m == M_JOY ? View.VISIBLE : View.GONE);
        loopsRow.setVisibility(m == M_TWO || m == M_MULTI ? View.VISIBLE : View.GONE);
        joyPanel.setVisibility(m == M_JOY ? View.VISIBLE : View.GONE);
        redraw();
    }

    private void onMapTap(double lat, double lng) {
        double[] p = new double[]{lat, lng};
        // Clears the search labels so a plain tap shows a generic pin card. showPlace calls this
        // method and then sets them again.
        placeTitle = null;
        placeSub = null;
        switch (mode) {
            case M_TELEPORT:
                // Teleport keeps only the latest tap.
                pts.clear();
                pts.add(p);
                break;
            case M_JUMP:
                pts.add(p);
                break;
            case M_TWO:
                // With a spoofed position the route starts there, so only a destination is kept.
                // Without one, pts holds a start and a destination, and a third tap replaces the
                // destination: [A, B] plus tap C gives [A, C].
                if (engine.hasPosition) {
                    pts.clear();
                    pts.add(p);
                } else {
                    if (pts.size() >= 2) pts.remove(1);
                    pts.add(p);
                }
                break;
            case M_MULTI:
                pts.add(p);
                break;
            case M_JOY:
                // Joystick mode keeps one start point, which is only used when nothing is spoofed
                // yet.
                pts.clear();
                pts.add(p);
                break;
        }
        redraw();
    }

    /**
     * Full ordered list of points a route will travel through.
     */
    private List<double[]> routeFor() {
        // The engine's current position, when present, becomes the first point, so a route
        // continues from where the spoof already is.
        List<double[]> all = new ArrayList<>();
        if (engine.hasPosition) all.add(new double[]{engine.lat, engine.lng});
        all.addAll(pts);
        return all;
    }

    private void onPrimary() {
        switch (mode) {
            case M_TELEPORT: {
                if (pts.isEmpty()) {
                    toast("Tap the map or search to choose a place first");
                    return;
                }
                // Readiness is checked only after the input is valid, so an empty selection gives
                // a hint instead of the setup dialog.
                if (!ensureReady()) return;
                double[] p = pts.get(0);
                engine.teleport(p[0], p[1]);
                // The target is written to history before pts is cleared below.
                Store.add(this, "history", Store.make(GeoUtil.fmtLatLng(p[0], p[1]), pts));
                follow = true;
                map.getController().animateTo(new GeoPoint(p[0], p[1]),
                        Math.max(map.getZoomLevelDouble(), 15.0), 600L);
                // Clearing the pin makes the card fall back to showing the current virtual
                // location.
                pts.clear();
                redraw();
                toast("Location changed");
                break;
            }
            case M_JUMP: {
                if (pts.isEmpty()) {
                    toast("Tap the map to add jump points first");
                    return;
                }
                // Stops at the last index; with 3 points and jumpIndex 2, Next only shows a
                // message.
                if (jumpIndex >= pts.size() - 1) {
                    toast("This is the last point");
                    return;
                }
                if (!ensureReady()) return;
                // Goes from -1 to 0 and then one at a time: -1, 0, 1, 2.
                jumpIndex = (jumpIndex < 0) ? 0 : jumpIndex + 1;
                if (jumpIndex == 0) {
                    // Only the first jump of a run is logged to history.
                    Store.add(this, "history", Store.make("Jump route (" + pts.size() + " points)", pts));
                }
                jumpTo(jumpIndex);
                break;
            }
            case M_TWO:
            case M_MULTI: {
                // While a route is running (state 2, which updateStatus labels as moving), the
                // button toggles pause instead of starting again.
                if (engine.state == 2) {
                    engine.setPaused(!engine.paused);
                    break;
                }
                List<double[]> all = routeFor();
                // routeFor already includes the spoofed position, so with a position one tapped
                // stop is enough.
                if (all.size() < 2) {
                    toast(mode == M_TWO ? "Tap your destination on the map" : "Tap at least one stop on the map");
                    return;
                }
                if (!ensureReady()) return;
                engine.startRoute(all);
                // History stores just the tapped stops when there are at least two. Otherwise it
                // stores the full list including the starting position, so a single-destination
                // route keeps its origin.
                Store.add(this, "history",
                        Store.make(mode == M_TWO ? "Two-spot route" : "Multi-spot route (" + pts.size() + " stops)",
                                pts.size() > 1 ? pts : all));
                follow = true;
                break;
            }
            case M_JOY: {
                // spoof the first chosen point, then steer with the on-screen stick
                if (!engine.hasPosition) {
                    if (pts.isEmpty()) {
                        toast("Tap the map to set where the joystick starts");
                        return;
                    }
                    if (!ensureReady()) return;
                    engine.teleport(pts.get(0)[0], pts.get(0)[1]);
                } else if (!ensureReady()) {
                    return;
                }
                engine.startJoystick();
                pts.clear();
                follow = true;
                redraw();
                break;
            }
        }
    }

    private void onSecondary() {
        // Prev only works in jump mode after at least one Next; at index 0 there is nothing
        // earlier to go back to.
        if (mode != M_JUMP || jumpIndex <= 0) return;
        jumpIndex -= 1;
        jumpTo(jumpIndex);
    }

    private void jumpTo(int i) {
        // Does not change jumpIndex. Callers set it first, so redraw highlights the right pin.
        double[] p = pts.get(i);
        engine.teleport(p[0], p[1]);
        follow = true;
        map.getController().animateTo(new GeoPoint(p[0], p[1]), Math.max(map.getZoomLevelDouble(), 15.0), 500L);
        redraw();
    }

    /**
     * Granted location permission + PlaceShift selected as mock app? If not, point the user at setup.
     */
    private boolean ensureReady() {
        // Returns false after starting the permission request. The action that called it is
        // dropped and must be repeated once permission is granted.
        if (!hasLocationPermission()) {
            requestPermissionsIfNeeded();
            toast("Allow location permission first");
            return false;
        }
        if (!isMockAppSelected()) {
            // Forced, so the setup dialog appears even if it was already shown once.
            checkSetup(true);
            return false;
        }
        return true;
    }

    // ---------- floating overlay joystick ----------

    private void toggleFloatingJoystick() {
        // The overlay needs the draw-over-apps permission; without it, the user is sent to
        // settings and nothing else happens.
        if (!Settings.canDrawOverlays(this)) {
            new MaterialAlertDialogBuilder(this)
                    .setTitle("Allow display over other apps")
                    .setMessage("The floating joystick needs permission to appear over other apps. "
                            + "Turn on \"Allow display over other apps\" for PlaceShift, then come back.")
                    .setPositiveButton("Open settings", (d, w) -> {
                        // Tries this app's own settings page first, then the general list if no
                        // screen handles that uri.
                        try {
                            startActivity(new Intent(Settings.ACTION_MANAGE_OVERLAY_PERMISSION,
                                    Uri.parse("package:" + getPackageName())));
                        } catch (Exception e) {
                            startActivity(new Intent(Settings.ACTION_MANAGE_OVERLAY_PERMISSION));
                        }
                    })
                    .setNegativeButton(R.string.later, null)
                    .show();
            return;
        }
        // The service's static flag decides between hiding and showing, so the button toggles even
        // if the overlay was opened earlier.
        if (MockLocationService.overlayShowing) {
            startService(new Intent(this, MockLocationService.class).setAction(MockLocationService.ACTION_HIDE));
            btnFloat.setText(R.string.float_joystick);
            return;
        }
        // start the joystick first so the overlay has something to steer
        if (engine.state != 3) {
            // onPrimary is what starts the joystick in joystick mode. If the state is still not 3
            // afterwards, the overlay is not shown.
            onPrimary();
            if (engine.state != 3) return; // joystick could not be started
        }
        // Started as a foreground service so it can keep running while another app is in front.
        ContextCompat.startForegroundService(this, new Intent(this, MockLocationService.class)
                .setAction(MockLocationService.ACTION_SHOW));
        btnFloat.setText("Hide floating joystick");
        toast("Floating joystick is on. Switch to any app and walk.");
    }

    // ---------- drawing ----------

    private void redraw() {
        // remove previous route line + point markers
        for (Marker m : pointMarkers) map.getOverlays().remove(m);
        // Every call rebuilds the point markers and the line from scratch, so old overlays are
        // removed first to avoid duplicates.
        pointMarkers.clear();
        if (routeLine != null) {
            map.getOverlays().remove(routeLine);
            routeLine = null;
        }

        final int colPrimary = getColor(R.color.brand_primary);
        final int colAccent = getColor(R.color.brand_accent);

        // route polyline
        if (mode == M_TWO || mode == M_MULTI || mode == M_JUMP) {
            // Jump mode draws just the hops. The route modes prepend the spoofed position through
            // routeFor.
            List<double[]> line = new ArrayList<>();
            if (pts.isEmpty()) {
                // nothing to draw
            } else if (mode == M_JUMP) {
                line.addAll(pts);
            } else {
                line.addAll(routeFor());
            }
            // While a route runs, the position moves, so the line is built from pts alone rather
            // than routeFor, which would start at the moving position.
            if (engine.state == 2) line = new ArrayList<>(pts);
            // A line needs at least two points; a single point shows only its pin.
            if (line.size() >= 2) {
                routeLine = new Polyline(map);
                List<GeoPoint> gp = new ArrayList<>();
                for (double[] x : line) gp.add(new GeoPoint(x[0], x[1]));
                routeLine.setPoints(gp);
                Paint paint = routeLine.getOutlinePaint();
                paint.setColor(mode == M_JUMP ? 0x993355FF : colPrimary);
                paint.setStrokeWidth(6f * getResources().getDisplayMetrics().density);
                paint.setStrokeCap(Paint.Cap.ROUND);
                // Jump routes are dashed with 18-pixel dashes and 14-pixel gaps, since the
                // position hops instead of travelling along them.
                if (mode == M_JUMP) paint.setPathEffect(new DashPathEffect(new float[]{18f, 14f}, 0));
                routeLine.setInfoWindow(null);
                map.getOverlays().add(routeLine);
            }
        }

        // point markers
        for (int i = 0; i < pts.size(); i++) {
            double[] p = pts.get(i);
            Marker mk = new Marker(map);
            mk.setPosition(new GeoPoint(p[0], p[1]));
            String label;
            // Pins are unlabelled where only one point matters: teleport, joystick, or a lone
            // two-spot destination. Otherwise they are numbered from 1.
            if (mode == M_TELEPORT || mode == M_JOY) label = "";
            else if (mode == M_TWO && pts.size() == 1) label = "";
            else label = String.valueOf(i + 1);
            // In jump mode the current target is drawn in the accent colour.
            int color = (mode == M_JUMP && i == jumpIndex) ? colAccent : colPrimary;
            mk.setIcon(makePin(label, color));
            mk.setAnchor(Marker.ANCHOR_CENTER, Marker.ANCHOR_BOTTOM);
            mk.setInfoWindow(null);
            final int idx = i;
            mk.setOnMarkerClickListener((m, mv) -> {
                // Tapping a pin removes it. The size check guards an index that an earlier removal
                // made stale. Removing a pin before the current jump point moves jumpIndex back
                // with it, and jumpIndex is never past the new last index: at index 2 of 3, a
                // removal gives 1, and removing the only pin gives -1.
                if (idx < pts.size()) pts.remove(idx);
                if (idx < jumpIndex) jumpIndex -= 1;
                if (jumpIndex >= pts.size()) jumpIndex = pts.size() - 1;
                redraw();
                return true;
            });
            pointMarkers.add(mk);
            map.getOverlays().add(mk);
        }

        // current spoofed position (kept at the top)
        map.getOverlays().remove(currentMarker);
        // The position marker is removed and re-added after the pins, so it is drawn above them.
        if (engine.hasPosition && engine.isActive()) {
            currentMarker.setPosition(new GeoPoint(engine.lat, engine.lng));
            map.getOverlays().add(currentMarker);
        }

        map.invalidate();
        // Hint, card and buttons depend on the same pts, mode and engine state, so they refresh
        // with every redraw.
        updateHint();
        updateButtons();
    }

    private void updateHint() {
        String hint;
        switch (mode) {
            case M_TELEPORT:
                if (pts.isEmpty())
                    hint = "Tap the map or search for a place, then press Move.";
                else {
                    double[] p = pts.get(0);
                    // The distance shows only when a spoofed position exists; an empty hint is
                    // hidden by updateInfo.
                    hint = engine.hasPosition
                            ? GeoUtil.fmtDist(GeoUtil.distance(engine.lat, engine.lng, p[0], p[1])) + " away"
                            : "";
                }
                break;
            case M_JUMP:
                hint = pts.isEmpty() ? "Tap the map to add jump points. Press Start, then Next / Prev to hop between them."
                        : (jumpIndex < 0 ? pts.size() + " jump point(s). Tap a pin to remove it."
                        : "At point " + (jumpIndex + 1) + " of " + pts.size() + ".");
                break;
            case M_TWO:
            case M_MULTI: {
                List<double[]> all = routeFor();
                // speedKmh / 3.6 converts to metres per second, so 1800 left at 36 km/h gives 1800
                // / 10 = 180 seconds.
                if (engine.state == 2) {
                    hint = GeoUtil.fmtDist(engine.getRemaining()) + " left of "
                            + GeoUtil.fmtDist(engine.getTotal()) + " \u00b7 about "
                            + GeoUtil.fmtTime(engine.getRemaining() / (engine.speedKmh / 3.6));
                } else if (all.size() < 2) {
                    hint = mode == M_TWO
                            ? (engine.hasPosition ? "Tap your destination on the map." : "Tap a start point, then a destination.")
                            : (engine.hasPosition ? "Tap stops on the map in order. The route starts from your current spoofed location." : "Tap stops on the map in order (at least 2).");
                } else {
                    // Loops multiply the path: a 2 km path with 3 loops is 6000 m, and at 6 km/h
                    // that is 6000 / (6 / 3.6) = 3600 seconds.
                    double total = GeoUtil.pathLength(all) * engine.loops;
                    hint = (mode == M_MULTI ? pts.size() + " stops \u00b7 " : "")
                            + GeoUtil.fmtDist(total) + " \u00b7 about " + GeoUtil.fmtTime(total / (engine.speedKmh / 3.6))
                            + " at " + Math.round(engine.speedKmh) + " km/h";
                }
                break;
            }
            case M_JOY:
                hint = engine.state == 3
                        ? "Drag the joystick to walk. Turn on the floating joystick to control it over other apps."
                        : (engine.hasPosition
                        ? "Press Start to walk from your current spoofed location."
                        : pts.isEmpty()
                        ? "Tap the map to choose where to start, then press Start."
                        : "Start point selected. Press Start.");
                break;
            default:
                hint = "";
        }
        updateInfo(hint);
    }

    private String placeTitle, placeSub;

    /**
     * Bottom info card: title, subtitle, coordinates and a one-line hint.
     */
    private void updateInfo(String hint) {
        // coords holds the formatted coordinates, or null to hide the coordinates row.
        String title, sub, coords = null;
        boolean showCard;
        // Teleport shows a place card with the hint as an extra line; the other modes use the mode
        // title and put the hint in the subtitle.
        if (mode == M_TELEPORT) {
            showCard = true;
            boolean pos = engine.hasPosition && engine.isActive();
            if (!pts.isEmpty()) {
                double[] p = pts.get(0);
                // Labels from a search or saved item win over the generic pin text until the next
                // plain tap clears them.
                title = placeTitle != null ? placeTitle : "Dropped pin";
                sub = placeSub != null ? placeSub : "Selected on the map";
                coords = GeoUtil.fmtLatLng(p[0], p[1]);
            } else if (pos) {
                title = placeTitle != null ? placeTitle : "Current location";
                sub = placeSub != null ? placeSub : "Your virtual location";
                coords = GeoUtil.fmtLatLng(engine.lat, engine.lng);
            } else {
                title = "Choose a location";
                sub = "Search or tap the map";
            }
        } else {
            showCard = false;
            title = mode == M_JUMP ? "Jump teleport" : mode == M_TWO ? "Two-spot route"
                    : mode == M_MULTI ? "Your route" : "Explore freely";
            // A running route overrides the mode title with its pause state.
            if (engine.state == 2) title = engine.paused ? "Route paused" : "Moving along route";
            sub = hint;
        }
        if (showCard) {
            // In teleport, the hint line shows only while a pin is chosen, for example its
            // distance.
            if (pts.isEmpty()) hint = "";
            tvHint.setText(hint);
            tvHint.setVisibility(hint.isEmpty() ? View.GONE : View.VISIBLE);
        } else {
            tvHint.setText("");
            tvHint.setVisibility(View.GONE);
        }
        tvTitle.setText(title);
        tvSub.setText(sub);
        tvSub.setMaxLines(2);
        coordsRow.setVisibility(coords == null ? View.GONE : View.VISIBLE);
        if (coords != null) tvCoords.setText(coords);
    }

    private void updateButtons() {
        boolean active = engine.isActive();
        btnClear.setVisibility(pts.isEmpty() ? View.GONE : View.VISIBLE);
        btnStop.setVisibility(active ? View.VISIBLE : View.GONE);
        // Prev appears only after the first Next.
        btnSecondary.setVisibility(mode == M_JUMP && jumpIndex > 0 ? View.VISIBLE : View.GONE);
        btnSecondary.setText("\u25C0 Prev");
        // Re-enabled on every refresh because the joystick case disables it while walking.
        btnPrimary.setEnabled(true);

        switch (mode) {
            case M_TELEPORT:
                btnPrimary.setText(active ? "Move again" : "Move here");
                break;
            case M_JUMP:
                btnPrimary.setText(jumpIndex < 0 ? "Start" : "Next \u25B6");
                break;
            case M_TWO:
            case M_MULTI:
                if (engine.state == 2) {
                    btnPrimary.setText(engine.paused ? "Resume" : "Pause");
                } else {
                    btnPrimary.setText("Start");
                }
                break;
            case M_JOY:
                if (engine.state == 3) {
                    btnPrimary.setText("Walking");
                    btnPrimary.setEnabled(false);
                } else {
                    btnPrimary.setText("Start");
                }
                break;
        }
        // The label follows the service flag, since the overlay can be shown or hidden outside
        // this screen.
        btnFloat.setText(MockLocationService.overlayShowing ? "Hide floating joystick" : getString(R.string.float_joystick));
    }

    /**
     * One Runnable instance is kept so removeCallbacks can cancel the pending tick before a new
     * one is posted.
     */
    private final Runnable cooldownTick = this::updateStatus;

    private void updateStatus() {
        String text;
        int color;
        String chip;
        switch (engine.state) {
            case 2:
                text = engine.paused ? "Paused"
                        : String.format(Locale.US, "Moving \u00b7 %.1f km/h", engine.currentSpeed * 3.6);
                chip = engine.paused ? "Route paused" : "Route active";
                color = getColor(R.color.brand_primary);
                break;
            case 3:
                text = String.format(Locale.US, "Joystick \u00b7 %.1f km/h", engine.currentSpeed * 3.6);
                chip = "Joystick active";
                color = getColor(R.color.brand_primary);
                break;
            case 1:
                text = "Your virtual location is set";
                chip = "Location active";
                color = getColor(R.color.brand_accent);
                break;
            default:
                text = "Ready to change location";
                chip = "Real GPS";
                color = 0xFF9AA2B8;
        }
        // cd is milliseconds left until engine.cooldownEnd; 125000 shows as 2:05 (125000 / 60000 =
        // 2, 125 % 60 = 5).
        long cd = engine.cooldownEnd - System.currentTimeMillis();
        if (engine.isActive() && cd > 0) {
            text += String.format(Locale.US, "  |  Cooldown %d:%02d", cd / 60000, (cd / 1000) % 60);
        }
        tvStatus.setText(text);
        // Cancelling before posting keeps at most one tick pending, so repeated calls still
        // refresh once a second; ticking ends when cd is no longer positive.
        tvStatus.removeCallbacks(cooldownTick);
        if (cd > 0) tvStatus.postDelayed(cooldownTick, 1000);

        statusDot.setBackgroundTintList(android.content.res.ColorStateList.valueOf(color));
        chipDot.setBackgroundTintList(android.content.res.ColorStateList.valueOf(color));
        tvChip.setText(chip);
        // Status updates also refresh the hint, which shows route progress.
        updateHintIfBound();
    }

    private void updateHintIfBound() {
        // tvTitle is null before bindViews, so an early call skips the hint.
        if (tvTitle != null) updateHint();
    }

    @Override
    public void onEngineUpdate() {
        updateStatus();
        // keep the marker at the spoofed spot and follow it while moving
        if (engine.hasPosition && engine.isActive()) {
            GeoPoint gp = new GeoPoint(engine.lat, engine.lng);
            currentMarker.setPosition(gp);
            if (!map.getOverlays().contains(currentMarker)) map.getOverlays().add(currentMarker);
            // The camera follows only while moving along a route or by joystick, and only until
            // the user drags the map.
            if (follow && (engine.state == 2 || engine.state == 3)) {
                map.getController().setCenter(gp);
            }
            map.invalidate();
        } else {
            // remove returns true only if the marker was present, so the map is redrawn only when
            // something changed.
            if (map.getOverlays().remove(currentMarker)) map.invalidate();
        }
        // A full redraw happens only when state or pause changes; ordinary route progress only
        // updates the hint.
        if (lastState != engine.state || lastPaused != engine.paused) {
            // Going from route (2) straight to location set (1) counts as the route finishing, so
            // its stops are cleared.
            if (lastState == 2 && engine.state == 1) {
                toast("Route finished");
                pts.clear();
            }
            lastState = engine.state;
            lastPaused = engine.paused;
            redraw();
        } else if (engine.state == 2) {
            // route progressed; refresh the hint
            updateHint();
        }
    }

    /**
     * -1 matches no engine state, so the first update always causes a full redraw.
     */
    private int lastState = -1;
    private boolean lastPaused;

    @Override
    public void onEngineError(String message) {
        // The dialog offers developer options, where the mock location app is chosen.
        new MaterialAlertDialogBuilder(this)
                .setTitle("Can't change location yet")
                .setMessage(message)
                .setPositiveButton(R.string.open_dev_options, (d, w) -> openDevOptions())
                .setNegativeButton(R.string.later, null)
                .show();
    }

    // ---------- permissions & mock-app check ----------

    private boolean hasLocationPermission() {
        return ContextCompat.checkSelfPermission(this, Manifest.permission.ACCESS_FINE_LOCATION)
                == PackageManager.PERMISSION_GRANTED;
    }

    private void requestPermissionsIfNeeded() {
        List<String> need = new ArrayList<>();
        if (!hasLocationPermission()) {
            need.add(Manifest.permission.ACCESS_FINE_LOCATION);
            // Coarse is requested together with fine; only fine is checked by
            // hasLocationPermission.
            need.add(Manifest.permission.ACCESS_COARSE_LOCATION);
        }
        // Notification permission exists only from API 33.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU
                && ContextCompat.checkSelfPermission(this, Manifest.permission.POST_NOTIFICATIONS)
                != PackageManager.PERMISSION_GRANTED) {
            need.add(Manifest.permission.POST_NOTIFICATIONS);
        }
        if (!need.isEmpty()) {
            permLauncher.launch(need.toArray(new String[0]));
        } else {
            // With nothing to ask for, setup is checked at once; otherwise the permission callback
            // does it.
            checkSetup(false);
        }
    }

    private boolean isMockAppSelected() {
        try {
            // Reads the mock-location app op for this app's uid. Only MODE_ALLOWED counts, and any
            // exception counts as not selected.
            AppOpsManager ops = (AppOpsManager) getSystemService(Context.APP_OPS_SERVICE);
            int opMode = ops.checkOpNoThrow(AppOpsManager.OPSTR_MOCK_LOCATION, android.os.Process.myUid(), getPackageName());
            return opMode == AppOpsManager.MODE_ALLOWED;
        } catch (Exception e) {
            return false;
        }
    }

    private void checkSetup(boolean force) {
        // Returns early once the app is selected. Unforced calls show the dialog only once; forced
        // calls always show it.
        if (isMockAppSelected() || (setupShown && !force)) return;
        setupShown = true;
        new MaterialAlertDialogBuilder(this)
                .setTitle(R.string.setup_title)
                .setMessage(R.string.setup_body)
                .setPositiveButton(R.string.open_dev_options, (d, w) -> openDevOptions())
                .setNeutralButton(R.string.open_about_phone, (d, w) -> {
                    try {
                        startActivity(new Intent(Settings.ACTION_DEVICE_INFO_SETTINGS));
                    } catch (Exception e) {
                        startActivity(new Intent(Settings.ACTION_SETTINGS));
                    }
                })
                .setNegativeButton(R.string.later, null)
                .show();
    }

    private void openDevOptions() {
        // Falls back from developer options to device info, then to main settings, for devices
        // where a screen is missing.
        try {
            startActivity(new Intent(Settings.ACTION_APPLICATION_DEVELOPMENT_SETTINGS));
        } catch (Exception e) {
            try {
                startActivity(new Intent(Settings.ACTION_DEVICE_INFO_SETTINGS));
            } catch (Exception e2) {
                startActivity(new Intent(Settings.ACTION_SETTINGS));
            }
        }
    }

    @SuppressLint("MissingPermission")
    private void centerOnRealLocation() {
        // Picks the newest last known fix across enabled providers by timestamp; providers that
        // throw are skipped.
        Location best = null;
        if (hasLocationPermission()) {
            LocationManager lm = (LocationManager) getSystemService(LOCATION_SERVICE);
            for (String p : lm.getProviders(true)) {
                try {
                    Location l = lm.getLastKnownLocation(p);
                    if (l != null && (best == null || l.getTime() > best.getTime())) best = l;
                } catch (Exception ignored) {
                }
            }
        }
        if (best != null) {
            map.getController().setZoom(15.0);
            map.getController().animateTo(new GeoPoint(best.getLatitude(), best.getLongitude()));
        } else if (map.getZoomLevelDouble() < 3.5) {
            map.getController().setZoom(3.5);
            map.getController().setCenter(new GeoPoint(25.0, 30.0));
        }
    }

    // ---------- search ----------

    private void doSearch() {
        String q = etSearch.getText().toString().trim();
        hideKeyboard();
        // Hides the keyboard even for an empty query, which does nothing else.
        if (q.isEmpty()) return;

        // coordinates typed directly?
        double[] ll = GeoUtil.parseLatLng(q);
        // Input that parses as coordinates is shown directly, without a network request.
        if (ll != null) {
            showPlace(ll[0], ll[1]);
            return;
        }

        toast("Searching\u2026");
        // The request runs on a plain thread because network calls are not allowed on the main
        // thread. Results and errors are posted back with runOnUiThread.
        new Thread(() -> {
            try {
                // At most 8 results; the query is URL-encoded as UTF-8. The system property
                // anywhere.search.url points the search at another Nominatim-style server.
                String urlStr = System.getProperty("anywhere.search.url", "https://nominatim.openstreetmap.org")
                        + "/search?format=jsonv2&limit=8&q=" + URLEncoder.encode(q, "UTF-8");
                HttpURLConnection conn = (HttpURLConnection) new URL(urlStr).openConnection();
                conn.setRequestProperty("User-Agent", "PlaceShift/1.0 (Android; placeshift.example)");
                // Asks for place names in the device language.
                conn.setRequestProperty("Accept-Language", Locale.getDefault().toLanguageTag());
                conn.setConnectTimeout(10000);
                conn.setReadTimeout(15000);
                StringBuilder sb = new StringBuilder();
                try (BufferedReader br = new BufferedReader(
                        new InputStreamReader(conn.getInputStream(), StandardCharsets.UTF_8))) {
                    String line;
                    while ((line = br.readLine()) != null) sb.append(line);
                }
                // The response is a JSON array. getDouble also accepts numbers sent as strings,
                // and an entry without lat or lon throws into the catch.
                JSONArray arr = new JSONArray(sb.toString());
                List<String> labels = new ArrayList<>();
                List<double[]> coords = new ArrayList<>();
                for (int i = 0; i < arr.length(); i++) {
                    JSONObject o = arr.getJSONObject(i);
                    labels.add(o.optString("display_name"));
                    coords.add(new double[]{o.getDouble("lat"), o.getDouble("lon")});
                }
                runOnUiThread(() -> {
                    // The activity may be closing by the time the reply arrives, so no dialog is
                    // shown then.
                    if (isFinishing()) return;
                    if (labels.isEmpty()) {
                        toast("No places found");
                        return;
                    }
                    new MaterialAlertDialogBuilder(this)
                            .setTitle("Choose a place")
                            .setItems(labels.toArray(new String[0]), (d, w) ->
                                    showPlace(coords.get(w)[0], coords.get(w)[1], labels.get(w)))
                            .setNegativeButton("Cancel", null)
                            .show();
                });
            } catch (Exception e) {
                // Every failure, including malformed JSON, gets the same connection message.
                runOnUiThread(() -> toast("Search failed. Check your internet connection."));
            }
        }).start();
    }

    private void showPlace(double lat, double lng) {
        showPlace(lat, lng, null);
    }

    private void showPlace(double lat, double lng, String label) {
        // Following is turned off so engine updates do not pull the camera away from the chosen
        // place.
        follow = false;
        map.getController().setZoom(16.0);
        map.getController().animateTo(new GeoPoint(lat, lng));
        // onMapTap clears placeTitle and placeSub, so the labels are set after it.
        onMapTap(lat, lng);
        // show a readable place card for search results
        if (label != null && !label.isEmpty()) {
            String[] parts = label.split(",\\s*");
            placeTitle = parts[0];
            // Splits at commas: "A, B, C, D" gives title A and subtitle "C, D"; "A, B" gives
            // subtitle B; a single part leaves it null.
            placeSub = parts.length > 2 ? parts[parts.length - 2] + ", " + parts[parts.length - 1]
                    : (parts.length == 2 ? parts[1] : null);
            updateHint();
        }
    }

    private void hideKeyboard() {
        InputMethodManager imm = (InputMethodManager) getSystemService(INPUT_METHOD_SERVICE);
        // Clearing focus also drops the cursor from the search field.
        imm.hideSoftInputFromWindow(etSearch.getWindowToken(), 0);
        etSearch.clearFocus();
    }

    // ---------- app menu (custom popup) ----------

    private View menuRow(int icon, String text, boolean danger, Runnable action, PopupWindow[] win) {
        // win is a one-element holder filled after all rows exist. Clicks read win[0] at click
        // time and dismiss the popup before running the action.
        android.widget.LinearLayout row = new android.widget.LinearLayout(this);
        row.setOrientation(android.widget.LinearLayout.HORIZONTAL);
        row.setGravity(Gravity.CENTER_VERTICAL);
        int ph = dp(18);
        row.setPadding(ph, 0, ph, 0);
        row.setMinimumHeight(dp(52));
        TypedValue tv = new TypedValue();
        // Uses the theme's selectable background so the row shows touch feedback.
        getTheme().resolveAttribute(android.R.attr.selectableItemBackground, tv, true);
        row.setBackgroundResource(tv.resourceId);

        ImageView ic = new ImageView(this);
        ic.setImageResource(icon);
        ic.setColorFilter(danger ? 0xFFE5484D : 0xFF121A33);
        row.addView(ic, new android.widget.LinearLayout.LayoutParams(dp(24), dp(24)));

        TextView tvRow = new TextView(this);
        tvRow.setText(text);
        tvRow.setTextSize(16f);
        tvRow.setTextColor(danger ? 0xFFE5484D : 0xFF121A33);
        android.widget.LinearLayout.LayoutParams lp = new android.widget.LinearLayout.LayoutParams(
                ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        lp.setMarginStart(dp(16));
        row.addView(tvRow, lp);

        row.setOnClickListener(v -> {
            if (win[0] != null) win[0].dismiss();
            action.run();
        });
        return row;
    }

    private View menuDivider() {
        View d = new View(this);
        d.setBackgroundColor(0xFFEEF0F6);
        // A full-width, 1 dp line inset 18 dp on each side.
        android.widget.LinearLayout.LayoutParams lp = new android.widget.LinearLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT, dp(1));
        lp.setMargins(dp(18), dp(4), dp(18), dp(4));
        d.setLayoutParams(lp);
        return d;
    }

    private void showMenu(View anchor) {
        // The popup is created after the rows, so it is passed to them through this array.
        final PopupWindow[] win = new PopupWindow[1];
        android.widget.LinearLayout panel = new android.widget.LinearLayout(this);
        panel.setOrientation(android.widget.LinearLayout.VERTICAL);
        panel.setBackgroundResource(R.drawable.bg_menu);
        int vp = dp(8);
        panel.setPadding(0, vp, 0, vp);

        panel.addView(menuRow(R.drawable.ic_m_star, "Save to favorites", false, this::saveFavorite, win));
        panel.addView(menuDivider());
        // Any file type can be picked; GpxUtil.parse decides whether it holds route points.
        panel.addView(menuRow(R.drawable.ic_m_import, "Import GPX route", false, () -> gpxOpen.launch(new String[]{"*/*"}), win));
        panel.addView(menuRow(R.drawable.ic_m_export, "Export route as GPX", false, () -> {
            // Refuses an export that would have no points before the file is created.
            if (exportPoints().isEmpty()) {
                toast("Add some points or start a route first");
                return;
            }
            gpxCreate.launch("placeshift-route.gpx");
        }, win));
        panel.addView(menuDivider());
        panel.addView(menuRow(R.drawable.ic_m_help, "Setup guide", false, this::checkSetupInfo, win));
        panel.addView(menuRow(R.drawable.ic_m_info, "About PlaceShift", false, this::showAbout, win));
        panel.addView(menuDivider());
        panel.addView(menuRow(R.drawable.ic_m_pin, "Stop & restore real GPS", true, () -> {
            engine.stop();
            toast("Real GPS restored");
        }, win));

        int w = dp(270);
        // Focusable, so touching outside or pressing back dismisses it.
        win[0] = new PopupWindow(panel, w, ViewGroup.LayoutParams.WRAP_CONTENT, true);
        win[0].setBackgroundDrawable(new android.graphics.drawable.ColorDrawable(Color.TRANSPARENT));
        win[0].setElevation(dp(12));
        // An x offset of anchor width minus popup width lines up the popup's right edge with the
        // button; -6 dp pulls it up slightly over the button.
        win[0].showAsDropDown(anchor, anchor.getWidth() - w, -dp(6));
    }

    private void styleSheet(BottomSheetDialog d) {
        // The sheet view exists only once the dialog is shown, so styling is done in the show
        // listener.
        d.setOnShowListener(x -> {
            View sheet = d.findViewById(com.google.android.material.R.id.design_bottom_sheet);
            if (sheet != null) {
                sheet.setBackgroundResource(R.drawable.bg_sheet);
                BottomSheetBehavior<View> b = BottomSheetBehavior.from(sheet);
                b.setState(BottomSheetBehavior.STATE_EXPANDED);
                // Opens fully expanded and skips the collapsed state when dragged down.
                b.setSkipCollapsed(true);
            }
        });
    }

    private void showAbout() {
        BottomSheetDialog d = new BottomSheetDialog(this);
        View v = getLayoutInflater().inflate(R.layout.sheet_about, null);
        // Shown if the package lookup throws.
        String ver = "1.0.0";
        try {
            ver = getPackageManager().getPackageInfo(getPackageName(), 0).versionName;
        } catch (Exception ignored) {
        }
        ((TextView) v.findViewById(R.id.tvVersion)).setText("Version " + ver);

        android.widget.LinearLayout rows = v.findViewById(R.id.aboutRows);
        int[] ic = {R.drawable.ic_m_person, R.drawable.ic_m_block, R.drawable.ic_m_phone};
        String[] tx = {"No account required", "No ads or subscriptions", "Everything stays on your phone"};
        // ic and tx are parallel arrays of three.
        for (int i = 0; i < 3; i++) {
            android.widget.LinearLayout r = new android.widget.LinearLayout(this);
            r.setGravity(Gravity.CENTER_VERTICAL);
            r.setMinimumHeight(dp(44));
            ImageView iv = new ImageView(this);
            iv.setImageResource(ic[i]);
            iv.setColorFilter(0xFF121A33);
            r.addView(iv, new android.widget.LinearLayout.LayoutParams(dp(24), dp(24)));
            TextView tv = new TextView(this);
            tv.setText(tx[i]);
            tv.setTextSize(16f);
            tv.setTextColor(0xFF121A33);
            android.widget.LinearLayout.LayoutParams lp = new android.widget.LinearLayout.LayoutParams(
                    ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
            lp.setMarginStart(dp(18));
            r.addView(tv, lp);
            rows.addView(r);
        }
        v.findViewById(R.id.btnDone).setOnClickListener(x -> d.dismiss());
        d.setContentView(v);
        styleSheet(d);
        d.show();
    }

    private void checkSetupInfo() {
        // The setup dialog is forced only when the app is not selected.
        if (isMockAppSelected()) {
            new MaterialAlertDialogBuilder(this)
                    .setTitle("You're all set")
                    .setMessage("PlaceShift is selected as the mock location app. Pick a mode, choose a place and press Move or Start.")
                    .setPositiveButton("OK", null)
                    .show();
        } else {
            checkSetup(true);
        }
    }

    // ---------- export ----------

    /**
     * Points to use for an export: the chosen stops, or the current spoofed position followed by any chosen stop.
     */
    private List<double[]> exportPoints() {
        // Two or more tapped points export as they are. Otherwise routeFor is used: one tapped
        // point plus a spoofed position exports [position, point], and one point with no position
        // exports just that point.
        if (pts.size() >= 2) return new ArrayList<>(pts);
        return routeFor();
    }

    // ---------- favorites ----------

    private void saveFavorite() {
        List<double[]> all = new ArrayList<>();
        // Tapped points are preferred over the current position.
        if (!pts.isEmpty()) all.addAll(pts);
        else if (engine.hasPosition) all.add(new double[]{engine.lat, engine.lng});
        if (all.isEmpty()) {
            toast("Select a place or route first");
            return;
        }

        EditText et = new EditText(this);
        et.setInputType(android.text.InputType.TYPE_CLASS_TEXT | android.text.InputType.TYPE_TEXT_FLAG_CAP_WORDS);
        et.setHint(all.size() > 1 ? "Route name" : "Place name");
        // A single place is pre-filled with its search or saved label.
        if (all.size() == 1 && placeTitle != null) et.setText(placeTitle);
        android.widget.FrameLayout pad = new android.widget.FrameLayout(this);
        // 20 dp, truncated to whole pixels.
        int p = (int) (20 * getResources().getDisplayMetrics().density);
        pad.setPadding(p, p / 2, p, 0);
        pad.addView(et);

        new MaterialAlertDialogBuilder(this)
                .setTitle(all.size() > 1 ? "Save route" : "Save place")
                .setView(pad)
                .setPositiveButton("Save", (d, w) -> {
                    String name = et.getText().toString().trim();
                    if (name.isEmpty()) {
                        // A blank name falls back to a point count for routes or the coordinates
                        // for a single place.
                        name = all.size() > 1 ? "Route (" + all.size() + " points)"
                                : GeoUtil.fmtLatLng(all.get(0)[0], all.get(0)[1]);
                    }
                    Store.add(this, "favorites", Store.make(name, all));
                    toast("Saved to favorites");
                })
                .setNegativeButton("Cancel", null)
                .show();
    }

    private void showSaved(String initialTab) {
        BottomSheetDialog d = new BottomSheetDialog(this);
        View v = getLayoutInflater().inflate(R.layout.sheet_saved, null);
        TextView tabFav = v.findViewById(R.id.tabFav), tabRecent = v.findViewById(R.id.tabRecent);
        TextView btnAction = v.findViewById(R.id.btnSheetAction);
        // Current tab held in an array so the lambdas below can change it.
        final String[] tab = {initialTab};
        android.widget.LinearLayout listBox = v.findViewById(R.id.listBox);

        // Lets the Delete handler, created inside render, call render again; a lambda cannot refer
        // to the variable it is being assigned to.
        Runnable[] renderHolder = new Runnable[1];
        Runnable render = () -> {
            boolean favs = "favorites".equals(tab[0]);
            tabFav.setSelected(favs);
            tabRecent.setSelected(!favs);
            listBox.removeAllViews();
            List<Store.Item> items = Store.load(this, tab[0]);
            // An empty list still shows the action button below for favorites.
            if (items.isEmpty()) {
                TextView empty = new TextView(this);
                empty.setText(favs ? "No favorites yet. Save a place to see it here." : "No recent places yet.");
                empty.setTextColor(0xFF5B6480);
                empty.setTextSize(15f);
                empty.setPadding(0, dp(28), 0, dp(28));
                listBox.addView(empty);
            }
            for (int i = 0; i < items.size(); i++) {
                Store.Item it = items.get(i);
                View row = getLayoutInflater().inflate(R.layout.item_saved, listBox, false);
                ((TextView) row.findViewById(R.id.itemName)).setText(it.name);
                ((TextView) row.findViewById(R.id.itemSub)).setText(
                        it.isRoute() ? it.pts.size() + " points \u00b7 route"
                                : GeoUtil.fmtLatLng(it.pts.get(0)[0], it.pts.get(0)[1]));
                // The sheet is dismissed before the item is applied to the map.
                row.setOnClickListener(x -> {
                    d.dismiss();
                    openSaved(it);
                });
                // Deletes by position in the list loaded for this render. The list is rendered
                // again after each delete, so positions stay in step with the store.
                final int idx = i;
                row.findViewById(R.id.itemMore).setOnClickListener(anchorRow -> {
                    PopupMenu pm = new PopupMenu(this, anchorRow);
                    pm.getMenu().add("Delete");
                    pm.setOnMenuItemClickListener(mi -> {
                        Store.remove(this, tab[0], idx);
                        renderHolder[0].run();
                        return true;
                    });
                    pm.show();
                });
                listBox.addView(row);
            }
            if (favs) {
                btnAction.setText("+  Save current location");
                btnAction.setVisibility(View.VISIBLE);
            } else {
                btnAction.setText("Clear history");
                // Clear history is hidden when there is nothing to clear.
                btnAction.setVisibility(items.isEmpty() ? View.GONE : View.VISIBLE);
            }
        };
        renderHolder[0] = render;

        tabFav.setOnClickListener(x -> {
            tab[0] = "favorites";
            render.run();
        });
        tabRecent.setOnClickListener(x -> {
            tab[0] = "history";
            render.run();
        });
        btnAction.setOnClickListener(x -> {
            if ("favorites".equals(tab[0])) {
                // Dismissed first so the name dialog of saveFavorite opens on the map.
                d.dismiss();
                saveFavorite();
            } else {
                // History is cleared by saving an empty list.
                Store.save(this, "history", new ArrayList<>());
                render.run();
            }
        });
        v.findViewById(R.id.btnSheetClose).setOnClickListener(x -> d.dismiss());

        render.run();
        d.setContentView(v);
        styleSheet(d);
        d.show();
    }

    private void openSaved(Store.Item it) {
        // The mode is selected before pts is filled, since a mode change clears it. Routes load as
        // multi-stop; a single point goes through showPlace so its saved name becomes the card
        // title.
        if (it.isRoute()) {
            selectMode(M_MULTI);
            pts.clear();
            pts.addAll(it.pts);
            redraw();
            zoomToPoints(it.pts);
        } else {
            selectMode(M_TELEPORT);
            double[] p = it.pts.get(0);
            showPlace(p[0], p[1], it.name);
        }
    }

    private void zoomToPoints(List<double[]> all) {
        // Nothing happens for an empty list; a single point is animated to zoom 16 instead of
        // fitted.
        if (all.isEmpty()) return;
        if (all.size() == 1) {
            map.getController().animateTo(new GeoPoint(all.get(0)[0], all.get(0)[1]), 16.0, 500L);
            return;
        }
        List<GeoPoint> gp = new ArrayList<>();
        for (double[] x : all) gp.add(new GeoPoint(x[0], x[1]));
        BoundingBox box = BoundingBox.fromGeoPointsSafe(gp);
        // Following is turned off so position updates do not undo the fitted view.
        follow = false;
        // Posted so the map has its size before fitting. Scaling the box by 1.4 leaves a margin
        // around the outer points.
        map.post(() -> map.zoomToBoundingBox(box.increaseByScale(1.4f), true));
    }

    // ---------- marker drawables ----------

    private Drawable makePin(String label, int color) {
        float d = getResources().getDisplayMetrics().density;
        int w = (int) (32 * d), h = (int) (42 * d);
        Bitmap b = Bitmap.createBitmap(w, h, Bitmap.Config.ARGB_8888);
        Canvas c = new Canvas(b);
        Paint p = new Paint(Paint.ANTI_ALIAS_FLAG);
        // The head circle is centred at cr + 2d; at density 2 the bitmap is 64 by 84 px, cr = 32 -
        // 4 = 28, the centre is at y 32 and the tip at 81.
        float cx = w / 2f, cr = w / 2f - 2 * d, tipY = h - 1.5f * d;
        // teardrop path
        Path path = new Path();
        path.addCircle(cx, cr + 2 * d, cr, Path.Direction.CW);
        // Two side points 0.62 radius out and 0.72 radius below the centre join the tip, forming
        // the point of the teardrop.
        path.moveTo(cx - cr * 0.62f, cr + 2 * d + cr * 0.72f);
        path.lineTo(cx, tipY);
        path.lineTo(cx + cr * 0.62f, cr + 2 * d + cr * 0.72f);
        path.close();
        // shadow
        p.setColor(0x33000000);
        // The shadow is the same path shifted down 1.2 dp; save and restore undo the shift before
        // the fill.
        c.save();
        c.translate(0, 1.2f * d);
        c.drawPath(path, p);
        c.restore();
        // fill
        p.setColor(color);
        c.drawPath(path, p);
        // white ring
        p.setStyle(Paint.Style.STROKE);
        p.setStrokeWidth(2 * d);
        p.setColor(Color.WHITE);
        // The ring radius is 1 dp smaller so the 2 dp stroke stays inside the fill.
        c.drawCircle(cx, cr + 2 * d, cr - 1 * d, p);
        // Back to fill style, still white, for the centre dot or the label.
        p.setStyle(Paint.Style.FILL);
        if (label.isEmpty()) {
            c.drawCircle(cx, cr + 2 * d, cr * 0.32f, p);
        } else {
            // Labels longer than two characters use smaller text so they fit the head.
            p.setTextSize((label.length() > 2 ? 10 : 13) * d);
            p.setTypeface(Typeface.DEFAULT_BOLD);
            p.setTextAlign(Paint.Align.CENTER);
            // ascent is negative, so subtracting half of descent + ascent moves the baseline down
            // and centres the text on the circle.
            float ty = (cr + 2 * d) - (p.descent() + p.ascent()) / 2f;
            c.drawText(label, cx, ty, p);
        }
        return new BitmapDrawable(getResources(), b);
    }

    private Drawable makeDot() {
        float d = getResources().getDisplayMetrics().density;
        int s = (int) (34 * d);
        Bitmap b = Bitmap.createBitmap(s, s, Bitmap.Config.ARGB_8888);
        Canvas c = new Canvas(b);
        Paint p = new Paint(Paint.ANTI_ALIAS_FLAG);
        // Three concentric circles: a translucent halo, a white ring of radius 9 dp, and a
        // brand-colour core of 6.5 dp.
        p.setColor(0x333355FF);
        c.drawCircle(s / 2f, s / 2f, s / 2f, p);
        p.setColor(Color.WHITE);
        c.drawCircle(s / 2f, s / 2f, 9 * d, p);
        p.setColor(getColor(R.color.brand_primary));
        c.drawCircle(s / 2f, s / 2f, 6.5f * d, p);
        return new BitmapDrawable(getResources(), b);
    }

    private void toast(String s) {
        Toast.makeText(this, s, Toast.LENGTH_SHORT).show();
    }

    // ---------- lifecycle ----------

    @Override
    protected void onResume() {
        super.onResume();
        map.onResume();
        // Updates are received only while the screen is resumed.
        engine.addListener(this);
        // Resetting lastState makes the update below do a full redraw, picking up engine changes
        // made while paused.
        lastState = -1;
        onEngineUpdate();
    }

    @Override
    protected void onPause() {
        // The listener is removed first, so no engine update reaches the UI after the map is
        // paused.
        engine.removeListener(this);
        map.onPause();
        super.onPause();
    }
}
