/*
 * Builds a bundle holding ints, a double, a boolean, a string, a negative-infinity double and a
 * list of nested bundles. It passes the bundle to AudiogramUploadRequest.buildAudiogramJson and
 * reparses the returned string with org.json to check how each value type comes out.
 */
package com.beldero.hear.app.aid.test;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;

import android.os.Bundle;

import com.beldero.hear.lib.request.AudiogramUploadRequest;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.ArrayList;

/**
 * The rules under the hearing-test jobs that the job tests do not reach.
 */
@RunWith(RobolectricTestRunner.class)
public class HearingTestRulesTest {
    @Test
    public void audiogramJsonKeepsTypesAndListsAndLeavesOutNonNumbers() throws Exception {
        Bundle item = new Bundle();
        item.putInt("ear", 2);
        item.putInt("freq", 500);
        item.putDouble("gain", 42.5);
        ArrayList<Bundle> ear = new ArrayList<>();
        ear.add(item);
        Bundle args = new Bundle();
        args.putInt("Age", 34);
        // JSON has no way to write negative infinity, and the test expects the key to be left out
        // instead of written or making the build throw.
        args.putDouble("Noise", Double.NEGATIVE_INFINITY); // a silent microphone
        args.putBoolean("IsAddRecord", true);
        args.putString("VendorCode", "HA0001");
        args.putParcelableArrayList("RightEar", ear);
        JSONObject json = new JSONObject(AudiogramUploadRequest.buildAudiogramJson(args));
        assertEquals(34, json.get("Age"));
        assertEquals(true, json.get("IsAddRecord"));
        assertEquals("HA0001", json.get("VendorCode"));
        assertFalse(json.has("Noise"));
        // The list of bundles comes back as a JSON array of objects, with the ints still ints and
        // 42.5 still a decimal.
        assertEquals("[{\"ear\":2,\"freq\":500,\"gain\":42.5}]", json.getJSONArray("RightEar").toString());
    }
}
