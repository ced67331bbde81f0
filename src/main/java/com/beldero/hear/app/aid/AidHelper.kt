/*
 * Builds the store-update view for a dialog from a JSON array of store entries, and holds small
 * static UI helpers that Java calls through the companion. The entries and the update_next_time
 * control all share one click listener, so the receiver tells clicks apart by view id or by the
 * url and logo tags set on each entry.
 */
package com.beldero.hear.app.aid

import android.content.ContentResolver
import android.content.Context
import android.graphics.BitmapFactory
import android.graphics.drawable.BitmapDrawable
import android.provider.Settings
import android.view.Gravity
import android.view.LayoutInflater
import android.view.View
import android.widget.LinearLayout
import android.widget.TextView
import com.beldero.hear.app.odm.jabees.bhearing.R
import org.json.JSONArray

class AidHelper {
    companion object {
        /**
         * Window styling shared by every screen; view is null without a window.
         */
        @JvmStatic
        fun setupDecorView(view: View?) {
        }

        /**
         * Styling of a dialog view or dialog button; null is ignored.
         */
        @JvmStatic
        fun styleView(view: View?) {
        }

        /**
         * Frequency label without unit.
         */
        @JvmStatic
        fun formatFrequency(frequency: Int): String = frequency.toString()

        /**
         * Settings.System.getInt returns defValue when the setting does not exist.
         */
        @JvmStatic
        fun getSystemSetting(resolver: ContentResolver, name: String, defValue: Int): Int =
                Settings.System.getInt(resolver, name, defValue)

        /**
         * One entry per store update: text Store and ServierVer, the logo at storeLogoPath on top
         * (tagged with its path), the Url as tag. Every click, update_next_time included, goes to
         * listener. Null when there is no entry.
         */
        @JvmStatic
        fun createUpdateView(context: Context, updates: JSONArray, listener: (View) -> Unit): View? {
            // Inflated without a parent, so the root's layout attributes take effect only once the
            // view is attached.
            val contentView = LayoutInflater.from(context).inflate(R.layout.layout_view_update, null, false)
            // A layout without update_container yields null, the same as an array with no usable
            // entry.
            val container = contentView.findViewById<LinearLayout?>(R.id.update_container) ?: return null
            val clickListener = View.OnClickListener { listener(it) }
            for (index in 0 until updates.length()) {
                // Items that are not JSON objects are skipped and add no view.
                val storeInfo = updates.optJSONObject(index) ?: continue
                val entryView = TextView(context)
                entryView.gravity = Gravity.CENTER
                // optString yields an empty string for a missing key, so an entry with neither
                // field shows only the line break.
                entryView.text = "${storeInfo.optString("Store")}\n${storeInfo.optString("ServierVer")}"
                entryView.setTag(R.id.store_update_url, storeInfo.optString("Url", null))
                val logoPath = storeInfo.optString("storeLogoPath")
                // decodeFile returns null for an unreadable or non-image file, which leaves the
                // entry without a logo and without the path tag.
                val logo = if (logoPath.isEmpty()) null else BitmapFactory.decodeFile(logoPath)
                if (logo != null) {
                    entryView.setCompoundDrawablesWithIntrinsicBounds(null, BitmapDrawable(context.resources, logo), null, null)
                    entryView.setTag(R.id.store_logo_cache_path, logoPath)
                }
                entryView.setOnClickListener(clickListener)
                container.addView(entryView)
            }
            // Example: an array holding only two strings adds no child, so null is returned and
            // update_next_time never gets the listener.
            if (container.childCount < 1) return null
            contentView.findViewById<View?>(R.id.update_next_time)?.setOnClickListener(clickListener)
            return contentView
        }
    }
}
