/*
 * Copies a list of ToneSettings element by element through copy(), so the new list shares no items
 * with the source.
 */
package com.beldero.hear.lib.util;

import com.beldero.hear.lib.hearingtest.ToneSettings;

import java.util.ArrayList;

public final class BandListUtil {

    public static ArrayList<ToneSettings> copyBands(ArrayList<ToneSettings> src) {
        if (src == null) return null;

        ArrayList<ToneSettings> dst = new ArrayList<>();
        for (ToneSettings item : src) {
            // Null entries stay null in their place, which keeps indices aligned with the source
            // list.
            dst.add(item == null ? null : item.copy());
        }

        return dst;
    }
}
