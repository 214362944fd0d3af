/*
 * Converts between Bitmap and Base64 text: one way compresses the bitmap to full-quality JPEG
 * bytes and encodes them; the other decodes the text back to bytes and lets BitmapFactory build a
 * bitmap.
 */
package com.selsaro.FoodBeverage;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.util.Base64;

import java.io.ByteArrayOutputStream;
import java.io.IOException;

public class Base64BitmapUtil {

	/**
	 * bitmap 转换为 base64编码
	 */
	public static String bitmapToBase64(Bitmap bitmap) {
		// Stays null when the bitmap is null or writing the stream fails, so callers get null
		// rather than an exception.
		String result = null;
		ByteArrayOutputStream baos = null;
		try {
			if (bitmap != null) {
				baos = new ByteArrayOutputStream();
				bitmap.compress(Bitmap.CompressFormat.JPEG, 100, baos);

				baos.flush();
				baos.close();

				byte[] bitmapBytes = baos.toByteArray();
				// DEFAULT mode breaks the output into lines of 76 characters.
				result = Base64.encodeToString(bitmapBytes, Base64.DEFAULT);
			}
		} catch (IOException e) {
			e.printStackTrace();
		} finally {
			try {
				if (baos != null) {
					baos.flush();
					baos.close();
				}
			} catch (IOException e) {
				e.printStackTrace();
			}
		}
		return result;
	}

	/**
	 * base64编码 转换为 bitmap
	 */
	public static Bitmap base64ToBitmap(String base64Str) {
		byte[] bytes = Base64.decode(base64Str, Base64.DEFAULT);
		// BitmapFactory returns null when the bytes are not a decodable image.
		return BitmapFactory.decodeByteArray(bytes, 0, bytes.length);
	}
}
