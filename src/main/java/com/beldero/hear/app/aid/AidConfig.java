/*
 * Supplies fixed product settings as static lookups: frequency grids by number, a preset switch, a
 * support address, a device profile id, the face endpoint added to a request Bundle, and per-mode
 * defaults. Every method reads constants only, so calls need no order and share no mutable state.
 */
package com.beldero.hear.app.aid;

import android.os.Bundle;

/**
 * Product settings: frequency grids, home test entries, service endpoints and mode defaults.
 */
public final class AidConfig {
    // 0 keeps every home test entry; 2 or 3 selects the reduced sets HomeFragment hides.
    private static final int preset = 0;

    // Per mode index: mfa, low cut (1 = on) and nrVadLevel (0..7).
    private static final int[][] modeDefaults = { { 0, 0, 2 }, { 1, 1, 5 }, { 1, 1, 7 }, { 0, 0, 0 } };

    /**
     * Grid 3: coarse EQ bands; 4: test frequencies; 5: music EQ (cmd 2); 6: phone EQ (cmd 3, at
     * most 3900 Hz). Any other grid gives null.
     */
    public static int[] getFrequencies(int grid) {
        // A new array is built on every call, so a caller may change its copy without affecting
        // later calls.
        switch (grid) {
            case 3: return new int[] { 250, 500, 1000, 2000, 4000 };
            case 4: return new int[] { 250, 500, 1000, 2000, 4000, 8000, 12000 };
            case 5: return new int[] { 500, 1000, 2000, 4000, 8000 };
            case 6: return new int[] { 300, 600, 1000, 2000, 3400 };
            default: return null;
        }
    }

    public static String getSupportUrl() {
        return "https://support.example/tutorial";
    }

    public static boolean isPreset(int which) {
        return preset == which;
    }

    public static String getDeviceProfileId() {
        return "HA0001";
    }

    /**
     * Adds the face-detection endpoint.
     */
    public static Bundle addFaceApiParams(Bundle bundle) {
        bundle.putString("faceApiUrl", "https://face-detect.example/detect");
        // The same Bundle comes back, so the call can be chained while request args are built.
        return bundle;
    }

    /**
     * Writes the defaults of mode index into the mode bundle; false for an unknown index.
     */
    public static boolean resetMode(int index, Bundle mode) {
        // An out-of-range index returns false before mode is touched; a valid index needs a
        // non-null mode.
        if (index < 0 || index >= modeDefaults.length) return false;
        int[] defaults = modeDefaults[index];
        // Left and right always get the same value: index 1 gives mfaLeft, mfaRight, lowCutLeft
        // and lowCutRight true and nrVadLevel 5.
        mode.putBoolean("mfaLeft", defaults[0] != 0);
        mode.putBoolean("mfaRight", defaults[0] != 0);
        mode.putBoolean("lowCutLeft", defaults[1] != 0);
        mode.putBoolean("lowCutRight", defaults[1] != 0);
        mode.putInt("nrVadLevel", defaults[2]);
        return true;
    }
}
