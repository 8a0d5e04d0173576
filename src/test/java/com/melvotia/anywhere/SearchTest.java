/*
 * End-to-end tests of the search box. A place name is sent to the search server whose base address
 * comes from the anywhere.search.url system property, and the answer arrives in the background.
 * Typed coordinates drop a pin without any request. One test runs a local HTTP server in a
 * separate process, and the other points the property at a closed port so the request fails.
 * stopStub kills the process and clears the property after each test so neither leaks into the
 * next.
 */
package com.melvotia.anywhere;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;

import android.widget.EditText;

import androidx.appcompat.app.AlertDialog;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.net.ServerSocket;

import org.junit.After;
import org.junit.Test;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

public class SearchTest extends AppTest {

    /**
     * The child JVM running the local place server, or null when a test starts none.
     */
    private Process stub;

    @After
    public void stopStub() {
        if (stub != null) stub.destroy();
        System.clearProperty("anywhere.search.url");
    }

    private void search(String q) {
        ((EditText) act.findViewById(R.id.etSearch)).setText(q);
        click(R.id.btnSearch);
    }

    /** Runs the main looper until the background search has posted its answer. */
    private static void awaitUi(java.util.function.BooleanSupplier done) throws InterruptedException {
        // Polls up to 200 times, 50 ms apart (about 10 s), draining the main looper each time. It
        // returns quietly on timeout, so the assertions that follow report any failure.
        for (int i = 0; i < 200 && !done.getAsBoolean(); i++) {
            Thread.sleep(50);
            idle();
        }
    }

    @Test
    public void placeNameOffersStandInResultsAndDropsChosenPin() throws Exception {
        // Port 0 lets the server choose a free port, and its first output line is the base URL.
        // The property is set before start so the app reads it.
        stub = new ProcessBuilder("java", "stubs/NominatimStub.java", "0").redirectErrorStream(true).start();
        String base = new BufferedReader(new InputStreamReader(stub.getInputStream())).readLine();
        System.setProperty("anywhere.search.url", base);
        start();
        search("eiffel paris");
        awaitUi(() -> ShadowDialog.getLatestDialog() instanceof AlertDialog
                && "Choose a place".equals(dialogTitle((AlertDialog) ShadowDialog.getLatestDialog())));
        AlertDialog choose = latestDialog();
        assertEquals("Choose a place", dialogTitle(choose));
        // Only one place matches both words. Choosing it fills the title and subtitle from that
        // result and shows the coordinates to six decimals.
        assertEquals(1, choose.getListView().getCount());
        choose.getListView().performItemClick(null, 0, 0);
        idle();
        assertEquals("Eiffel Tower", text(R.id.tvTitle));
        assertEquals("Île-de-France, France", text(R.id.tvSub));
        assertEquals("48.858400, 2.294500", text(R.id.tvCoords));
    }

    @Test
    public void coordinatesNeedNoServerAndFailureIsToasted() throws Exception {
        int closed;
        // Binding port 0 and closing the socket at once gives a port nothing listens on, so any
        // request to it fails.
        try (ServerSocket s = new ServerSocket(0)) {
            closed = s.getLocalPort();
        }
        System.setProperty("anywhere.search.url", "http://127.0.0.1:" + closed);
        start();
        // Blank input shows no toast at all. Coordinate input drops a pin without a network call,
        // so no searching toast appears.
        search("  ");
        assertEquals(null, ShadowToast.getTextOfLatestToast());
        search("48.8584, 2.2945");
        assertEquals("Dropped pin", text(R.id.tvTitle));
        assertEquals("48.858400, 2.294500", text(R.id.tvCoords));
        assertNotEquals("Searching\u2026", ShadowToast.getTextOfLatestToast());

        search("eiffel");
        // Waits until the searching toast is replaced, then expects the connection-failure
        // message.
        awaitUi(() -> !"Searching\u2026".equals(ShadowToast.getTextOfLatestToast()));
        assertEquals("Search failed. Check your internet connection.", ShadowToast.getTextOfLatestToast());
    }
}
