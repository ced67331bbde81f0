/*
 * Re-exports the About screen's app version, firmware version and product ids under their R.id
 * names.
 */
package com.beldero.hear.app.aid.res;

import com.beldero.hear.app.odm.jabees.bhearing.R;

public final class ViewIds {
    public static final int about_app_ver = R.id.about_app_ver;
    public static final int about_fw_ver = R.id.about_fw_ver;
    public static final int about_prod = R.id.about_prod;
}
