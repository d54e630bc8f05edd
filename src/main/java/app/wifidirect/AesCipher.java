package app.wifidirect;

import android.content.Context;
import android.content.SharedPreferences;
import android.util.Base64;

import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.SecureRandom;
import java.util.Arrays;

import javax.crypto.Cipher;
import javax.crypto.spec.SecretKeySpec;

/**
 * AesCipher – decrypts the peer ids that are kept encrypted, and gives this device's fixed address.
 */
public abstract class AesCipher {

    /**
     * Undoes AES encryption (AES/ECB/PKCS5Padding) of Base64 text under a key made from the first
     * 16 bytes of the key string's SHA-256; throws on what was not so encrypted.
     */
    public static String decrypt(String text, String key) throws Exception {
        byte[] hash = MessageDigest.getInstance("SHA-256").digest(key.getBytes(StandardCharsets.UTF_8));
        Cipher cipher = Cipher.getInstance("AES/ECB/PKCS5Padding");
        cipher.init(Cipher.DECRYPT_MODE, new SecretKeySpec(Arrays.copyOf(hash, 16), "AES"));
        return new String(cipher.doFinal(Base64.decode(text, Base64.NO_WRAP)), StandardCharsets.UTF_8);
    }

    /**
     * This device's address (five hex bytes, as a2:c4:53:7f:56), made once and kept.
     */
    public static String getFixedAddress(Context context) {
        SharedPreferences prefs = context.getSharedPreferences("japf", Context.MODE_PRIVATE);
        String address = prefs.getString("fxa", null);
        if (address == null) {
            byte[] bytes = new byte[5];
            new SecureRandom().nextBytes(bytes);
            StringBuilder sb = new StringBuilder();
            for (byte b : bytes) {
                sb.append(sb.length() > 0 ? ":" : "").append(String.format("%02x", b));
            }
            address = sb.toString();
            prefs.edit().putString("fxa", address).commit();
        }
        return address;
    }
}
