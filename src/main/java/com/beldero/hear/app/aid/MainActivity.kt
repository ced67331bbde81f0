/*
 * Runs the main screen of the hearing-aid app: it steps through the policy, splash, reminder and
 * option pages, tracks the device link state, and checks a store service for app updates. onCreate
 * sets up the cloudClient callback, wires the click handlers, migrates the stored preferences and
 * then picks the first page. Page 1 asks cloudClient for update data (action 2).
 * handleServerResponse parses that data on the callback path, downloads each store logo with a
 * synchronous action 1 request, and then hands the list to showUpdateDialog on the UI thread. The
 * fields destroyed, storeUpdates and updateDialog are shared by these callbacks and the lifecycle
 * methods, so every async path checks destroyed first.
 */
package com.beldero.hear.app.aid

import android.app.Dialog
import android.content.ActivityNotFoundException
import android.content.DialogInterface
import android.content.Intent
import android.content.SharedPreferences
import android.graphics.drawable.BitmapDrawable
import android.net.Uri
import android.os.Build
import android.os.Bundle
import android.os.Handler
import android.provider.Settings
import android.text.Html
import android.text.method.LinkMovementMethod
import android.view.LayoutInflater
import android.view.Menu
import android.view.MenuItem
import android.view.View
import android.view.ViewGroup
import android.webkit.URLUtil
import android.widget.Button
import android.widget.CheckBox
import android.widget.LinearLayout
import android.widget.RadioButton
import android.widget.TextView
import androidx.appcompat.app.AlertDialog
import androidx.core.content.ContextCompat
import com.beldero.hear.app.aid.channel.BaseBluetoothActivity
import com.beldero.hear.app.aid.AidResources.ViewIds
import com.beldero.hear.app.aid.info.HelpActivity
import com.beldero.hear.app.odm.jabees.bhearing.R
import com.beldero.hear.lib.request.CallbackRequest
import com.beldero.hear.lib.request.RequestCallback
import com.beldero.hear.lib.util.BaseUtil
import com.beldero.hear.lib.util.FileUtils
import com.beldero.hear.lib.util.TimeUtil
import com.beldero.hear.lib.util.TransUtil
import com.beldero.hear.lib.worker.ThreadPool
import okhttp3.Protocol
import okhttp3.Request
import okhttp3.RequestBody
import okhttp3.Response
import okhttp3.ResponseBody
import okhttp3.MediaType
import org.json.JSONArray
import org.json.JSONObject
import java.io.File
import java.io.FileOutputStream
import java.io.IOException
import java.util.Calendar

/**
 * Depends on BaseBluetoothActivity for the channel events, logDebug, requestCommand,
 * sendCommandWithData, getProperties and the safe start helpers.
 */
class MainActivity : BaseBluetoothActivity() {
    /**
     * Set to true only by migrateStorage on a run where the stored version code differs; together
     * with deviceConnected it decides whether the pair option shows as checked.
     */
    private var pairAvailable: Boolean = false // 是否可配對
    /**
     * Updated only from onChannelEvent, where link state 2 means connected.
     */
    private var deviceConnected = false
    /**
     * True once a test timestamp has been restored from preferences or returned by the test
     * screen.
     */
    private var isTesting: Boolean = false // 已有測試結果
    /**
     * Set once in onDestroy; delayed posts, network callbacks and UI-thread runnables check it so
     * they do nothing after teardown.
     */
    private var destroyed = false // 此Activity不再繼續執行事件
    private var updateDialog: Dialog? = null
    /**
     * Holds the parsed update list until the user acts on it, so onStart can show the dialog again
     * after onStop has dismissed it.
     */
    private var storeUpdates: JSONArray? = null
    private var contentRoot: ViewGroup? = null
    /**
     * Created in onCreate before anything calls handle(4, ...), which is why it can be lateinit.
     */
    private lateinit var cloudClient: CallbackRequest<Bundle>
    /**
     * Runs the delayed splash switch and the delayed status calls; onDestroy clears all of its
     * pending posts.
     */
    private val handler = Handler()

    /**
     * Frees the logo bitmaps that AidHelper.createUpdateView attached to the entries, once the
     * dialog goes away.
     */
    private class UpdateDialogDismissListener(private val contentView: View) : DialogInterface.OnDismissListener {
        private fun recycleLogos(dialog: DialogInterface) {
            // Returns with nothing freed if the layout has no update container.
            val contentLayout = contentView.findViewById<LinearLayout?>(R.id.update_container) ?: return
            var entryView: View
            var logo: BitmapDrawable?
            for (index in 0 until contentLayout.childCount) {
                entryView = contentLayout.getChildAt(index)
                if (entryView !is TextView) continue
                // Only entries tagged with a String logo cache path carry a loaded bitmap; other
                // children are skipped.
                if (entryView.getTag(R.id.store_logo_cache_path) !is String) continue
                // The logo sits in the top compound drawable (index 1 of left, top, right,
                // bottom).
                logo = entryView.compoundDrawables[1] as? BitmapDrawable
                // The drawable is detached before its bitmap is recycled, so the view no longer
                // holds a recycled bitmap.
                entryView.setCompoundDrawables(null, null, null, null)
                logo?.bitmap?.recycle()
            }
        }

        override fun onDismiss(di: DialogInterface) {
            recycleLogos(di)
        }
    }
    /**
     * Builds and shows the update dialog from storeUpdates; it is called from onStart and after a
     * response, and it does nothing when the activity is gone or inactive, or when there is no
     * data.
     */
    private fun showUpdateDialog() {
        if (destroyed) {
            return
        }

        if (!isActive) {
            return
        }

        // A dialog that is already showing is kept as it is; any other leftover instance is
        // dropped and rebuilt below.
        updateDialog?.let { if (it.isShowing) return }
        updateDialog?.dismiss()
        updateDialog = null

        val updates = storeUpdates ?: return
        // An empty array shows no dialog, and storeUpdates keeps the empty list.
        if (updates.length() < 1) return

        val clickListener: (View) -> Unit = object : (View) -> Unit {
            override fun invoke(v: View) {
                // Any view other than the next-time button must carry a String update URL tag;
                // without one the click is ignored and the dialog stays open.
                if (v.id != R.id.update_next_time) {
                    val targetUrl = v.getTag(R.id.store_update_url) as? String ?: return
                    updateDialog?.dismiss()
                    updateDialog = null
                    // Clearing the list as well as the dialog stops onStart from showing it again.
                    storeUpdates = null // 不保留
                    try {
                        // Hands the store URL to whatever app handles ACTION_VIEW.
                        startActivity(Intent().setAction("android.intent.action.VIEW")
                                .setData(Uri.parse(targetUrl)))
                    } catch (e: ActivityNotFoundException) {
                        e.printStackTrace() // no app for the link: the dialog is closed all the same
                    }
                    return
                }
                updateDialog?.dismiss()
                updateDialog = null
                storeUpdates = null  // 不保留
            }
        }
        // AidHelper may return null, for example when it cannot build a view from the list; then
        // no dialog is created.
        val dialogContentView = AidHelper.createUpdateView(this, updates, clickListener) ?: return
        dialogContentView.let {
            updateDialog = AlertDialog.Builder(this)
                    .setOnDismissListener(UpdateDialogDismissListener(it)).setView(it).create()
        }
        updateDialog?.show()
    }

    /**
     * Rewrites the test option label with the time of the last test; negative timestamps are
     * ignored.
     */
    private fun showLastTestTime(lastTestTime: Long) {
        if (lastTestTime < 0) return
        val calendar = TimeUtil.getCalendar(lastTestTime)
        // Calendar months start at zero, so 1 is added; month and day are not padded, while hour
        // and minute are padded to two digits.
        val lastTestTimeText = calendar.get(Calendar.YEAR).toString().plus("/").plus(calendar.get(Calendar.MONTH) + 1).plus("/").plus(calendar.get(Calendar.DATE)).plus(" ").plus(String.format("%02d", calendar.get(Calendar.HOUR_OF_DAY))).plus(":").plus(String.format("%02d", calendar.get(Calendar.MINUTE)))
        val optionText: RadioButton = findViewById(ViewIds.option_test)
        optionText.text = "${getString(R.string.main_option_test)}\n${getString(R.string.main_last_test_time, lastTestTimeText)}"
    }

    /**
     * Handles every cloudClient response, and the "action" extra picks the branch: 1 saves a
     * download to a file, 2 processes the update list. Any other action, or a null bundle, is
     * ignored.
     */
    private fun handleServerResponse(customizedVariable: Bundle?, response: Response?) {
        if (destroyed) return
        customizedVariable ?: return

        when (customizedVariable.getInt("action", 0)) {
            1 -> { // 下載
                // A missing path becomes an empty string, so both cases end in the same early
                // return.
                val localPath: String = customizedVariable.getString("path") ?: ""
                if (localPath.isEmpty()) {
                    logDebug("onResponse: invalid download-path")
                    return
                }

                val bodyStream = TransUtil.getBodyStream(response)
                if (bodyStream == null) {
                    logDebug("onResponse: invalid download-InputStream")
                    return
                }

                val targetFile = File(localPath)
                // The stream is opened before the try, and the finally block closes it on success
                // and on failure alike.
                val targetStream = FileOutputStream(targetFile)
                var status = false
                try {
                    // copyStream reports success through its return value; flush happens only when
                    // the copy succeeded.
                    status = BaseUtil.copyStream(bodyStream, targetStream)
                    if (status) targetStream.flush()
                } catch (e: IOException) {
                    e.printStackTrace()
                } finally {
                    BaseUtil.closeQuietly(targetStream) // close stream
                    // 有檔案但是不完整的情況，刪除檔案
                    if (!status) targetFile.delete()
                }
                logDebug("onResponse: download how=$status")
            }
            2 -> {
                // A body that does not parse as a JSON array ends the update handling, and no
                // dialog is shown.
                val updates = BaseUtil.parseJsonArray(TransUtil.getBodyString(response))
                updates ?: return
                logDebug("onResponse: msg=${response?.message()}")
                for (index in 0 until updates.length()) {
                    // Stops downloading logos once the activity is torn down, but the list is
                    // still posted below, where showUpdateDialog returns early.
                    if (destroyed) break
                    val storeInfo: JSONObject = updates.getJSONObject(index) ?: continue
                    val logoUrl: String = storeInfo.optString("LogoUrl")
                    // Entries without an http or https logo URL keep no storeLogoPath and are
                    // shown without a logo.
                    if (!URLUtil.isNetworkUrl(logoUrl)) {
                        continue
                    }
                    val logoCacheDir: File = File(cacheDir, "storeLogoDir")
                    logoCacheDir.mkdirs() // 確保有目錄
                    val localFile: File = File(logoCacheDir, logoUrl.substring(logoUrl.indexOf("/")).replace("/", ""))
                    logDebug("onResponse: download logo-file\n($logoUrl)\n to \n${localFile.path}")
                    if (BaseUtil.isNetworkAvailable(applicationContext)) {
                        val downloadVariable = Bundle()
                        downloadVariable.putString("url", logoUrl)
                        // With sync set, isSync tells cloudClient to run this download in line, so
                        // the file check below sees the finished result.
                        downloadVariable.putBoolean("sync", true)
                        downloadVariable.putString("path", localFile.path)
                        downloadVariable.putInt("action", 1)
                        // This re-enters handleServerResponse through the action 1 branch with the
                        // path set above.
                        cloudClient.handle(4, downloadVariable)
                    }
                    // When the network is down the download is skipped; the cache folder is wiped
                    // in onCreate, so the file check then fails unless an earlier response in this
                    // run already fetched it.
                    if (localFile.isFile) // 確認檔案下載成功
                        storeInfo.put("storeLogoPath", localFile.path) // 保存路徑
                    else {
                        logDebug("onResponse: download logo-file fail")
                    }
                }
                // The list is stored and shown on the UI thread, because the dialog and the fields
                // it uses are touched there.
                runOnUiThread {
                    storeUpdates = updates // 以利重新顯示
                    showUpdateDialog() // 可能會失敗
                }
            }
        }
    }

    /**
     * Shared click handler for the option radio buttons and the policy and reminder buttons; each
     * branch resets the radio's checked state to what the device state allows, because a tap would
     * otherwise leave it checked.
     */
    private fun handleClick(view: View) {
        when (view.id) {
            R.id.policy_agree -> {
                val choice: CheckBox = findViewById(ViewIds.policy_choice)
                // The policy must be ticked before moving on; otherwise only a prompt is shown and
                // the page stays.
                if (!choice.isChecked) {
                    showToastById(R.string.prompt_agree_policy)
                    return
                }
                // Saving agreePolicy means restoreTestState goes straight to the splash page on
                // later launches.
                openPreferences("settings").edit().putBoolean("agreePolicy", true).apply()
                showPage(3)
                return
            }
            R.id.remind_next -> {
                val choice: CheckBox = findViewById(ViewIds.remind_choice)
                if (choice.isChecked)
                    // Ticking the box saves remind=false, so the splash then skips the reminder
                    // page and goes to page 1.
                    openPreferences("settings").edit().putBoolean("remind", false).apply()
                showPage(1)
                return
            }
            R.id.option_func -> run {
                val functionSetting: RadioButton = findViewById(ViewIds.option_func)
                // Checked only while a device is connected; without one the function screen is not
                // opened.
                functionSetting.isChecked = deviceConnected
                if (!deviceConnected) {
                    showToastById(R.string.prompt_connect_device)
                    return
                }
                startActivitySafe(Intent(applicationContext, com.beldero.hear.app.aid.func.Activity::class.java))
            }
            R.id.option_pair -> {
                val pairSetting: RadioButton = findViewById(ViewIds.option_pair)
                // The pair screen opens whatever the state; only the radio's checked look depends
                // on it.
                pairSetting.isChecked = !deviceConnected && pairAvailable
                startActivitySafe(Intent(applicationContext, com.beldero.hear.app.aid.pair.Activity::class.java))
            }
            R.id.option_test -> run {
                val testSetting: RadioButton = findViewById(ViewIds.option_test)
                // Test is allowed only with a connected device; the radio is shown checked only
                // when no test result exists yet.
                testSetting.isChecked = deviceConnected && !isTesting
                if (!deviceConnected) {
                    showToastById(R.string.prompt_connect_device)
                    return
                }
                val intent = Intent(applicationContext, com.beldero.hear.app.aid.test.Activity::class.java)
                // The device address, if the channel returns one, is passed to the test screen
                // under "mac".
                val receiver = requestCommand(25)
                if (receiver != null) {
                    intent.putExtra("mac", receiver.getString("data"))
                }
                // Music EQ is turned off only when the test screen actually started;
                // onActivityResult turns it back on for request code 3.
                if(startActivityForResultSafe(intent, 3))
                    switchMusicEq(false)
            }
        }
    }

    /**
     * @param customizedVariable 自定義參數
     * @return 回傳自訂的 Request 物件，若回傳 null 表示取消本次網路請求
     */
    private fun createRequest(customizedVariable: Bundle?): Request? {
        // Runs for each cloudClient request; returning null cancels it, as happens after destroy
        // or for unknown actions.
        if (destroyed) return null
        customizedVariable?.let {
            return when (it.getInt("action", 0)) {
                // Action 1 is a plain GET of the "url" extra; a missing URL cancels the request.
                1 -> Request.Builder().url(it.getString("url") ?: return null).build()
                2 -> {
                    // getString with a default also falls back when the key is absent, so callers
                    // only set id and ver to override them.
                    val appId = it.getString("id", "com.beldero.hear.app.odm.jabees.bhearing")
                    val versionName = it.getString("ver", "1.0.22")
                    // The body is a JSON object with AppId and Version, posted as
                    // application/json.
                    val msg = JSONObject().put("AppId", appId).put("Version", versionName).toString()
                    Request.Builder().url(it.getString("url", "https://store-check.example/api/hs/PostJudgeStoreAppVer"))
                            .post(RequestBody.create(MediaType.parse("application/json"), msg)).build()
                }
                else -> null
            }
        }
        return null
    }

    /**
     * Sends command 4 with the flag under "data" and logs whether sending succeeded.
     */
    private fun switchMusicEq(op: Boolean) {
        val data = Bundle()
        data.putBoolean("data", op)
        logDebug("switchMusicEQ: op=$op , how=${sendCommandWithData(4, data)}")
    }

    private fun openPreferences(prefsName: String): SharedPreferences {
        return BaseUtil.getPrefs(applicationContext, prefsName)
    }

    /**
     * Hides all four main sections and then shows the one for the page number: 1 options, 2
     * policy, 3 splash, 4 reminder; any other number leaves all of them hidden.
     */
    private fun showPage(page: Int) {
        findViewById<View>(ViewIds.main_policy).visibility = View.GONE
        findViewById<View>(ViewIds.main_splash).visibility = View.GONE
        findViewById<View>(ViewIds.main_remind).visibility = View.GONE
        findViewById<View>(ViewIds.main_option).visibility = View.GONE
        when (page) {
            1 -> {
                findViewById<View>(ViewIds.main_option).visibility = View.VISIBLE
                setTitle(R.string.title_app_alias)
                supportActionBar?.setDisplayHomeAsUpEnabled(true)
                // Makes onPrepareOptionsMenu run again so the Bluetooth item follows the option
                // page's visibility.
                invalidateOptionsMenu()
                // Each time page 1 is shown it starts an update check when the network is
                // available; the response reaches handleServerResponse as action 2.
                if (BaseUtil.isNetworkAvailable(applicationContext)) {
                    val verInfo = Bundle()
                    verInfo.putInt("action", 2)
                    cloudClient.handle(4, verInfo)
                }
            }
            2 -> {
                val policyText: TextView = findViewById(ViewIds.policy_text)
                if (Build.VERSION.SDK_INT < 24) {
                    // Android releases before API 24 only have the one-argument fromHtml; the same
                    // split is used for the checkbox and reminder text.
                    @Suppress("deprecation")
                    policyText.text = Html.fromHtml(getString(R.string.policy_text))
                } else {
                    policyText.text = Html.fromHtml(getString(R.string.policy_text), Html.FROM_HTML_MODE_LEGACY)
                }
                val policyChoice: CheckBox = findViewById(ViewIds.policy_choice)
                if (Build.VERSION.SDK_INT < 24) {
                    @Suppress("deprecation")
                    policyChoice.text = Html.fromHtml(getString(R.string.policy_agree_text))
                } else {
                    policyChoice.text = Html.fromHtml(getString(R.string.policy_agree_text), Html.FROM_HTML_MODE_LEGACY)
                }
                // LinkMovementMethod makes the links in the HTML text react to taps.
                findViewById<TextView>(ViewIds.policy_text).movementMethod = LinkMovementMethod.getInstance()
                findViewById<CheckBox>(ViewIds.policy_choice).movementMethod = LinkMovementMethod.getInstance()
                findViewById<View>(ViewIds.main_policy).visibility = View.VISIBLE
            }
            3 -> {
                findViewById<TextView?>(R.id.splash_app_ver)?.text = getString(R.string.splash_app_version, "1.0.22")
                // After 3000 ms the splash moves on to the reminder page (4) while remind is unset
                // or true, and to the options page (1) otherwise.
                handler.postDelayed({
                    // onDestroy removes this post, and the destroyed check also covers a run that
                    // was already under way.
                    if (destroyed) return@postDelayed
                    showPage(if (openPreferences("settings").getBoolean("remind", true)) 4 else 1)
                }, 3000)
                findViewById<View>(ViewIds.main_splash).visibility = View.VISIBLE
            }
            4 -> {
                val remindText: TextView = findViewById(ViewIds.remind_text)
                if (Build.VERSION.SDK_INT < 24) {
                    @Suppress("deprecation")
                    remindText.text = Html.fromHtml(getString(R.string.remind_text))
                } else {
                    remindText.text = Html.fromHtml(getString(R.string.remind_text), Html.FROM_HTML_MODE_LEGACY)
                }
                findViewById<TextView>(ViewIds.remind_text).movementMethod = LinkMovementMethod.getInstance()
                findViewById<View>(ViewIds.main_remind).visibility = View.VISIBLE
                setTitle(R.string.title_remind)
                // The reminder page disables the home (help) button, and page 1 enables it again.
                supportActionBar?.setDisplayHomeAsUpEnabled(false)
                invalidateOptionsMenu()
            }
        }
    }

    /**
     * 依裝置連線狀態更新選單的選中狀態及裝置狀態顯示。
     */
    private fun refreshDeviceState() {
        // Can be called from any thread; the work is posted to the UI thread and checks destroyed
        // again there, since teardown may happen in between.
        if (destroyed) return
        runOnUiThread(Runnable {
            if (destroyed) return@Runnable
            // The three radios mirror the same rules that handleClick uses when it resets them.
            findViewById<RadioButton>(ViewIds.option_func).isChecked = deviceConnected
            findViewById<RadioButton>(ViewIds.option_pair).isChecked = !deviceConnected && pairAvailable
            findViewById<RadioButton>(ViewIds.option_test).isChecked = deviceConnected && !isTesting
            var deviceStateText = R.string.main_device_disconnected
            var deviceStateIcon = R.drawable.ic_device_disconnected_sign
            if (deviceConnected) {
                deviceStateText = R.string.main_device_connected
                deviceStateIcon = R.drawable.ic_device_connected_sign
            }
            findViewById<TextView>(ViewIds.device_state).setText(deviceStateText)
            findViewById<TextView>(ViewIds.device_state).setCompoundDrawablesWithIntrinsicBounds(ContextCompat.getDrawable(applicationContext, deviceStateIcon), null, null, null)
        })
    }

    /**
     * Runs once per stored version code: when "code" is not 22, including on first install, it
     * marks pairing as available, saves the code and clears the other preference files.
     */
    private fun migrateStorage() {
        val version = openPreferences("version")
        // Int.MIN_VALUE as the default means a missing code never matches 22.
        if (version.getInt("code", Int.MIN_VALUE) == 22) return// skip
        pairAvailable = true
        // 記錄版本號，下次運行時不再執行
        version.edit().putInt("code", 22).apply()
        // 運行到此，表示可能是app版本更新，因此清除所有偏好設定
        for (prefs in arrayOf("authBt", "security", "data", "settings")) {
            // The "version" file is not in this list, so the code just saved survives the clear.
            openPreferences(prefs).edit().clear().apply()
        }
    }

    /**
     * Restores the last test time from preferences and then picks the first page: splash if the
     * policy was accepted, policy otherwise.
     */
    private fun restoreTestState() {
        // Long.MIN_VALUE marks a missing time, so only positive stored values count as a result.
        val testTime = openPreferences("data").getLong("testTime", Long.MIN_VALUE)
        // 如果有測試結果時間
        if (testTime > 0) {
            isTesting = true
            // Copies the time into the shared properties Bundle when the base class provides one.
            getProperties()?.putLong("testTime", testTime)
            showLastTestTime(testTime)
        }
        showPage(if (openPreferences("settings").getBoolean("agreePolicy", false)) 3 else 2)
    }

    override fun onChannelEvent(keyCode: Int, data: Bundle?) {
        super.onChannelEvent(keyCode, data)
        if (destroyed) return
        // Only keyCode -34 with data carries a link state; state 2 means connected, and any other
        // value clears deviceConnected.
        if (keyCode == -34 && data != null) {
            val linkState = data.getInt("state", 0)
            deviceConnected = 2 == linkState
            // The UI is refreshed only for states 2 and 0; other states change the flag without
            // redrawing until the next refresh, for example from onStart.
            if (linkState == 2 || linkState == 0) {
                logDebug("onDevice: call reOptUi")
                refreshDeviceState()
            }
        }
    }

    /**
     * Reacts to numbered status codes; several of them run the update check or the dialog paths by
     * hand.
     */
    override fun onStatusChanged(statusCode: Int) {
        super.onStatusChanged(statusCode)
        when (statusCode) {
            //clear app datas
            1 -> {
                // Unlike migrateStorage this also clears "version", so the next onCreate runs the
                // migration again.
                for (prefs in arrayOf("version", "authBt", "security", "data", "settings")) {
                    openPreferences(prefs).edit().clear().apply()
                }
            }
            3 -> logDebug("callInline")
            2 -> showPage(2) // 隱私權條款
            // Runs an update check with a fixed app id and version in place of the defaults in
            // createRequest.
            4 -> {
                if (BaseUtil.isNetworkAvailable(applicationContext)) {
                    val verInfo = Bundle()
                    verInfo.putInt("action", 2)
                    verInfo.putString("ver", "1.0.1")
                    verInfo.putString("id", "com.beldero.hear.app.odm.Hearingmore")
                    cloudClient.handle(4, verInfo)
                }
                logDebug("unitTest: call=$statusCode")
            }
            5 -> { // 呼叫網路請求
                if (BaseUtil.isNetworkAvailable(applicationContext)) {
                    val verInfo = Bundle()
                    verInfo.putInt("action", 2)
                    verInfo.putString("ver", "1.0.2.3")
                    verInfo.putString("id", "com.beldero.hear.app.odm.Hearingmore")
                    cloudClient.handle(4, verInfo)
                }
            }
            6 -> { // 對話視窗
                // Shows the bare update layout with no data bound and no click handling.
                val dialog: Dialog = AlertDialog.Builder(this).setView(LayoutInflater.from(applicationContext).inflate(R.layout.layout_view_update, contentRoot, false)).create()
                presentDialog(dialog)
            }
            7 -> {
                val fakeResult = JSONArray()
                for (index in 0..9) {
                    // Cycles through three logo links by (index + 1) % 3 over ten entries.
                    val logoUrl = when ((index + 1) % 3) {
                        1 -> "https://www.google.com/images/branding/googlelogo/2x/googlelogo_color_92x30dp.png"
                        2 -> "https://s1.yimg.com/rz/d/yahoo_frontpage_zh-Hant-TW_s_f_p_bestfit_frontpage_2x.png"
                        else -> "https://i2.bahamut.com.tw/baha_logo5.png"
                    }
                    fakeResult.put(JSONObject().put("LogoUrl", logoUrl).put("Store", "Index=$index").put("ForceUpdate", false).put("ServierVer", "1.0.22").put("Url", "https://www.google.com"))
                }
                // 模擬網路回應
                ThreadPool.executor.execute(Runnable {
                    val response = Response.Builder().code(200).protocol(Protocol.HTTP_2).request(Request.Builder().url("http://store-check.example/api/hs/PostJudgeStoreAppVer").build()).message("Simulate Web-Server response").body(ResponseBody.create(null, fakeResult.toString())).build()
                    val userVar = Bundle()
                    userVar.putInt("action", 2)
                    handleServerResponse(userVar, response)
                    // The response is closed after handling, since handleServerResponse reads it
                    // but does not close it.
                    BaseUtil.closeQuietly(response)
                })
            }
            8 -> {
                if (BaseUtil.isNetworkAvailable(applicationContext)) {
                    val verInfo = Bundle()
                    verInfo.putInt("action", 2)
                    cloudClient.handle(4, verInfo)
                }
            }
            // Runs status 4 after five seconds; onDestroy drops the post if the activity goes
            // first.
            9 -> handler.postDelayed({ onStatusChanged(4) }, 5000L)
        }
    }

    override fun initViews() {
        super.initViews()
        // The layout is set here, after the base initViews, so the findViewById calls in onCreate
        // can find their views.
        setContentView(R.layout.activity_layout_main)
    }

    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)
        logDebug("onActivityResult: requestCode=$requestCode")
        when (requestCode) {
            // Request code 3 is the test screen started from handleClick; EQ is turned back on
            // before any result checks, so it is restored even on cancel.
            3 -> {
                switchMusicEq(true)
                if (data == null) return
                if (resultCode != RESULT_OK) return
                val timestamp = data.getLongExtra("timestamp", Long.MIN_VALUE)
                // Only a timestamp of at least 1 counts; the Long.MIN_VALUE default marks a
                // missing extra.
                if (timestamp < 1L) return
                isTesting = true
                getProperties()?.putLong("testTime", timestamp)
                // The time is kept in memory, in the properties Bundle and in preferences, so
                // restoreTestState finds it on the next launch.
                openPreferences("data").edit().putLong("testTime", timestamp).apply()
                showLastTestTime(timestamp)
            }
        }
    }

    /**
     * Order matters here: the callback must be set before restoreTestState can lead to page 1,
     * which calls cloudClient.
     */
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        tag = "Main-Activity"
        setTitle(R.string.title_app_alias)
        supportActionBar?.setHomeAsUpIndicator(R.drawable.ic_help)
        logDebug("onCreate: isTouchSoundsEnabled=${AidHelper.getSystemSetting(contentResolver, Settings.System.SOUND_EFFECTS_ENABLED, 1) != 0}")
        // Logos cached by an earlier run are deleted, so the file check in handleServerResponse
        // only sees downloads from this run.
        FileUtils.deleteRecursively(File(cacheDir, "storeLogoDir"))
        cloudClient = CallbackRequest()
        cloudClient.setCallback(object : RequestCallback<Bundle> {
            override fun onResponse(customizedVariable: Bundle?, response: Response?) {
                handleServerResponse(customizedVariable, response)
            }

            override fun isSync(customizedVariable: Bundle?): Boolean {
                // Only requests whose Bundle sets sync to true run in line; a null Bundle counts
                // as asynchronous.
                return customizedVariable?.getBoolean("sync", false) ?: false
            }

            override fun buildRequest(customizedVariable: Bundle?): Request? {
                return createRequest(customizedVariable)
            }
        })
        val clickListener = View.OnClickListener { view -> handleClick(view) }
        findViewById<RadioButton>(ViewIds.option_pair).setOnClickListener(clickListener)
        findViewById<RadioButton>(ViewIds.option_test).setOnClickListener(clickListener)
        findViewById<RadioButton>(ViewIds.option_func).setOnClickListener(clickListener)
        findViewById<Button>(ViewIds.remind_next).setOnClickListener(clickListener)
        findViewById<Button>(ViewIds.policy_agree).setOnClickListener(clickListener)
        // Migration runs before restoreTestState, so a version change clears the stored test time
        // and policy choice before they are read.
        migrateStorage()
        restoreTestState()
    }

    override fun onDestroy() {
        // Returns early on a second call, so the teardown below runs only once.
        if (destroyed) return // not allow multi-calling
        destroyed = true
        logDebug("onDestroy")
        // Passing null removes every pending post, including the splash switch and delayed status
        // calls.
        handler.removeCallbacksAndMessages(null)
        // Resets cloudClient so that later requests are dropped; createRequest also returns null
        // once destroyed is set.
        cloudClient.reset()
        updateDialog?.dismiss()
        storeUpdates = null
        updateDialog = null
        super.onDestroy()
    }

    override fun onOptionsItemSelected(item: MenuItem?): Boolean {
        if (item?.itemId == android.R.id.home) {
            startActivitySafe(Intent(applicationContext, HelpActivity::class.java))
            return true
        }
        return super.onOptionsItemSelected(item)
    }

    /**
     * The Bluetooth menu item is visible only while the option page is showing.
     */
    override fun onPrepareOptionsMenu(menu: Menu?): Boolean {
        val optionBluetooth = menu?.findItem(R.id.action_bluetooth)
        if (optionBluetooth != null) {
            val mainOption:View = findViewById(ViewIds.main_option)
            optionBluetooth.isVisible = mainOption.visibility == View.VISIBLE
        }
        return super.onPrepareOptionsMenu(menu)
    }

    /**
     * A dialog dismissed in onStop is shown again here, because storeUpdates is kept until the
     * user acts on it or the activity is destroyed.
     */
    override fun onStart() {
        super.onStart()
        refreshDeviceState()
        showUpdateDialog() // 如果有資料，等待顯示
    }

    /**
     * Only the dialog goes here; storeUpdates stays for the next onStart.
     */
    override fun onStop() {
        super.onStop()
        updateDialog?.dismiss()
        updateDialog = null
    }
}
