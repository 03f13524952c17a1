/*
 * Groups static helpers over the AppUtils preferences and a password cipher. encrypt and decrypt
 * are a pair: AES in CBC mode with PKCS5 padding, under a key derived from a fixed string, so
 * decrypt finds the same key as encrypt without it being stored. The other helpers each read or
 * write one preference, and redirectToLogin restarts the task at MainActivity.
 */
package com.sellevex.estorage.util;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.util.Base64;

import com.sellevex.estorage.MainActivity;
import com.sellevex.estorage.model.UploadFolder;
import com.sellevex.fileapi.AppUtils;

import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.SecureRandom;

import javax.crypto.Cipher;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;

/**
 * Session helpers kept in the app's preferences: the saved password (encrypted so that the app can
 * log in again), the language-changed flag, the upload folder and the way back to login.
 */
public class SessionPrefs {
    private static final String KEY_LANGUAGE_CHANGED = "languageChanged";
    private static final String KEY_UPLOAD_FOLDER = "uploadFolder";
    private static final String CIPHER = "AES/CBC/PKCS5Padding";

    private static SecretKeySpec key() throws Exception {
        byte[] digest = MessageDigest.getInstance("SHA-256").digest("com.afteroffice.estorage.session".getBytes(StandardCharsets.UTF_8));
        // Only the first 16 of the 32 digest bytes are used, which gives a 128-bit AES key.
        return new SecretKeySpec(digest, 0, 16, "AES");
    }

    /** Returns the IV and the cipher text together in Base64, or null for a null password. */
    public static String encrypt(String password) {
        if (password == null) return null;
        try {
            byte[] iv = new byte[16];
            // Each call draws a new random IV, so the same password gives a different string every
            // time; compare passwords after decrypt, not the sealed strings.
            new SecureRandom().nextBytes(iv);
            Cipher cipher = Cipher.getInstance(CIPHER);
            cipher.init(Cipher.ENCRYPT_MODE, key(), new IvParameterSpec(iv));
            byte[] sealed = cipher.doFinal(password.getBytes(StandardCharsets.UTF_8));
            // The output is 16 IV bytes followed by the cipher text. A 5-byte password pads to one
            // 16-byte block, so the result is 32 bytes, or 44 Base64 characters.
            byte[] out = new byte[iv.length + sealed.length];
            System.arraycopy(iv, 0, out, 0, iv.length);
            System.arraycopy(sealed, 0, out, iv.length, sealed.length);
            return Base64.encodeToString(out, Base64.NO_WRAP);
        } catch (Exception e) {
            throw new IllegalStateException(e);
        }
    }

    /** The password that encrypt sealed, or null when there is none or it cannot be read. */
    public static String decrypt(String hash) {
        if (hash == null) return null;
        try {
            byte[] in = Base64.decode(hash, Base64.NO_WRAP);
            Cipher cipher = Cipher.getInstance(CIPHER);
            // The first 16 bytes are the IV and the rest is the cipher text, the layout that
            // encrypt writes.
            cipher.init(Cipher.DECRYPT_MODE, key(), new IvParameterSpec(in, 0, 16));
            return new String(cipher.doFinal(in, 16, in.length - 16), StandardCharsets.UTF_8);
        } catch (Exception e) {
            // Bad Base64, input shorter than 16 bytes and wrong padding all end here and give
            // null.
            Logger.log(e.getLocalizedMessage());
            return null;
        }
    }

    /** Opens the login screen in a new task and closes the activity. */
    public static void redirectToLogin(Activity activity) {
        Intent intent = new Intent(activity, MainActivity.class);
        // Clearing the task drops every open screen, so back cannot return to a screen of the old
        // session.
        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
        activity.startActivity(intent);
        activity.finish();
    }

    public static boolean isLanguageChanged(Context context) {
        return AppUtils.getPreferences(context).getBoolean(KEY_LANGUAGE_CHANGED, false);
    }

    public static void setLanguageChanged(Context context, boolean changed) {
        // apply writes to disk in the background, unlike the commit calls elsewhere, but later
        // reads see the new value at once.
        AppUtils.getPreferences(context).edit().putBoolean(KEY_LANGUAGE_CHANGED, changed).apply();
    }

    /** The server folder that uploads go to, "Private" unless another was saved. */
    public static UploadFolder getUploadFolder(Context context) {
        return new UploadFolder(AppUtils.getPreferences(context).getString(KEY_UPLOAD_FOLDER, "Private"), 0);
    }
}
