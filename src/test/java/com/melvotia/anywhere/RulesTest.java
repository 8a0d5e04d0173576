/*
 * Unit checks of the static helpers the jobs use: coordinate parsing, distance in metres, the
 * metre, kilometre, second, minute and hour labels, point interpolation along a multi-stop path,
 * and the cooldown that scales with distance. Each test calls GeoUtil or Engine directly with no
 * Android setup.
 */
package com.melvotia.anywhere;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.util.Arrays;
import java.util.List;

import org.junit.Test;

/** The rules the jobs rest on: coordinate text, distances and labels, route interpolation, cooldown. */
public class RulesTest {

    @Test
    public void parseLatLngTakesPairsInRangeOnly() {
        // Either a comma or plain whitespace separates the pair, and surrounding spaces and a
        // leading minus are accepted. Latitude comes back at index 0 and longitude at index 1.
        assertEquals(48.8584, GeoUtil.parseLatLng("48.8584, 2.2945")[0], 0);
        assertEquals(2.2945, GeoUtil.parseLatLng(" 48.8584 2.2945 ")[1], 0);
        assertEquals(-33.9, GeoUtil.parseLatLng("-33.9,151.2")[0], 0);
        // Latitude 91, longitude -181, a single number and non-numeric text all give null instead
        // of throwing.
        assertNull(GeoUtil.parseLatLng("91, 0"));
        assertNull(GeoUtil.parseLatLng("0, -181"));
        assertNull(GeoUtil.parseLatLng("48.8584"));
        assertNull(GeoUtil.parseLatLng("Paris 75"));
    }

    @Test
    public void distanceAndLabelsAroundUnitChanges() {
        // Paris to London, about 344 km
        assertEquals(343.9, GeoUtil.distance(48.8566, 2.3522, 51.5074, -0.1278) / 1000, 0.5);
        // 999.4 m still shows in whole metres, while exactly 1000 m switches to kilometres with
        // one decimal, so the unit changes at 1000 m.
        assertEquals("999 m", GeoUtil.fmtDist(999.4));
        assertEquals("1.0 km", GeoUtil.fmtDist(1000));
        assertEquals("12.4 km", GeoUtil.fmtDist(12400));
        // Labels switch from seconds to minutes at 60 s and to hours at 3600 s. 3900 s is 1 h and
        // 5 min, with the minutes padded to two digits.
        assertEquals("59 s", GeoUtil.fmtTime(59));
        assertEquals("1 min", GeoUtil.fmtTime(60));
        assertEquals("59 min", GeoUtil.fmtTime(59 * 60));
        assertEquals("1 h 05 min", GeoUtil.fmtTime(3900));
    }

    @Test
    public void routePointsInterpolateAcrossStops() {
        // The first leg runs 0.001 degrees east along the equator and the second 0.001 degrees
        // north, so both legs are close to seg in length.
        List<double[]> path = Arrays.asList(new double[]{0, 0}, new double[]{0, 0.001}, new double[]{0.001, 0.001});
        double seg = GeoUtil.distance(0, 0, 0, 0.001);
        assertEquals(2 * seg, GeoUtil.pathLength(path), 0.01);
        // Half of seg lands midway along the first leg. 1.5 seg lands midway along the second leg,
        // at latitude 0.0005 and longitude 0.001.
        double[] p = Engine.pointAt(path, seg / 2);
        assertEquals(0.0005, p[1], 1e-9);
        p = Engine.pointAt(path, seg * 1.5);
        assertEquals(0.0005, p[0], 1e-6);
        assertEquals(0.001, p[1], 1e-9);
        // A distance past the end of the path clamps to the last point.
        assertEquals(0.001, Engine.pointAt(path, 10 * seg)[0], 0);
    }

    @Test
    public void cooldownGrowsWithDistanceUpToItsCap() {
        // Zero distance needs no wait. The cooldown rises from 1 km to 50 km, and 2e7 m, about
        // half the Earth's circumference, hits COOLDOWN_MAX_MS.
        assertEquals(0, Engine.cooldownMs(0));
        assertTrue(Engine.cooldownMs(1000) < Engine.cooldownMs(50000));
        assertEquals(Engine.COOLDOWN_MAX_MS, Engine.cooldownMs(2e7));
    }
}
