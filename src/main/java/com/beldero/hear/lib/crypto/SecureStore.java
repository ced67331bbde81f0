/*
 * Encrypts and decrypts strings passed in Bundles, using an RSA key pair and an AES key wrapped by
 * it. The constructor runs initKeys. On API 18 and above it keeps the RSA pair in the Android key
 * store; below that, it keeps the pair in the "security" SharedPreferences. It then stores a
 * random 16-byte AES key encrypted with the RSA public key. process dispatches request codes:
 * encrypt and decrypt read "data" and "mode" (AES-GCM or RSA) and return a new Bundle, or null on
 * any failure. One more code runs a self-test that only logs. lookup and apply both route into
 * process.
 */
package com.beldero.hear.lib.crypto;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.Build;
import android.os.Bundle;
import android.security.KeyPairGeneratorSpec;
import android.security.keystore.KeyGenParameterSpec;
import android.security.keystore.KeyProperties;
import android.text.TextUtils;

import com.beldero.hear.lib.codec.IndexedAccessor;
import com.beldero.hear.lib.codec.Resettable;
import com.beldero.hear.lib.util.Logger;

import java.io.IOException;
import java.math.BigInteger;
import java.security.InvalidAlgorithmParameterException;
import java.security.InvalidKeyException;
import java.security.Key;
import java.security.KeyFactory;
import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.security.KeyStore;
import java.security.KeyStoreException;
import java.security.NoSuchAlgorithmException;
import java.security.NoSuchProviderException;
import java.security.PrivateKey;
import java.security.PublicKey;
import java.security.SecureRandom;
import java.security.UnrecoverableKeyException;
import java.security.cert.CertificateException;
import java.security.spec.AlgorithmParameterSpec;
import java.security.spec.EncodedKeySpec;
import java.security.spec.InvalidKeySpecException;
import java.security.spec.PKCS8EncodedKeySpec;
import java.security.spec.X509EncodedKeySpec;
import java.util.ArrayList;
import java.util.Calendar;

import javax.crypto.BadPaddingException;
import javax.crypto.Cipher;
import javax.crypto.IllegalBlockSizeException;
import javax.crypto.NoSuchPaddingException;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;
import javax.security.auth.x500.X500Principal;

/**
 * 字符串加密存储
 */
public final class SecureStore implements IndexedAccessor, Resettable {
    /**
     * keyStore : 在API>=18时启用
     */
    private static final String keyStoreProvider = (getSdkVersion() < 18) ? "AndroidCAStore" : "AndroidKeyStore";

    /**
     * Request codes handled by process; any code other than these and the self-test code returns
     * null.
     */
    private static final int REQ_ENCRYPT = 5;
    private static final int REQ_DECRYPT = 6;

    // SharedPreferences 中的键
    private static final String KEY_SEC_AES_INFO = "520c4876-d5ae-4666-8a83-1a407dcf9ffb";
    private static final String KEY_SEC_RSA_PUBLIC = "f2f5c006-95ab-4ae1-912a-9d431ef47557";
    private static final String KEY_SEC_RSA_PRIVATE = "caa83a0d-6673-409a-a7e8-832b59f68934";
    /**
     * Holds the Base64 of the 12-byte IV made by generateAesKey, read only by getIv for the
     * decrypt fallback.
     */
    private static final String KEY_SEC_AES_IV = "54570fcf-d8b7-4606-8d25-47147297c5de";

    /**
     * Set only by reset, which uses it to act a single time.
     */
    private boolean initialized;
    /**
     * Loaded only in the API 18 and above branch of initKeys, where getRsaKey reads keys from it.
     */
    private KeyStore keyStore;
    private SharedPreferences prefs;

    // 参数 data 中的 数据编码模式
    private static final int ENCODE_MODE_AES = 1;
    /**
     * Values of the "mode" entry; processBundle uses AES when the entry is absent, and any other
     * value yields null.
     */
    private static final int ENCODE_MODE_RSA = 2;

    // GCM 随机向量长度与认证标签长度（字节）
    private static final int GCM_IV_LENGTH = 12;
    /**
     * Inputs shorter than IV plus tag, 12 + 16 = 28 bytes, are decrypted as data without an
     * embedded IV.
     */
    private static final int GCM_TAG_LENGTH = 16;

    public SecureStore(Context context) {
        try {
            // Any checked exception from key setup is printed and rethrown unchecked, so a
            // constructed instance has passed through initKeys.
            initKeys(context.getApplicationContext());
        } catch (Exception e) {
            e.printStackTrace();
            throw new RuntimeException("init fail !");
        }
    }

    /**
     * 判断SDK版本
     */
    private static int getSdkVersion() {
        return android.os.Build.VERSION.SDK_INT;
    }


    private String rsaEncrypt(byte[] data) throws InvalidKeyException, KeyStoreException, NoSuchAlgorithmException, UnrecoverableKeyException, InvalidKeySpecException, BadPaddingException, IllegalBlockSizeException, NoSuchPaddingException {
        PublicKey rsaPubKey = (PublicKey) getRsaKey(false); // 取出RSA公钥
        Cipher cipher = Cipher.getInstance("RSA/ECB/PKCS1Padding");
        cipher.init(Cipher.ENCRYPT_MODE, rsaPubKey);
        // The ciphertext is returned as Base64 text, the form rsaDecrypt decodes before
        // decrypting.
        return Base64Util.encodeBase64(cipher.doFinal(data)); // 使用Base64编码加密后的数据
    }

    private void initKeys(Context context) throws IOException, InvalidAlgorithmParameterException, InvalidKeyException, KeyStoreException, NoSuchAlgorithmException, NoSuchProviderException, UnrecoverableKeyException, CertificateException, InvalidKeySpecException, BadPaddingException, IllegalBlockSizeException, NoSuchPaddingException {
        final int apiVer = getSdkVersion();
        log("init: apiVer=" + apiVer);
        prefs = context.getSharedPreferences("security", Context.MODE_PRIVATE);
        // On API 18 and above the RSA entries are never written to prefs, so this return is taken
        // only after the pre-18 branch stored all three; keyStore then stays null, which getRsaKey
        // does not use below API 18.
        if (prefs.contains(KEY_SEC_AES_INFO)
                && prefs.contains(KEY_SEC_RSA_PUBLIC)
                && prefs.contains(KEY_SEC_RSA_PRIVATE)) {
            log("init: prefer-key exist !");
            return;
        }

        // 在API>=18时使用KeyStore
        if (apiVer >= 18) {
            // keyStoreProvider resolves to AndroidKeyStore here, since this branch needs API 18
            // and above.
            keyStore = KeyStore.getInstance(keyStoreProvider);
            keyStore.load(null);

            if (!keyStore.containsAlias("beldero")) {
                // Without the alias no existing RSA pair can unwrap an AES key held in prefs, so
                // every entry is dropped and a new AES key is made below.
                prefs.edit().clear().apply();

                AlgorithmParameterSpec aSpec;
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                    // PKCS1 padding is declared because the key store permits only the paddings
                    // listed here, and both RSA helpers use RSA/ECB/PKCS1Padding.
                    aSpec = new KeyGenParameterSpec.Builder(
                            "beldero",
                            KeyProperties.PURPOSE_ENCRYPT | KeyProperties.PURPOSE_DECRYPT)
                            .setDigests(KeyProperties.DIGEST_SHA256, KeyProperties.DIGEST_SHA512)
                            .setEncryptionPaddings(KeyProperties.ENCRYPTION_PADDING_RSA_PKCS1)
                            .build();
                } else if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR2) {
                    // Key generation before M needs a self-signed certificate, made valid from now
                    // for 50 years with serial number 10.
                    Calendar start = Calendar.getInstance();
                    Calendar end = Calendar.getInstance();
                    end.add(Calendar.YEAR, 50);
                    aSpec = new KeyPairGeneratorSpec.Builder(context)
                            .setAlias("beldero")
                            .setSubject(new X500Principal("CN=example-vendor"))
                            .setSerialNumber(BigInteger.TEN)
                            .setStartDate(start.getTime())
                            .setEndDate(end.getTime())
                            .build();
                } else {
                    throw new RuntimeException("AlgorithmParameterSpec is Null !");
                }

                log("init: generate rsa-key to KeyStore");
                KeyPairGenerator generator = KeyPairGenerator.getInstance("RSA", keyStoreProvider);
                generator.initialize(aSpec);
                // The provider stores the pair under the alias; the returned object is not kept
                // because getRsaKey reads the keys back from keyStore.
                generator.generateKeyPair();
            }
            // After the clear above this entry is always missing; when the alias already existed,
            // the stored AES key is kept.
            if (!prefs.contains(KEY_SEC_AES_INFO)) {
                generateAesKey(); //生成AES的key
            }
        } else {
            log("init: generate rsa-key to Prefer");

            // prefer 存储
            KeyPairGenerator kpGenerator = KeyPairGenerator.getInstance("RSA");
            // A 1024-bit key gives 128-byte ciphertexts and, with PKCS#1 v1.5's 11 bytes of
            // overhead, accepts at most 117 bytes of input, enough for the 16-byte AES key.
            kpGenerator.initialize(1024);
            KeyPair keyPair = kpGenerator.generateKeyPair();
            prefs.edit()
                    .putString(KEY_SEC_RSA_PUBLIC, Base64Util.encodeBase64(keyPair.getPublic().getEncoded()))
                    .putString(KEY_SEC_RSA_PRIVATE, Base64Util.encodeBase64(keyPair.getPrivate().getEncoded()))
                    .apply();
            generateAesKey();
        }
    }

    private byte[] getAesKey(boolean encode) throws InvalidKeyException, KeyStoreException, NoSuchAlgorithmException, UnrecoverableKeyException, InvalidKeySpecException, BadPaddingException, IllegalBlockSizeException, NoSuchPaddingException {
        // The key is the stored string unwrapped by rsaDecrypt with the RSA private key; only the
        // encrypt path calls generateAesKey when the entry is empty.
        String aesInfo = prefs.getString(KEY_SEC_AES_INFO, "");
        if (encode && TextUtils.isEmpty(aesInfo)) { // 编码过程中，如果尚未生成过密钥，则立即生成
            log("getAesKey: generate aes-key !");
            generateAesKey();
        }
        return rsaDecrypt(aesInfo);
    }

    private Bundle processBundle(int request, Bundle input) {
        if (input == null) {
            return null;
        }
        String content = input.getString("data");
        if (content == null) {
            return null;
        }
        Exception exception = null;
        String data = null;
        // Missing mode means AES; a mode other than 1 or 2 matches no case, leaves data null and
        // so yields null.
        int encodeMode = input.getInt("mode", ENCODE_MODE_AES);
        switch (encodeMode) {
            case ENCODE_MODE_AES:
                try {
                    if (request == REQ_ENCRYPT) {
                        data = aesGcmEncrypt(content);
                    } else if (request == REQ_DECRYPT) {
                        data = aesGcmDecrypt(content);
                    }
                } catch (Exception e) {
                    exception = e;
                }
                break;

            case ENCODE_MODE_RSA:
                try {
                    if (request == REQ_ENCRYPT) {
                        // RSA mode encrypts the UTF-8 bytes directly, so input length is limited
                        // by the key size, for example 117 bytes with the 1024-bit pre-18 key.
                        data = rsaEncrypt(content.getBytes("UTF-8"));
                    } else if (request == REQ_DECRYPT) {
                        data = new String(rsaDecrypt(content), "UTF-8");
                    }
                } catch (Exception ex) {
                    exception = ex;
                }
                break;
        }

        // Errors are only printed; the caller gets the same null as for any other failure.
        if (exception != null) {
            exception.printStackTrace();
        }
        if (data == null) { // 加密失败
            return null;
        }
        Bundle output = new Bundle();
        output.putString("data", data);
        // The mode is echoed so the response can be passed back as a decrypt request, which the
        // self-test does.
        output.putInt("mode", encodeMode);
        return output;
    }

    /**
     * 获取Rsa公钥/私钥
     *
     * @param priv true:私钥 | false:公钥
     */
    private Key getRsaKey(boolean priv) throws KeyStoreException, NoSuchAlgorithmException, UnrecoverableKeyException, InvalidKeySpecException {
        // On API 18 and above the private key comes from the key store entry and the public key
        // from its certificate; below that both are rebuilt from Base64 in prefs, PKCS#8 for
        // private and X.509 for public.
        if (getSdkVersion() >= 18) {
            return priv ? keyStore.getKey("beldero", null) : keyStore.getCertificate("beldero").getPublicKey();
        }
        byte[] keySpec = Base64Util.decodeBase64(prefs.getString(priv ? KEY_SEC_RSA_PRIVATE :
                KEY_SEC_RSA_PUBLIC, null));

        KeyFactory keyFactory = KeyFactory.getInstance("RSA");
        EncodedKeySpec keySpec2 = priv ? new PKCS8EncodedKeySpec(keySpec) : new X509EncodedKeySpec(keySpec);
        return priv ? keyFactory.generatePrivate(keySpec2) : keyFactory.generatePublic(keySpec2);
    }

    private byte[] getIv() {// 加密随机向量
        // The IV saved by generateAesKey, used only when aesGcmDecrypt falls back for data without
        // an embedded IV.
        return Base64Util.decodeBase64(prefs.getString(KEY_SEC_AES_IV, ""));
    }

    /**
     * 使用Rsa私钥解密
     *
     * @param base64Encrypted 密文（Base64编码）
     */
    private byte[] rsaDecrypt(String base64Encrypted) throws InvalidKeyException, KeyStoreException, NoSuchAlgorithmException, UnrecoverableKeyException, InvalidKeySpecException, BadPaddingException, IllegalBlockSizeException, NoSuchPaddingException {
        PrivateKey rsaPriKey = (PrivateKey) getRsaKey(true);// 取出RSA私钥
        Cipher cipher = Cipher.getInstance("RSA/ECB/PKCS1Padding");
        cipher.init(Cipher.DECRYPT_MODE, rsaPriKey);
        byte[] encrypted = Base64Util.decodeBase64(base64Encrypted); // 先进行Base64解码
        return cipher.doFinal(encrypted);
    }

    /**
     * AesGcm 加密
     *
     * @param plainText 明文
     */
    private String aesGcmEncrypt(String plainText) throws InvalidAlgorithmParameterException, InvalidKeyException, KeyStoreException, NoSuchAlgorithmException, UnrecoverableKeyException, InvalidKeySpecException, BadPaddingException, IllegalBlockSizeException, NoSuchPaddingException {
        byte[] iv = new byte[GCM_IV_LENGTH];
        // A new 12-byte IV on each call makes two encryptions of the same text come out different.
        new SecureRandom().nextBytes(iv); // 每次加密使用新的随机向量
        byte[] aesKey = getAesKey(true);
        SecretKeySpec spec = new SecretKeySpec(aesKey, "AES/GCM/NoPadding");
        Cipher cipher = Cipher.getInstance("AES/GCM/NoPadding");
        cipher.init(Cipher.ENCRYPT_MODE, spec, new IvParameterSpec(iv));
        // Text bytes use the platform default charset, the same default aesGcmDecrypt uses to
        // rebuild the string.
        byte[] encrypted = cipher.doFinal(plainText.getBytes());
        // The layout is IV followed by ciphertext and tag: for "Test AES" (8 bytes), with the
        // 16-byte tag GCM_TAG_LENGTH assumes, that is 12 + 8 + 16 = 36 bytes, or 48 Base64
        // characters.
        byte[] output = new byte[iv.length + encrypted.length]; // 随机向量 + 密文
        System.arraycopy(iv, 0, output, 0, iv.length);
        System.arraycopy(encrypted, 0, output, iv.length, encrypted.length);
        return Base64Util.encodeBase64(output);
    }

    /**
     * AesGcm 解密
     *
     * @param cipherText 密文
     */
    private String aesGcmDecrypt(String cipherText) throws InvalidAlgorithmParameterException, InvalidKeyException, KeyStoreException, NoSuchAlgorithmException, UnrecoverableKeyException, InvalidKeySpecException, BadPaddingException, IllegalBlockSizeException, NoSuchPaddingException {
        byte[] aesKey = getAesKey(false);
        SecretKeySpec spec = new SecretKeySpec(aesKey, "AES/GCM/NoPadding");
        Cipher cipher = Cipher.getInstance("AES/GCM/NoPadding");
        byte[] input = Base64Util.decodeBase64(cipherText);
        // Data of at least 28 bytes is first read as IV plus ciphertext. A tag mismatch raises
        // AEADBadTagException, which is a BadPaddingException. That is caught, and decryption
        // falls through to the stored IV.
        if (input.length >= GCM_IV_LENGTH + GCM_TAG_LENGTH) {
            try {
                // 密文前部为随机向量
                cipher.init(Cipher.DECRYPT_MODE, spec, new IvParameterSpec(input, 0, GCM_IV_LENGTH));
                return new String(cipher.doFinal(input, GCM_IV_LENGTH, input.length - GCM_IV_LENGTH));
            } catch (BadPaddingException e) {
                // 早期数据：使用已保存的随机向量
            }
        }
        // Fallback: the whole input is treated as ciphertext under the IV saved in prefs; inputs
        // under 28 bytes always take this path.
        byte[] iv = getIv();
        cipher.init(Cipher.DECRYPT_MODE, spec, new IvParameterSpec(iv));
        return new String(cipher.doFinal(input));
    }

    /**
     * 生成AES密码
     * <p>
     * 1.随机产生16字节的安全密码做为 AES 密码
     * 2.生成随机向量（用于 GCM 模式加密）
     * 3.使用 RSA-Pub 加密 Aes 密码
     * 4.保存 Aes-Pass
     * 5.保存 Aes-Iv
     */
    private void generateAesKey() throws InvalidKeyException, KeyStoreException, NoSuchAlgorithmException, UnrecoverableKeyException, InvalidKeySpecException, BadPaddingException, IllegalBlockSizeException, NoSuchPaddingException {
        // Replaces any earlier AES key and IV, so data encrypted under the old key no longer
        // decrypts; apply updates the in-memory prefs at once, so later reads in this process see
        // the new entries while the disk write runs in the background.
        log("generateAesKey");
        SecureRandom rnd = new SecureRandom();

        // 1.随机产生16字节的安全密码做为 AES 密码
        byte[] aesKey = new byte[16];
        // Sixteen random bytes make this an AES-128 key.
        rnd.nextBytes(aesKey);

        // 2.生成随机向量（用于 GCM 模式加密）
        byte[] aesIv = rnd.generateSeed(12);

        // 3.使用 RSA-Pub 加密 Aes 密码
        String encryptedAesKey = rsaEncrypt(aesKey);

        // 4.保存 Aes-Pass
        // 5.保存 Aes-Iv
        prefs.edit()
                .putString(KEY_SEC_AES_INFO, encryptedAesKey)
                .putString(KEY_SEC_AES_IV, Base64Util.encodeBase64(aesIv))
                .apply();
    }

    @Override
    public Object lookup(int key) {
        // No Bundle is passed, so the encrypt and decrypt codes return null here and only the
        // self-test code does any work.
        return processWithoutData(key);
    }

    public Bundle processWithoutData(int request) {
        return process(request, null);
    }

    public Bundle process(int request, Bundle data) {
        if (request == REQ_ENCRYPT || request == REQ_DECRYPT) {
            return processBundle(request, data);
        }
        // Self-test: round-trips a sample text through each mode, then encrypts one text three
        // times per mode and logs when the results differ; it returns null in every case.
        if (request == 0x80000001) {
            // 测试具体某种模式的加密
            for (int encodeMode : new int[]{1, 2}) {
                Bundle req = new Bundle();
                String plainText = encodeMode == ENCODE_MODE_AES ? "Test AES" : "Test RSA";
                log("exec: plainText=" + plainText);
                req.putInt("mode", encodeMode);
                req.putString("data", plainText);

                // An encrypt or decrypt failure in this loop ends the whole test early.
                Bundle encryptResp = process(REQ_ENCRYPT, req);
                if (encryptResp == null) {
                    log("exec: encrypt is Null !");
                    return null;
                }
                String cipherText = encryptResp.getString("data");
                log("exec: cipherText=" + cipherText);

                // encryptResp already holds these entries from processBundle; the response bundle
                // is reused as the decrypt request.
                encryptResp.putInt("mode", encodeMode);
                encryptResp.putString("data", cipherText);
                Bundle decryptResp = process(REQ_DECRYPT, encryptResp);

                if (decryptResp == null) {
                    log("exec: decrypt is Null !");
                    return null;
                }
                plainText = decryptResp.getString("data");
                log("exec: plainText=" + plainText);
            }

            for (int encodeMode : new int[]{1, 2}) {
                ArrayList<String> dataList = new ArrayList<>();
                for (int i = 0; i < 3; i++) {
                    Bundle req = new Bundle();
                    String plainText = "This's a test";
                    req.putInt("mode", encodeMode);
                    req.putString("data", plainText);

                    Bundle encryptResp = process(REQ_ENCRYPT, req);
                    if (encryptResp == null) {
                        log("exec: encrypt is Null !");
                        // A failed encryption is skipped, so fewer than three results may be
                        // compared.
                        continue;
                    }
                    String cipherText = encryptResp.getString("data");
                    dataList.add(cipherText);
                }

                // 比较多次加密的结果是否一致
                String last = null;
                // Each result is compared with the first; a new AES IV per call and random PKCS#1
                // v1.5 padding usually make them differ.
                for (String current : dataList) {
                    if (last == null) {
                        last = current;
                    } else if (!last.equals(current)) {
                        log("exec: not match !");
                    }
                }
            }
        }
        return null; // task finish
    }

    public void log(String message) {
        Logger.log("Security", message);
    }

    @Override
    public void reset() {
        // Only the first call acts: it drops prefs and keyStore, after which encrypt and decrypt
        // requests fail inside processBundle and return null.
        if (initialized) {
            return;
        }
        initialized = true;
        prefs = null;
        keyStore = null;
    }

    @Override
    public Object apply(int request, Object arg) {
        // arg must be a Bundle or null; any other type throws ClassCastException.
        return process(request, (Bundle) arg);
    }
}
