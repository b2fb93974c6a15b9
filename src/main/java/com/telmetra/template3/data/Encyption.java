package com.telmetra.template3.data;

import android.content.Context;
import android.util.Base64;

import com.telmetra.havenhealth.R;

import java.nio.charset.Charset;
import java.security.GeneralSecurityException;

import javax.crypto.Cipher;
import javax.crypto.spec.SecretKeySpec;

/**
 * Encrypts the fields that the app posts: AES/ECB/PKCS5Padding with the 16-character key
 * kEncryptionKey, the result in Base64 without line breaks.
 */
public class Encyption {

	public String encryptString(String text, Context context) {
		String key = context.getResources().getStringArray(R.array.kEncryptionKey)[0];
		try {
			Cipher cipher = Cipher.getInstance("AES/ECB/PKCS5Padding");
			cipher.init(Cipher.ENCRYPT_MODE, new SecretKeySpec(key.getBytes(Charset.forName("UTF-8")), "AES"));
			byte[] encrypted = cipher.doFinal(text.getBytes(Charset.forName("UTF-8")));
			return Base64.encodeToString(encrypted, Base64.NO_WRAP);
		} catch (GeneralSecurityException e) {
			throw new IllegalStateException(e);
		}
	}
}
