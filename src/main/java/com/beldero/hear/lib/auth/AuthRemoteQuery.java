/*
 * Sends one POST that asks the authorization service for a device's rights, and turns the reply
 * into a Bundle for the listener. buildRequest() reads the app id, MAC, auth type and licence from
 * the input Bundle and builds a JSON body, encrypting it only when "cipher" is true. onResponse()
 * decrypts the body, takes the JSON object carried inside its BTMacAddr field, and copies its
 * fields into a Bundle with "action" -7. The output keys (authCode, authFunc, authEcho,
 * echoBtScoDelay) are the ones AuthCache.put() expects.
 */
package com.beldero.hear.lib.auth;

import android.os.Build;
import android.os.Bundle;
import android.text.TextUtils;

import com.beldero.hear.lib.crypto.AesCipher;
import com.beldero.hear.lib.crypto.Base64Util;
import com.beldero.hear.lib.request.BundleRequest;
import com.beldero.hear.lib.request.Constants;
import com.beldero.hear.lib.request.RequestCallback;
import com.beldero.hear.lib.util.AuthUtil;
import com.beldero.hear.lib.util.BaseUtil;
import com.beldero.hear.lib.util.TransUtil;

import okhttp3.MediaType;
import okhttp3.Request;
import okhttp3.RequestBody;
import okhttp3.Response;

import org.json.JSONException;
import org.json.JSONObject;

import java.security.SecureRandom;

/**
 * 授权验证服务直接访问
 */

public final class AuthRemoteQuery extends BundleRequest {
    public AuthRemoteQuery() {
        super();
        this.callback = new RequestCallback<Bundle>() {
            @Override
            public void onResponse(Bundle conf, Response response) {
                // Uses the same resolution as buildRequest(), so the reported authType agrees with
                // the AuthRule that was sent, provided the same Bundle is passed in.
                final int authType = readAuthType(conf);

                log("onResponse: authRule=" + authType);
                final int httpCode = TransUtil.getResponseCode(response);
                log("onResponse: httpCode=" + httpCode);

                JSONObject json = null;
                try {
                    // 返回数据需先解密
                    String dec = decryptPayload(TransUtil.getBodyString(response));
                    if (!TextUtils.isEmpty(dec)) {
                        json = new JSONObject(dec);
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                } finally {
                    // The response is closed whether decryption and parsing succeed or throw.
                    BaseUtil.closeQuietly(response);
                }

                // Always holds authType, httpCode and action. When the body could not be decrypted
                // or parsed, authCode is absent, and the caller must treat that as no result.
                final Bundle data = new Bundle();
                data.putInt("authType", authType);
                data.putInt("httpCode", httpCode);
                data.putInt("action", -7);

                if (null != json) {
                    if (json.has("error")) {
                        data.putInt("authCode", json.optInt("error", Integer.MIN_VALUE));
                    }
                    if (json.has("features")) {
                        data.putInt("authFunc", json.optInt("features", Integer.MIN_VALUE));
                    }
                    if (json.has("voiceAssistant")) {
                        data.putInt("authEcho", json.optInt("voiceAssistant", Integer.MIN_VALUE));
                    }
                    if (json.has("recordDelayTime")) {
                        // 800 is used only when recordDelayTime is present but cannot be read as
                        // an int; when the key is absent, echoBtScoDelay is not set at all.
                        data.putInt("echoBtScoDelay", json.optInt("recordDelayTime", 800));
                    }
                }

                notifyListener(data);
            }

            @Override
            public boolean isSync(Bundle conf) {
                // Synchronous only when a config is given and its "sync" flag is true.
                return conf != null && conf.getBoolean("sync");
            }

            @Override
            public Request buildRequest(Bundle data) {
                final String url = data.getString("url", "http://auth.example/api/hs/GetAuthorityByMacAddr");
                if (TextUtils.isEmpty(url)) {
                    return null;
                }

                String appId = data.getString("id");
                if (TextUtils.isEmpty(appId)) {
                    appId = data.getString("AppId");
                }
                if (TextUtils.isEmpty(appId)) {
                    return null;
                }

                String btMac = data.getString("mac");
                if (TextUtils.isEmpty(btMac)) {
                    btMac = data.getString("macAddr");
                }
                if (TextUtils.isEmpty(btMac)) {
                    return null;
                }

                // Colons are removed, so "AA:BB:CC:DD:EE:FF" becomes "AABBCCDDEEFF"; a value made
                // only of colons and spaces fails the next check.
                btMac = btMac.replace(":", "").trim();
                if (TextUtils.isEmpty(btMac)) {
                    return null;
                }

                final int authType = readAuthType(data);

                String authPrefix = null;

                if (authType == 0) {
                    // LicenseKey 值可直接传 license，也可传 LicenseKey
                    String lic = data.getString("license");
                    if (TextUtils.isEmpty(lic)) {
                        lic = data.getString("LicenseKey");
                    }
                    // Only auth type 0 sends LicenseKey. For any other type authPrefix stays null,
                    // and putOpt leaves the key out of the body.
                    authPrefix = AuthUtil.extractPrefix(lic, 0);
                }

                String jsonBody = null;
                try {
                    final String name = Build.DEVICE;
                    final String fingerprint = Build.FINGERPRINT;
                    final String osVersion = Integer.toString(Build.VERSION.SDK_INT);

                    final JSONObject json = new JSONObject()
                            .put("AppId", appId)
                            .put("OSVersion", osVersion)
                            .put("AuthRule", authType)
                            .put("BTMacAddr", btMac)
                            .putOpt("LicenseKey", authPrefix)
                            .put("DeviceName", name)
                            .put("DeviceModel", fingerprint);

                    jsonBody = json.toString();
                } catch (JSONException e) {
                    e.printStackTrace();
                }

                // 发送请求是否要加密
                if (data.getBoolean("cipher")) {
                    jsonBody = encryptPayload(jsonBody);
                }

                if (TextUtils.isEmpty(jsonBody)) {
                    return null;
                }

                return new Request.Builder()
                        .post(RequestBody.create(MediaType.parse("application/json; charset=utf-8"), jsonBody))
                        .url(url)
                        .build();
            }
        };
    }

    private int readAuthType(Bundle conf) {
        return resolveAuthType(conf, 1);
    }

    /**
     * An explicit "authType" always wins. Without it, a "license" key selects 0, and otherwise the
     * default applies; readAuthType() passes 1. For example, {license:"X"} gives 0, while
     * {authType:2, license:"X"} gives 2.
     */
    private int resolveAuthType(Bundle conf, int def) {
        int type = def;

        if (conf != null) {
            if (conf.containsKey("authType")) {
                type = conf.getInt("authType", def);
            } else if (conf.containsKey("license")) {
                // 未指定 authType 但带有 license 时按 License 授权
                type = 0;
            }
        }

        return type;
    }

    // 加密请求内容，输出包含 data 与 iv 的 JSON
    private String encryptPayload(String payload) {
        if (TextUtils.isEmpty(payload)) {
            return null;
        }

        String transStr = null;
        byte[] iv16 = new byte[16];

        // A fresh random 16-byte IV is made for each call and sent Base64-encoded next to the
        // ciphertext, so the same payload encrypts differently each time.
        new SecureRandom().nextBytes(iv16);

        AesCipher cry = new AesCipher();

        String encStr = cry.setIv(iv16).encrypt(payload, Constants.key);

        try {
            JSONObject json = new JSONObject();
            json.put("data", encStr);
            json.put("iv", Base64Util.encodeBase64(cry.getIv()));
            transStr = json.toString();
        } catch (JSONException e) {
            e.printStackTrace();
        } finally {
            // Runs even when building the JSON fails, in which case this returns null.
            cry.reset();
        }

        return transStr;
    }

    /**
     * Expects {"iv":..., "data":...} encrypted with the same key as encryptPayload(), and returns
     * null on any parse or decrypt error.
     */
    private String decryptPayload(String jsonStr) {
        if (TextUtils.isEmpty(jsonStr)) {
            return null;
        }

        String dataStr = null;

        try {
            JSONObject json = new JSONObject(jsonStr);
            String iv = json.getString("iv");

            AesCipher cry = new AesCipher();

            String plain = cry.setIv(Base64Util.decodeBase64(iv)).decrypt(json.getString("data"), Constants.key);

            // BTMacAddr 的值是带转义引号的 JSON 字符串，需要去掉首尾引号并还原转义后再解析
            final String preMac = new JSONObject(plain).getString("BTMacAddr");
            // Strips one quote from each end, then turns \" into ". For example, "{\"error\":0}"
            // becomes {"error":0}, which is parsed and re-serialized as the result.
            String modifyMac = preMac;
            if (modifyMac != null) {
                if (modifyMac.startsWith("\"")) {
                    modifyMac = modifyMac.substring(1);
                }
                if (modifyMac.endsWith("\"")) {
                    modifyMac = modifyMac.substring(0, modifyMac.length() - 1);
                }
                modifyMac = modifyMac.replace("\\\"", "\"");
            }
            modifyMac = new JSONObject(modifyMac).toString();

            dataStr = modifyMac;
        } catch (Exception e) {
            e.printStackTrace();
        }

        return dataStr;
    }

}
