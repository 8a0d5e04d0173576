/*
 * Robolectric tests of saved places driven through the screen: saving favorites with the quick
 * button and its naming dialog, reopening and deleting them from the favorites sheet, clearing
 * recent places, the history size bound, and GPX import and export through the document picker.
 * Each test reads results back both from views and from Store, so what the screen shows and what
 * is stored are checked together.
 */
package com.melvotia.anywhere;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;
import java.util.List;

import org.junit.Test;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowPopupMenu;
import org.robolectric.shadows.ShadowToast;

public class SavedJobsTest extends AppTest {

    /**
     * Saves the current selection as a favorite. It types into the first child of the first view
     * in the dialog's custom panel, so this helper breaks if that dialog layout changes.
     */
    private void save(String name) {
        click(R.id.btnQuickFav);
        AlertDialog d = latestDialog();
        ViewGroup custom = d.findViewById(androidx.appcompat.R.id.custom);
        ((EditText) ((ViewGroup) custom.getChildAt(0)).getChildAt(0)).setText(name);
        d.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        idle();
    }

    /**
     * Clicks a floating button and returns the list container in the sheet dialog it opened. Each
     * row is a child of that container.
     */
    private LinearLayout openSheet(int fab) {
        click(fab);
        return ShadowDialog.getLatestDialog().findViewById(R.id.listBox);
    }

    /**
     * Reads the text of the view with the given id inside one row.
     */
    private static String rowText(LinearLayout list, int row, int id) {
        return ((TextView) list.getChildAt(row).findViewById(id)).getText().toString();
    }

    @Test
    public void favoritesSaveOpenAndDelete() {
        start();
        tap(48.8584, 2.2945);
        // An empty name still saves. The row later shows the coordinates to six decimals instead
        // of a name.
        save("");
        assertEquals("Saved to favorites", ShadowToast.getTextOfLatestToast());
        // On the multi-stop tab, two taps build a two-point route, which is saved as Loop.
        click(R.id.tabMulti);
        tap(1, 1);
        tap(1, 1.01);
        save("Loop");

        click(R.id.tabTeleport);
        LinearLayout list = openSheet(R.id.fabFav);
        // The newest entry is first, and a route row's subtitle gives its point count.
        assertEquals("Loop", rowText(list, 0, R.id.itemName));
        assertEquals("2 points \u00b7 route", rowText(list, 0, R.id.itemSub));
        assertEquals("48.858400, 2.294500", rowText(list, 1, R.id.itemName));
        // Opening a route favorite switches to the multi-stop tab and restores both stops.
        list.getChildAt(0).performClick();
        idle();
        assertTrue(act.findViewById(R.id.tabMulti).isSelected());
        assertTrue(text(R.id.tvSub).startsWith("2 stops"));

        list = openSheet(R.id.fabFav);
        // The first item of the row's overflow menu deletes the entry. It removes the row from the
        // open sheet and from storage, leaving only Loop.
        list.getChildAt(1).findViewById(R.id.itemMore).performClick();
        ShadowPopupMenu menu = shadowOf(ShadowPopupMenu.getLatestPopupMenu());
        menu.getOnMenuItemClickListener().onMenuItemClick(ShadowPopupMenu.getLatestPopupMenu().getMenu().getItem(0));
        assertEquals(1, list.getChildCount());
        assertEquals(1, Store.load(app, "favorites").size());
        assertEquals("Loop", Store.load(app, "favorites").get(0).name);
    }

    @Test
    public void recentListsTeleportsAndClears() {
        startReady();
        // Teleporting to 5, 6 with the primary button records a history entry. The sheet's action
        // button then clears it, leaving an empty-state row and empty storage.
        tap(5, 6);
        click(R.id.btnPrimary);
        LinearLayout list = openSheet(R.id.fabHistory);
        assertEquals("5.000000, 6.000000", rowText(list, 0, R.id.itemName));
        ShadowDialog.getLatestDialog().findViewById(R.id.btnSheetAction).performClick();
        assertEquals("No recent places yet.", ((TextView) list.getChildAt(0)).getText().toString());
        assertTrue(Store.load(app, "history").isEmpty());
    }

    @Test
    public void historyKeepsNewestFirstWithinItsBound() {
        // Adds HISTORY_MAX + 1 entries, h0 through hHISTORY_MAX. The oldest, h0, is dropped and
        // the newest comes first. For example, with a bound of 20, h20 sits at index 0 and h1 at
        // index 19.
        for (int i = 0; i <= Store.HISTORY_MAX; i++) {
            Store.add(app, "history", Store.make("h" + i, java.util.Collections.singletonList(new double[]{i, i})));
        }
        List<Store.Item> h = Store.load(app, "history");
        assertEquals(Store.HISTORY_MAX, h.size());
        assertEquals("h" + Store.HISTORY_MAX, h.get(0).name);
        assertEquals("h1", h.get(Store.HISTORY_MAX - 1).name);
    }

    /** Answers the document picker with a document whose content is the given stream. */
    private void pick(InputStream in, OutputStream out) {
        // One URI is registered for both reading and writing, so this helper serves both import
        // and export. The result goes to the last activity started for a result, so the menu
        // action must already have launched the picker.
        Uri doc = Uri.parse("content://docs/route.gpx");
        shadowOf(act.getContentResolver()).registerInputStream(doc, in);
        shadowOf(act.getContentResolver()).registerOutputStream(doc, out);
        ShadowActivity.IntentForResult req = shadowOf(act).getNextStartedActivityForResult();
        shadowOf(act).receiveResult(req.intent, Activity.RESULT_OK, new Intent().setData(doc));
        idle();
    }

    private static InputStream gpx(String body) {
        return new ByteArrayInputStream(("<gpx>" + body + "</gpx>").getBytes(StandardCharsets.UTF_8));
    }

    @Test
    public void gpxImportBecomesRouteAndExportParsesBack() throws Exception {
        start();
        menu("Import GPX route");
        // Track points and named waypoints both count, giving three points in file order. The
        // import switches to the multi-stop tab.
        pick(gpx("<trk><trkseg><trkpt lat=\"1.5\" lon=\"2\"/><trkpt lat=\"1.6\" lon=\"2.1\"/></trkseg></trk>"
                + "<wpt lat=\"1.7\" lon=\"2.2\"><name>end</name></wpt>"), null);
        assertEquals("Imported 3 points", ShadowToast.getTextOfLatestToast());
        assertTrue(act.findViewById(R.id.tabMulti).isSelected());
        assertTrue(text(R.id.tvSub).startsWith("3 stops"));

        // The export writes into this stream. GpxUtil.parse reads it back as the same three
        // points, with the waypoint last.
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        menu("Export route as GPX");
        pick(null, out);
        assertEquals("GPX exported", ShadowToast.getTextOfLatestToast());
        List<double[]> back = GpxUtil.parse(new ByteArrayInputStream(out.toByteArray()));
        assertEquals(3, back.size());
        assertEquals(1.7, back.get(2)[0], 1e-9);
        assertEquals(2.2, back.get(2)[1], 1e-9);

        menu("Import GPX route");
        // A file holding a single waypoint gets the no-route-points toast instead of being
        // imported.
        pick(gpx("<wpt lat=\"1\" lon=\"2\"/>"), null);
        assertEquals("No route points found in this GPX file", ShadowToast.getTextOfLatestToast());
    }
}
