/*
 * Shows the app, firmware and product version texts on an about screen. On creation it fills the
 * firmware and product fields from a Bundle looked up under "haInformation" and writes a fixed app
 * version string. Later channel events with matching codes refresh the same fields. showVersions
 * posts its view writes through runOnUiThread and skips them once the destroyed flag is set, and
 * all views are fetched through the one id-to-view HashMap in findCachedView.
 */
package com.beldero.hear.app.aid.info;

import android.os.Bundle;
import android.view.View;
import android.widget.TextView;

import com.beldero.hear.app.aid.channel.ChannelPageActivity;
import com.beldero.hear.app.aid.res.ViewIds;
import com.beldero.hear.app.odm.jabees.bhearing.R;

import java.util.HashMap;

public final class AboutActivity extends ChannelPageActivity {
    /**
     * Set by onDestroy and read through isDestroyed, so view updates already queued on the UI
     * thread do nothing after teardown.
     */
    private boolean destroyed;
    private HashMap viewCache;

    @Override
    protected void initViews() {
        super.initViews();
        setContentView(R.layout.activity_layout_about);
    }

    @Override
    protected void onCreate(final Bundle b) {
        super.onCreate(b);
        tag = "About-Activity";
        setTitle(R.string.title_about);
        // The stored object is cast to Bundle; a null result still works because showVersions
        // treats a null Bundle as missing values and writes empty text.
        Object information = loadSharedObject("haInformation");
        showVersions((Bundle) information);
        final TextView aboutView = (TextView) findCachedView(ViewIds.about_app_ver);
        aboutView.setText(getString(R.string.about_app_version, "1.0.22"));
    }

    @Override
    protected void onDestroy() {
        // Guards against a second call so super.onDestroy runs at most once per instance.
        if (destroyed) {
            return;
        }
        destroyed = true;
        super.onDestroy();
    }

    @Override
    protected void onChannelEvent(final int what, final Bundle b) {
        super.onChannelEvent(what, b);
        if (b == null) {
            return;
        }
        // Only an event whose code and "cmd" entry both equal the values checked here refreshes
        // the fields; every event still reaches the superclass first.
        if ((what == -36) && b.getInt("cmd") == -25) {
            showVersions(b);
        }
    }

    private void showVersions(final Bundle b) {
        runOnUiThread(new Runnable() {
            public final void updateViews() {
                if (isDestroyed(AboutActivity.this)) {
                    return;
                }
                int fwMajor;
                if (b != null) fwMajor = b.getInt("fwMajor", Integer.MIN_VALUE);
                else fwMajor = Integer.MIN_VALUE;

                int fwMinor;
                if (b != null) fwMinor = b.getInt("fwMinor", Integer.MIN_VALUE);
                else fwMinor = Integer.MIN_VALUE;

                TextView fwView = (TextView) AboutActivity.this.findCachedView(ViewIds.about_fw_ver);
                // Both parts must be present: fwMajor 3 and fwMinor 7 format "1.3.7", while either
                // one at Integer.MIN_VALUE (missing key or Bundle) leaves the field empty.
                fwView.setText(
                        (fwMajor == Integer.MIN_VALUE || fwMinor == Integer.MIN_VALUE ? ""
                                : AboutActivity.this.getString(R.string.about_fw_version,
                                "1." + fwMajor + "." + fwMinor))
                );
                int prodVer;
                if (b != null) prodVer = b.getInt("prodVer", Integer.MIN_VALUE);
                else prodVer = Integer.MIN_VALUE;

                TextView prodView = (TextView) AboutActivity.this.findCachedView(ViewIds.about_prod);
                String product;

                if (prodVer == Integer.MIN_VALUE) product = "";
                else {
                    // Product number as two zero-padded hex bytes
                    String high = Integer.toString(prodVer >> 8, 16);
                    // padStart only adds leading zeros, so 0x0A05 gives "0a" and "05" and prints
                    // "0a05", while a high part above 0xFF keeps all its digits.
                    String highPadded = kotlin.text.StringsKt.padStart(high, 2, '0');

                    String low = Integer.toString(prodVer & 255, 16);
                    String lowPadded = kotlin.text.StringsKt.padStart(low, 2, '0');

                    product = AboutActivity.this.getString(
                            R.string.about_product_number,
                            new StringBuilder().append(highPadded).append(lowPadded).toString()
                    );
                }
                prodView.setText(product);
            }

            @Override
            public void run() {
                updateViews();
            }
        });
    }

    // Looks up views by id and caches the results
    public View findCachedView(int id) {
        if (viewCache == null) {
            viewCache = new HashMap();
        }
        // Keys are boxed ints; a null from findViewById is stored too, but get then returns null
        // again, so a missing view is looked up anew on each call.
        View cached = (View) viewCache.get(id);
        if (cached == null) {
            View found = findViewById(id);
            viewCache.put(id, found);
            return found;
        }
        return cached;

    }

    public static final Object loadSharedObject(String key) {
        return ChannelPageActivity.findProperty(key);
    }

    public static final boolean isDestroyed(AboutActivity aboutActivity) {
        return aboutActivity.destroyed;
    }
}
