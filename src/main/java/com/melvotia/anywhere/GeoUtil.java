/*
 * Coordinate and distance helpers shared by the screen and the engine: formatting and parsing
 * "lat, lng" text, great-circle distances in metres, and short distance and time labels.
 */
package com.melvotia.anywhere;

import java.util.List;
import java.util.Locale;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public final class GeoUtil {

    private static final double EARTH_RADIUS_M = 6371000.0;
    /**
     * Two decimal numbers separated by a comma, spaces or both, such as "48.8584, 2.2945".
     */
    private static final Pattern LAT_LNG =
            Pattern.compile("\\s*([-+]?\\d+(?:\\.\\d+)?)\\s*(?:,|\\s)\\s*([-+]?\\d+(?:\\.\\d+)?)\\s*");

    private GeoUtil() {
    }

    public static String fmtLatLng(double lat, double lng) {
        return String.format(Locale.US, "%.6f, %.6f", lat, lng);
    }

    /**
     * Returns {lat, lng} when the text is a coordinate pair within valid ranges, else null.
     */
    public static double[] parseLatLng(String text) {
        Matcher m = LAT_LNG.matcher(text);
        if (!m.matches()) return null;
        double lat = Double.parseDouble(m.group(1)), lng = Double.parseDouble(m.group(2));
        if (Math.abs(lat) > 90 || Math.abs(lng) > 180) return null;
        return new double[]{lat, lng};
    }

    /**
     * Haversine distance in metres.
     */
    public static double distance(double lat1, double lng1, double lat2, double lng2) {
        double dLat = Math.toRadians(lat2 - lat1), dLng = Math.toRadians(lng2 - lng1);
        double a = Math.sin(dLat / 2) * Math.sin(dLat / 2)
                + Math.cos(Math.toRadians(lat1)) * Math.cos(Math.toRadians(lat2))
                * Math.sin(dLng / 2) * Math.sin(dLng / 2);
        return 2 * EARTH_RADIUS_M * Math.asin(Math.min(1, Math.sqrt(a)));
    }

    /**
     * Sum of the distances between consecutive points, in metres.
     */
    public static double pathLength(List<double[]> pts) {
        double sum = 0;
        for (int i = 1; i < pts.size(); i++) {
            double[] a = pts.get(i - 1), b = pts.get(i);
            sum += distance(a[0], a[1], b[0], b[1]);
        }
        return sum;
    }

    /**
     * "850 m" below a kilometre, "12.4 km" from there on.
     */
    public static String fmtDist(double metres) {
        long m = Math.round(metres);
        if (m < 1000) return m + " m";
        return String.format(Locale.US, "%.1f km", metres / 1000.0);
    }

    /**
     * "45 s" below a minute, "12 min" below an hour, "1 h 05 min" from there on.
     */
    public static String fmtTime(double seconds) {
        long s = Math.round(seconds);
        if (s < 60) return s + " s";
        long min = Math.round(s / 60.0);
        if (min < 60) return min + " min";
        return String.format(Locale.US, "%d h %02d min", min / 60, min % 60);
    }
}
