/*
 * Reads and writes GPX files: parse collects the points of every trkpt, rtept or wpt in document
 * order, write produces a GPX 1.1 document with one named route.
 */
package com.melvotia.anywhere;

import android.util.Xml;

import org.xmlpull.v1.XmlPullParser;

import java.io.InputStream;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

public final class GpxUtil {

    private GpxUtil() {
    }

    public static List<double[]> parse(InputStream in) throws Exception {
        XmlPullParser xp = Xml.newPullParser();
        xp.setInput(in, null);
        List<double[]> pts = new ArrayList<>();
        for (int ev = xp.getEventType(); ev != XmlPullParser.END_DOCUMENT; ev = xp.next()) {
            if (ev != XmlPullParser.START_TAG) continue;
            String tag = xp.getName();
            if ("trkpt".equals(tag) || "rtept".equals(tag) || "wpt".equals(tag)) {
                String lat = xp.getAttributeValue(null, "lat"), lon = xp.getAttributeValue(null, "lon");
                if (lat != null && lon != null) {
                    pts.add(new double[]{Double.parseDouble(lat.trim()), Double.parseDouble(lon.trim())});
                }
            }
        }
        return pts;
    }

    public static String write(String name, List<double[]> pts) {
        StringBuilder sb = new StringBuilder();
        sb.append("<?xml version=\"1.0\" encoding=\"UTF-8\"?>\n")
                .append("<gpx version=\"1.1\" creator=\"com.melvotia.anywhere\" xmlns=\"http://www.topografix.com/GPX/1/1\">\n")
                .append("  <rte>\n    <name>").append(escape(name)).append("</name>\n");
        for (double[] p : pts) {
            sb.append(String.format(Locale.US, "    <rtept lat=\"%.7f\" lon=\"%.7f\"/>\n", p[0], p[1]));
        }
        return sb.append("  </rte>\n</gpx>\n").toString();
    }

    private static String escape(String s) {
        return s.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;").replace("\"", "&quot;");
    }
}
