/*
 * Photo test: tapping start has the camera write a JPEG into the app's external cache,
 * onActivityResult re-encodes it, and a face detection request uploads its path. The JSON reply is
 * parsed on the activity thread for age, gender and strongest emotion. A report with per-ear gain
 * bundles and vital estimates then goes to the activity. Loading is shown during the upload and
 * cleared when the reply is handled. The stopped flag, cleared in onCreateView and set in
 * onDestroyView, makes late replies, compressions and uploads do nothing.
 */
package com.beldero.hear.app.aid.test;

import android.Manifest;
import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.provider.MediaStore;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.core.app.ActivityCompat;
import androidx.core.content.FileProvider;

import com.beldero.hear.app.aid.AidConfig;
import com.beldero.hear.app.aid.channel.ChannelScreen;
import com.beldero.hear.app.odm.jabees.bhearing.R;
import com.beldero.hear.lib.callback.BundleCallback;
import com.beldero.hear.lib.request.FaceDetectRequest;
import com.beldero.hear.lib.util.BaseUtil;
import com.beldero.hear.lib.util.BitmapLoader;
import com.beldero.hear.lib.util.VitalsCalculator;

import java.io.File;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.Locale;

import org.json.JSONArray;
import org.json.JSONObject;

public final class PhotoFragment extends ChannelScreen {

    private boolean stopped;

    /**
     * Holds the file-scheme Uri rather than the FileProvider one, so getPath yields a real file
     * path for compression, upload and the report.
     */
    private Uri photoUri = null;
    private FaceDetectRequest apiClient = null;

    private boolean male = false;
    /**
     * Stays NaN until a reply carries a valid age.
     */
    private double age = Double.NaN;
    private String emotion;

    /**
     * Returns true only when the permission is already granted. Otherwise it runs the guide, when
     * one is given and the system says a rationale is due, or else asks the system; either way it
     * returns false and the grant arrives later through the permission callback. A null activity
     * or an empty permission also gives false.
     */
    private boolean ensurePermission(final Activity activity, final String permission,
                                     int reqCode, final Runnable rolloutGuide) {
        if (activity == null) {
            return false;
        }
        if (TextUtils.isEmpty(permission)) {
            return false;
        }
        if (ActivityCompat.checkSelfPermission(activity, permission)
            == PackageManager.PERMISSION_GRANTED) {
            return true;
        }
        if (rolloutGuide != null // 判断是否需要向用户解释为什么需要申请该权限
            && ActivityCompat.shouldShowRequestPermissionRationale(
            activity, permission)) { // 已拒绝请求过该权限
            rolloutGuide.run();
        } else {
            ActivityCompat.requestPermissions(
                activity, new String[]{permission}, reqCode);
        }
        return false;
    }

    /**
     * 动态请求授权
     */
    private boolean requestPermission(String permission, int reqCode) {
        if (activity == null) {
            return false;
        }

        // 已获得某项权限
        if (ActivityCompat.checkSelfPermission(
            activity.getApplicationContext(), permission)
            == PackageManager.PERMISSION_GRANTED) {
            return true;
        }

        switch (0) {
            case 1: // ActivityCompat
                ensurePermission(activity, permission, -1, null);
                break;
            case 2: // ActivityCompat
                ensurePermission(activity, permission, 64 << 10, null);
                break;
            case 3: // Fragment
                requestPermissions(new String[]{permission}, -1);
                break;
            case 4: // Fragment
                requestPermissions(new String[]{permission}, 64 << 10);
                break;
            // The answer reaches onRequestPermissionsResult, which only takes a photo for code 2
            // with write-storage granted.
            default: // Fragment
                // 申请在回调方法onRequestPermissionsResult中处理
                requestPermissions(new String[]{permission}, reqCode);
                break;
        }
        return false;
    }

    /**
     * Creates the "Photo" folder under the external cache dir when it is missing, and returns null
     * if there is no activity or mkdirs fails. The name is IMG_ plus the local time to the second,
     * so two calls in the same second give the same path. Three y letters still print the full
     * year, since only two letters truncate it.
     */
    private File getOutFile() {
        if (activity == null) {
            return null;
        }
        final File _dir = new File(activity.getExternalCacheDir(), "Photo");
        if (!_dir.isDirectory() && !_dir.mkdirs()) {
            logDebug("getOutFile: mkdirs fail !");
            return null;
        }
        final String _time = new SimpleDateFormat("yyyMMdd_HHmmss", Locale.getDefault()).format(new Date());
        return new File(_dir.getPath() + File.separator + "IMG_" + _time + ".jpg");
    }

    /**
     * Expects a file-scheme Uri, because getPath is used as a filesystem path. Returns the Uri of
     * the re-encoded JPEG, or null when stopped, when the path is empty or missing, or when
     * loading or saving fails. Once loaded, the bitmap is recycled whether or not saving worked.
     */
    private Uri compressPhoto(Uri uri) {
        if (stopped) {
            return null;
        }
        if (uri == null) {
            return null;
        }
        final String _path = uri.getPath();
        logDebug("onCompress: path=" + _path);
        if (TextUtils.isEmpty(_path)) {
            logDebug("onCompress: path Null");
            return null;
        }

        final File _inFile = new File(_path);
        if (!_inFile.isFile()) {
            logDebug("onCompress: not found");
            return null;
        }
        final Bitmap _bitmap = BitmapLoader.load(_path, 10);
        if (_bitmap == null) {
            logDebug("onCompress: bitmap Null");
            return null;
        }

        File _outFile = _inFile;
        // The original is deleted before saving, so the new JPEG normally takes its path. If
        // deletion fails, a fresh getOutFile path is used instead. After a successful delete, a
        // failed save leaves no image and the method returns null.
        if (!_inFile.delete()) {
            logDebug("onCompress: rebuild outFile");
            _outFile = getOutFile();
        }

        Uri _uri = null;
        if (BaseUtil.saveBitmap(_bitmap, Bitmap.CompressFormat.JPEG, _outFile)) {
            _uri = Uri.fromFile(_outFile);
        } else {
            logDebug("onCompress: save bitmap fail");
        }

        _bitmap.recycle();
        return _uri;
    }

    // 是否大于等于 Android 7.0 版本
    private boolean needsFileProvider() {
        return Build.VERSION.SDK_INT >= 24;
    }

    /**
     * photoUri is set before launching the camera so that onActivityResult can find the file the
     * camera writes. If no file can be made, nothing launches.
     */
    private void takePhoto() {
        if (activity == null) {
            return;
        }
        Intent _intent;

        // >= 7.0 需要创建一个 FileProvider 提供那个唯一的Content Provider 提供一个合法uri
        final Context _context = activity.getApplicationContext();
        final File _file = getOutFile();
        if (_file == null) {
            return;
        }
        photoUri = Uri.fromFile(_file);

        Uri _uri = photoUri;
        if (needsFileProvider()) {
            _uri = FileProvider.getUriForFile(_context,
                _context.getPackageName() + ".fileProvider", _file);
        }

        _intent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
        _intent.putExtra(MediaStore.EXTRA_OUTPUT, _uri);

        switch (0) {
            case 1: // Fragment
                startActivity(_intent);
                break;
            case 2: // Fragment
                startActivityForResult(_intent, -1);
                break;
            case 3: // Fragment
                startActivityForResult(_intent, -2);
                break;
            case 4: // Fragment
                startActivityForResult(_intent, 65536);
                break;
            case 5: // Fragment
                startActivityForResult(_intent, 1);
                break;
            case 6: // Activity
                activity.startActivityForResult(_intent, -1);
                break;
            case 7: // Activity
                activity.startActivityForResult(_intent, -2);
                break;
            case 8: // Activity
                activity.startActivityForResult(_intent, 65536);
                break;
            case 9: // Activity
                activity.startActivityForResult(_intent, 1);
                break;
            default:
                // Request code 1 is the one onActivityResult handles.
                startActivityForResultSafe(_intent, 1);
                break;
        }
    }

    /**
     * Picks the key with the highest score. Missing keys count as 0, and ties go to the later key
     * because only strictly lower scores are skipped; for example, happiness 0.4 and neutral 0.4
     * yield neutral. Returns null for a null object or when every score is below -1.
     */
    private String parseEmotion(final JSONObject emotion) {
        if (emotion == null) {
            return null;
        }
        final String keys[] = new String[]{
            "anger", "contempt", "disgust", "fear",
            "happiness", "neutral", "sadness", "surprise"
        };
        double _score, _max = -1;
        int _index = -1;
        for (int k = 0; k < keys.length; k++) {
            _score = emotion.optDouble(keys[k], 0);
            if (_score < _max) {
                continue;
            }
            _max = _score;
            _index = k;
        }
        if (_index < 0) {
            return null;
        }

        int _codePoint;
        final String _key = keys[_index];
        if ("anger".equals(_key)) {
            _codePoint = 0x1F621;
        } else if ("contempt".equals(_key)) {
            _codePoint = 0x1F612;
        } else if ("disgust".equals(_key)) {
            _codePoint = 0x1F629;
        } else if ("fear".equals(_key)) {
            _codePoint = 0x1F628;
        } else if ("happiness".equals(_key)) {
            _codePoint = 0x1F606;
        } else if ("neutral".equals(_key)) {
            _codePoint = 0x1F601;
        } else if ("sadness".equals(_key)) {
            _codePoint = 0x1F62d;
        } else if ("surprise".equals(_key)) {
            _codePoint = 0x1F631;
        } else {
            _codePoint = -1;
        }
        if (_codePoint == -1) {
            return null;
        }
        // Character.toChars gives the surrogate pair these code points need, so the String has two
        // chars but holds one character.
        return new String(Character.toChars(_codePoint));
    }

    // 显示测试报告
    private void showResult() {
        if (stopped) {
            return;
        }
        // 获取age和gender的频率参数 有效 显示频率表格
        ArrayList<Bundle> array = VitalsCalculator.gainBundles(
            age, male, AidConfig.getFrequencies(4));
        ArrayList<Bundle> bundles = null;
        // If gainBundles gives null, "data" is sent as null.
        if (array != null) {
            bundles = new ArrayList<>();
            // Each gain bundle is copied once per ear, ear 1 first and then ear 2, so three
            // frequencies give six bundles. A null entry ends the method, so no report is sent at
            // all.
            for (int ear : new int[]{1, 2}) {
                for (Bundle b : array) {
                    if (b == null) {
                        return;
                    }
                    Bundle nb = new Bundle(b);
                    nb.putInt("ear", ear);
                    bundles.add(nb);
                }
            }
        }

        // Age is truncated for display, so 34.7 shows as 34. The emotion line is added only when
        // parseEmotion produced text.
        String content = getString(R.string.test_photo_info_age) + " : " + (int) age + "\n" +
                getString(R.string.label_gender) + " : " + getString(
                male ? R.string.label_male : R.string.label_female) + "\n" +
                getString(R.string.test_photo_info_mhr) + " : " +
                VitalsCalculator.estimateTarget(age, male) + "\n" +
                getString(R.string.test_photo_info_bp) + " : " +
                VitalsCalculator.bloodPressure(age, male) + "\n" +
                getString(R.string.test_photo_info_hr) + " : " +
                VitalsCalculator.heartRateRange(age);
        if (!TextUtils.isEmpty(emotion)) {
            content += "\n" + getString(R.string.test_photo_info_em) + " : " + emotion;
        }

        // The report carries the gain bundles under "data", the text under "text" and the photo
        // path under "image".
        Bundle report = createActionBundle(-1);
        report.putInt("type", 7);
        report.putParcelableArrayList("data", bundles);
        report.putString("text", content);
        report.putString("image", photoUri != null ? photoUri.getPath() : null);
        sendToActivity(report);
    }

    // 解析返回的json
    private void onResponse(final String json) {
        if (stopped) {
            return;
        }
        // emotional becomes true only when both age and gender are present. Past the stopped
        // check, early returns and exceptions inside try still reach finally, so loading is
        // cleared and either the report or the failure toast follows.
        boolean emotional = false;
        JSONArray _a;
        try {
            if (TextUtils.isEmpty(json)) {
                return;
            }
            _a = new JSONArray(json);
            if (_a.length() < 1) {
                return;
            }
            JSONObject _o = _a.getJSONObject(0).optJSONObject("faceAttributes");
            if (_o == null) {
                return;
            }
            // 人脸检测出年龄、性别、情绪
            age = _o.optDouble("age", Double.NaN);
            final String g = _o.optString("gender", null);
            // Any gender other than "male", including a missing one, leaves male false.
            male = "male".equals(g);
            if (Double.isNaN(age) || g == null) {
                logDebug("onResponse: invalid face-attributes");
            } else {
                // A missing emotion object still shows the report, without an emotion.
                emotional = true;
                emotion = parseEmotion(_o.optJSONObject("emotion")); // 解析表情
            }
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            setLoading(false);
            if (emotional) {
                showResult(); // 显示检测报告
            } else {
                showToastById(R.string.test_photo_fail); // 显示提示信息
            }
        }
    }

    // 上传照片进行人脸识别
    private void uploadPhoto(Uri uri) {
        if (stopped) {
            return;
        }
        if (uri == null) {
            return;
        }
        final String _path = uri.getPath();
        if (TextUtils.isEmpty(_path)) {
            return;
        }

        // The client and its listener are made once and then reused. A reply whose action is not
        // -7 passes null to onResponse, which ends in the failure toast.
        if (apiClient == null) {
            apiClient = new FaceDetectRequest();
            apiClient.setListener(new BundleCallback() {
                @Override
                public void onValue(Bundle bundle) {
                    String data = null;
                    if (bundle != null) {
                        if (-7 == bundle.getInt("action", Integer.MIN_VALUE)) {
                            data = bundle.getString("data", null);
                        }
                    }
                    // 解析json
                    final String response = data;
                    // Parsing and UI work are handed to runOnActivity rather than run on the
                    // callback's thread.
                    runOnActivity(new Runnable() {
                        @Override
                        public void run() {
                            onResponse(response);
                        }
                    });
                }
            });
        }

        // Paired with setLoading(false) in the finally block of onResponse.
        setLoading(true);
        Bundle data = new Bundle();
        data.putString("data", _path);
        // Only the file path is sent; AidConfig adds the face API parameters to the bundle.
        apiClient.handle(4, AidConfig.addFaceApiParams(data));
    }

    /**
     * Maps loading to action 1 and not loading to action 2.
     */
    private void setLoading(boolean loading) {
        sendToActivity(createActionBundle(loading ? 1 : 2));
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        super.onCreateView(inflater, container, savedInstanceState);
        stopped = false; // a view made again takes photos again
        return inflater.inflate(R.layout.layout_test_photo, container, false);
    }

    @Override
    public void onActivityResult(int reqId, int resCode, Intent data) {
        super.onActivityResult(reqId, resCode, data);
        logDebug("onActivityResult: requestCode=" + reqId);
        // Only code 1 from takePhoto is handled. A result other than OK leaves the file as it is
        // and does nothing.
        if (reqId == 1) {
            if (resCode == Activity.RESULT_OK) {
                // 图片压缩
                photoUri = compressPhoto(photoUri);
                uploadPhoto(photoUri);
            }
        }
    }

    @Override
    public void onRequestPermissionsResult(int reqId, String[] permissions, int[] results) {
        super.onRequestPermissionsResult(reqId, permissions, results);
        logDebug("onRequestPermissionResult: requestCode=" + reqId);
        // Acts only on code 2 with a single granted write-storage permission, and then starts the
        // camera directly.
        if (reqId == 2
            && permissions.length == 1
            && results[0] == PackageManager.PERMISSION_GRANTED) {
            if (Manifest.permission.WRITE_EXTERNAL_STORAGE.equals(permissions[0])) {
                logDebug("onRequestPermissionResult: call onTake()");
                takePhoto();
            }
        }
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        view.findViewById(R.id.photo_start).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (v.getId() == R.id.photo_start) {
                    takePhoto();
                }
            }
        });
    }

    @Override
    public void onDestroyView() {
        // The guard makes teardown run once per view. stopped also makes later responses,
        // compressions and uploads return early.
        if (stopped) {
            return;
        }
        stopped = true;

        // reset is called before the reference is dropped, and a later uploadPhoto builds a new
        // client.
        if (apiClient != null) {
            apiClient.reset();
        }
        apiClient = null;

        photoUri = null;
        emotion = null;
        super.onDestroyView();
    }
}
