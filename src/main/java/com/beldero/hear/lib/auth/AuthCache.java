/*
 * Stores one authorization record per Bluetooth MAC in one of two SharedPreferences files, chosen
 * by the int slot argument, and reads or removes it later. put() turns a Bundle into a JSON
 * record, runs both the JSON text and the MAC through SecureStore operation 5, and stores the
 * result. get() looks up the same transformed key, reverses the value with operation 6, checks it,
 * and rebuilds a Bundle. Records that fail the checks on read are deleted. Once reset() has run,
 * every operation refuses and returns false or null.
 */
package com.beldero.hear.lib.auth;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.text.TextUtils;

import com.beldero.hear.lib.codec.Resettable;
import com.beldero.hear.lib.crypto.SecureStore;
import com.beldero.hear.lib.util.BaseUtil;
import com.beldero.hear.lib.util.Logger;

import org.json.JSONException;
import org.json.JSONObject;

public final class AuthCache implements Resettable {
    /**
     * Owned by this instance: released and set to null in reset(), after which transformKey()
     * returns null.
     */
    private SecureStore secureStore;
    private Context context;
    /**
     * Set once by reset() and never cleared; every public operation checks it first.
     */
    private boolean recycled;

    public AuthCache(final Context context) {
        this.context = context.getApplicationContext();
        this.secureStore = new SecureStore(this.context);
    }

    /**
     * Slot 0 selects the "authBt" file and slot 1 selects "authBtEcho"; any other value leaves the
     * name null, so this returns null and callers report a failure.
     */
    private SharedPreferences getPreferences(final int n) {
        final String s = (n == 0) ? "authBt" : null;
        final String s2 = (n == 1) ? "authBtEcho" : s;

        SharedPreferences prefs = null;
        if (!TextUtils.isEmpty(s2)) {
            prefs = BaseUtil.getPrefs(this.context, s2);
        }

        return prefs;
    }

    /**
     * Accepts only operation 5, used for stored keys and values, and operation 6, used to read
     * values back. Any other operation, a store that has been reset, or a null result bundle all
     * give null.
     */
    private String transformKey(final int op, final String s) {
        String string = null;
        if (this.secureStore == null) {
            return null;
        }
        if (op == 5 || op == 6) {
            final Bundle bundle = new Bundle();
            bundle.putString("data", s);
            final Bundle process = this.secureStore.process(op, bundle);
            if (process != null) {
                string = process.getString("data");
            }
            return string;
        }
        return null;
    }

    private void log(final String s) {
        Logger.log("AuthCache", s);
    }

    /**
     * Rejects input in this order: recycled, null or empty bundle, blank "mac", and "authCode" not
     * exactly 0. A missing authCode reads as Integer.MIN_VALUE and is rejected. Each rejection
     * logs a reason and returns false.
     */
    private boolean writeEntry(final Bundle bundle, final int n) {
        String string = null;
        boolean b = false;
        if (this.recycled) {
            string = "execPut: recycled";
        }
        else if (bundle == null) {
            string = "execPut: data Null";
        }
        else if (bundle.isEmpty()) {
            string = "execPut: data Empty";
        }
        else {
            final String string2 = bundle.getString("mac");
            if (TextUtils.isEmpty(string2)) {
                string = "execPut: mac Empty";
            }
            else {
                // The trimmed MAC is both stored as "btMac" and used as the preferences key, so
                // get() and remove() must be given the trimmed form to find the entry.
                final String trim = string2.trim();
                if (TextUtils.isEmpty(trim)) {
                    string = "execPut: mac Empty";
                }
                else {
                    final int authCode = bundle.getInt("authCode", Integer.MIN_VALUE);
                    if (authCode != 0) {
                        string = "execPut: authCode invalid";
                    }
                    else {
                        final String string3 = bundle.getString("license");
                        TextUtils.isEmpty(string3);
                        String s = null;
                        try {
                            // Bundle keys are renamed for storage (authCode to serverAuthCode,
                            // authFunc to serverAuthFunc, authEcho to serverAuthEchoAssist,
                            // echoBtScoDelay to serverEchoBtScoDelay); readEntry() maps them back.
                            // Optional keys are written only when the bundle contains them.
                            final JSONObject putOpt = new JSONObject().putOpt("btMac", trim).putOpt("serverAuthCode", authCode);
                            if (!TextUtils.isEmpty(string3)) {
                                putOpt.putOpt("license", string3);
                            }
                            if (bundle.containsKey("fk1")) {
                                putOpt.putOpt("fk1", bundle.getInt("fk1", Integer.MIN_VALUE));
                            }
                            if (bundle.containsKey("fk2")) {
                                putOpt.putOpt("fk2", bundle.getInt("fk2", Integer.MIN_VALUE));
                            }
                            if (bundle.containsKey("authFunc")) {
                                putOpt.putOpt("serverAuthFunc", bundle.getInt("authFunc", Integer.MIN_VALUE));
                            }
                            if (bundle.containsKey("authEcho")) {
                                putOpt.putOpt("serverAuthEchoAssist", bundle.getInt("authEcho", Integer.MIN_VALUE));
                            }
                            if (bundle.containsKey("echoBtScoDelay")) {
                                putOpt.putOpt("serverEchoBtScoDelay", bundle.getInt("echoBtScoDelay", Integer.MIN_VALUE));
                            }
                            s = this.transformKey(5, putOpt.toString());
                        }
                        catch (JSONException ex) {
                            ex.printStackTrace();
                        }
                        // An empty transformed value (a JSON error, or a null from the store)
                        // returns false without logging anything.
                        if (TextUtils.isEmpty(s)) {
                            return false;
                        }
                        else {
                            final SharedPreferences preferences = this.getPreferences(n);
                            if (preferences != null) {
                                // A lookup can only succeed if operation 5 gives the same output
                                // for the same MAC every time, because readEntry() and
                                // deleteEntry() rebuild the key the same way.
                                final String transformKey = this.transformKey(5, trim);
                                // apply() queues the disk write, so true means the in-memory
                                // preferences were updated.
                                preferences.edit().putString(transformKey, s).apply();
                                b = true;
                                return b;
                            }
                            string = "exec:Put: cache file Null";
                        }
                    }
                }
            }
        }
        this.log(string);
        return b;
    }

    /**
     * Returns null and logs the reason on any failure. An entry that exists but is unreadable, has
     * no btMac, or has a serverAuthCode other than 0 is removed, so the next call logs "not find"
     * instead.
     */
    private Bundle readEntry(final String s, final int n) {
        Bundle bundle = null;
        String s2 = null;
        if (this.recycled) {
            s2 = "execGet: recycled";
        }
        else if (TextUtils.isEmpty(s)) {
            s2 = "execGet: input Empty";
        }
        else {
            final SharedPreferences preferences = this.getPreferences(n);
            if (preferences == null) {
                s2 = "execGet: cache Null";
            }
            else {
                final String string = preferences.getString(this.transformKey(5, s), null);
                if (TextUtils.isEmpty(string)) {
                    s2 = "execGet: not find";
                }
                else {
                    final JSONObject jsonObject = BaseUtil.parseJsonObject(this.transformKey(6, string));
                    if (jsonObject == null) {
                        s2 = "execGet: json Null";
                        this.deleteEntry(s, n);
                    }
                    else {
                        final String optString = jsonObject.optString("btMac");
                        if (TextUtils.isEmpty(optString)) {
                            s2 = "execGet: mac Empty";
                            this.deleteEntry(s, n);
                        }
                        else {
                            // An absent serverAuthCode becomes Integer.MIN_VALUE, which fails the
                            // check below just like a non-zero code.
                            final int authCode = jsonObject.has("serverAuthCode") ? jsonObject.optInt("serverAuthCode", Integer.MIN_VALUE) : Integer.MIN_VALUE;
                            if (authCode != 0) {
                                s2 = "execGet: authCode != success";
                                this.deleteEntry(s, n);
                            }
                            else {
                                final String optString2 = jsonObject.optString("license");
                                TextUtils.isEmpty(optString2);
                                // Uses the same keys that writeEntry() accepts, so the result can
                                // be passed back to put(). For example, a stored
                                // {"btMac":"AABB","serverAuthCode":0,"serverAuthFunc":3} gives mac
                                // "AABB", authCode 0, previousHasAuth true, authFunc 3 and
                                // previousAuthFunc 3.
                                bundle = new Bundle();
                                bundle.putString("mac", optString);
                                bundle.putInt("authCode", authCode);
                                bundle.putBoolean("previousHasAuth", true);
                                if (!TextUtils.isEmpty(optString2)) {
                                    bundle.putString("license", optString2);
                                }
                                if (jsonObject.has("fk1")) {
                                    bundle.putInt("fk1", jsonObject.optInt("fk1", Integer.MIN_VALUE));
                                }
                                if (jsonObject.has("fk2")) {
                                    bundle.putInt("fk2", jsonObject.optInt("fk2", Integer.MIN_VALUE));
                                }
                                if (jsonObject.has("serverAuthFunc")) {
                                    int authFunc;
                                    if (jsonObject.has("serverAuthFunc")) {
                                        authFunc = jsonObject.optInt("serverAuthFunc", Integer.MIN_VALUE);
                                    }
                                    else {
                                        authFunc = Integer.MIN_VALUE;
                                    }
                                    bundle.putInt("authFunc", authFunc);
                                    // previousAuthFunc keeps a copy of the cached value alongside
                                    // authFunc, and is present only when the record has
                                    // serverAuthFunc.
                                    bundle.putInt("previousAuthFunc", authFunc);
                                }
                                if (jsonObject.has("serverAuthEchoAssist")) {
                                    bundle.putInt("authEcho", jsonObject.optInt("serverAuthEchoAssist", Integer.MIN_VALUE));
                                }
                                if (jsonObject.has("serverEchoBtScoDelay")) {
                                    bundle.putInt("echoBtScoDelay", jsonObject.optInt("serverEchoBtScoDelay", Integer.MIN_VALUE));
                                }
                            }
                        }
                    }
                }
            }
        }
        if (s2 != null) {
            this.log(s2);
        }
        return bundle;
    }

    /**
     * Returns true only when the transformed key was present and its removal was queued. Unlike
     * the other operations, it returns false without logging.
     */
    private boolean deleteEntry(final String s, final int n) {
        boolean b = false;
        if (!this.recycled) {
            if (TextUtils.isEmpty(s)) {
                return false;
            }
            final SharedPreferences preferences = this.getPreferences(n);
            if (preferences == null) {
                return false;
            }
            final String transformKey = this.transformKey(5, s);
            if (!preferences.contains(transformKey)) {
                return false;
            }
            preferences.edit().remove(transformKey).apply();
            b = true;
        }
        return b;
    }
    public Bundle get(final String s, final int n) {
        return this.readEntry(s, n);
    }
    public boolean put(final Bundle bundle, final int n) {
        return this.writeEntry(bundle, n);
    }
    public boolean remove(final String s, final int n) {
        return this.deleteEntry(s, n);
    }
    @Override
    public void reset() {
        // Idempotent: a second call does nothing. The context is also dropped here, so the
        // instance cannot be reused and must be recreated.
        if (!this.recycled) {
            this.recycled = true;
            if (this.secureStore != null) {
                this.secureStore.reset();
            }
            this.context = null;
            this.secureStore = null;
        }
    }
}
