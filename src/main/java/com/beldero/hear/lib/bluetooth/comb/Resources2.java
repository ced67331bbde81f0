/*
 * Holds named int identifiers for text resources in the nested StringIds holder, and callers read
 * them as plain int constants. Most are assigned in their declarations. Three are blank finals set
 * in a static initializer, so those three are fixed when the class is initialized rather than
 * written into callers at compile time.
 */
package com.beldero.hear.lib.bluetooth.comb;

public final class Resources2
{
    /**
     * Each field is public static final and does not change after class initialization. The values
     * rise in declaration order, but not every step between neighbouring values is used.
     */
    public static final class StringIds
    {
        public static final int abc_action_bar_home_description = 0x7F0C0000;
        public static final int abc_action_bar_up_description = 0x7F0C0001;
        public static final int abc_action_menu_overflow_description = 0x7F0C0002;
        public static final int abc_action_mode_done = 0x7F0C0003;
        public static final int abc_activity_chooser_view_see_all = 0x7F0C0004;
        public static final int abc_activitychooserview_choose_application = 0x7F0C0005;
        public static final int abc_capital_off = 0x7F0C0006;
        public static final int abc_capital_on = 0x7F0C0007;
        public static final int abc_font_family_body_1_material = 0x7F0C0008;
        public static final int abc_font_family_body_2_material = 0x7F0C0009;
        public static final int abc_font_family_button_material = 0x7F0C000A;
        public static final int abc_font_family_caption_material = 0x7F0C000B;
        public static final int abc_font_family_display_1_material = 0x7F0C000C;
        public static final int abc_font_family_display_2_material = 0x7F0C000D;
        public static final int abc_font_family_display_3_material = 0x7F0C000E;
        public static final int abc_font_family_display_4_material = 0x7F0C000F;
        public static final int abc_font_family_headline_material = 0x7F0C0010;
        public static final int abc_font_family_menu_material = 0x7F0C0011;
        public static final int abc_font_family_subhead_material = 0x7F0C0012;
        public static final int abc_font_family_title_material = 0x7F0C0013;
        public static final int abc_search_hint = 0x7F0C001E;
        public static final int abc_searchview_description_clear = 0x7F0C001F;
        public static final int abc_searchview_description_query = 0x7F0C0020;
        public static final int abc_searchview_description_search = 0x7F0C0021;
        public static final int abc_searchview_description_submit = 0x7F0C0022;
        public static final int abc_searchview_description_voice = 0x7F0C0023;
        public static final int abc_shareactionprovider_share_with = 0x7F0C0024;
        public static final int abc_shareactionprovider_share_with_application = 0x7F0C0025;
        public static final int abc_toolbar_collapse_description = 0x7F0C0026;
        public static final int app_name = 0x7F0C002D;

        /**
         * These two, and prompt_request_license_timeout, have no initializer here. Java requires
         * the static block below to assign each exactly once, and since they are not constant
         * expressions they cannot be used as case labels in a switch.
         */
        public static final int prompt_request_info_fail;
        public static final int prompt_request_info_timeout;
        public static final int prompt_request_license_fail = 0x7F0C0073;
        public static final int prompt_request_license_timeout;
        public static final int search_menu_title = 0x7F0C0079;
        public static final int status_bar_notification_info_overflow = 0x7F0C007C;

        /**
         * Runs once when StringIds is initialized, which reading any of the three blank finals
         * triggers, so callers outside the class never see them unset.
         */
        static
        {
            prompt_request_info_fail = 0x7F0C0071;
            prompt_request_info_timeout = 0x7F0C0072;

            prompt_request_license_timeout = 0x7F0C0074;
        }
    }
}
