/*
 * Re-exports the ids of the start screen's policy, splash, reminder, option and device-state views
 * as constants of a nested ViewIds class, each equal to the R.id field of the same name.
 */
package com.beldero.hear.app.aid;

import com.beldero.hear.app.odm.jabees.bhearing.R;

public final class AidResources {
    /**
     * Shares its simple name with com.beldero.hear.app.aid.res.ViewIds, which holds other ids, so
     * the import decides which set a caller sees.
     */
    public static final class ViewIds {
        public static final int main_policy = R.id.main_policy;
        public static final int main_splash = R.id.main_splash;
        public static final int main_remind = R.id.main_remind;
        public static final int main_option = R.id.main_option;
        public static final int policy_text = R.id.policy_text;
        public static final int policy_choice = R.id.policy_choice;
        public static final int policy_agree = R.id.policy_agree;
        public static final int remind_text = R.id.remind_text;
        public static final int remind_choice = R.id.remind_choice;
        public static final int remind_next = R.id.remind_next;
        public static final int option_func = R.id.option_func;
        public static final int option_pair = R.id.option_pair;
        public static final int option_test = R.id.option_test;
        public static final int device_state = R.id.device_state;
    }
}
