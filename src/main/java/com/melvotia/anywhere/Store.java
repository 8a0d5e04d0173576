/*
 * Saved places and routes. Each named list ("favorites", "history") is one JSON array in the
 * app's SharedPreferences, newest item first; every item has a name and its points.
 */
package com.melvotia.anywhere;

import android.content.Context;
import android.content.SharedPreferences;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.util.ArrayList;
import java.util.List;

public final class Store {

    /**
     * History keeps at most this many entries; favorites are not limited.
     */
    static final int HISTORY_MAX = 50;

    private Store() {
    }

    public static final class Item {
        public final String name;
        /**
         * Points as {latitude, longitude}.
         */
        public final List<double[]> pts;

        Item(String name, List<double[]> pts) {
            this.name = name;
            this.pts = pts;
        }

        public boolean isRoute() {
            return pts.size() > 1;
        }
    }

    /**
     * An item holding its own copy of the points, so later changes to the caller's list don't
     * reach it.
     */
    public static Item make(String name, List<double[]> pts) {
        List<double[]> copy = new ArrayList<>();
        for (double[] p : pts) copy.add(new double[]{p[0], p[1]});
        return new Item(name, copy);
    }

    private static SharedPreferences prefs(Context ctx) {
        return ctx.getSharedPreferences("store", Context.MODE_PRIVATE);
    }

    public static List<Item> load(Context ctx, String list) {
        List<Item> items = new ArrayList<>();
        try {
            JSONArray arr = new JSONArray(prefs(ctx).getString(list, "[]"));
            for (int i = 0; i < arr.length(); i++) {
                JSONObject o = arr.getJSONObject(i);
                JSONArray ps = o.getJSONArray("pts");
                List<double[]> pts = new ArrayList<>();
                for (int j = 0; j < ps.length(); j++) {
                    JSONArray p = ps.getJSONArray(j);
                    pts.add(new double[]{p.getDouble(0), p.getDouble(1)});
                }
                items.add(new Item(o.getString("name"), pts));
            }
        } catch (JSONException e) {
            // An unreadable list is treated as empty.
        }
        return items;
    }

    public static void save(Context ctx, String list, List<Item> items) {
        JSONArray arr = new JSONArray();
        try {
            for (Item it : items) {
                JSONArray ps = new JSONArray();
                for (double[] p : it.pts) ps.put(new JSONArray().put(p[0]).put(p[1]));
                arr.put(new JSONObject().put("name", it.name).put("pts", ps));
            }
        } catch (JSONException e) {
            throw new IllegalArgumentException(e);
        }
        prefs(ctx).edit().putString(list, arr.toString()).apply();
    }

    /**
     * Puts the item first; history drops its oldest entries beyond HISTORY_MAX.
     */
    public static void add(Context ctx, String list, Item item) {
        List<Item> items = load(ctx, list);
        items.add(0, item);
        if ("history".equals(list)) {
            while (items.size() > HISTORY_MAX) items.remove(items.size() - 1);
        }
        save(ctx, list, items);
    }

    public static void remove(Context ctx, String list, int index) {
        List<Item> items = load(ctx, list);
        if (index >= 0 && index < items.size()) {
            items.remove(index);
            save(ctx, list, items);
        }
    }
}
