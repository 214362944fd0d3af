/*
 * Converts one NV21 camera frame to an ARGB_8888 bitmap using fixed-point YUV-to-RGB arithmetic.
 * The nv21 array must hold at least width*height*3/2 bytes: the Y plane followed by
 * half-resolution chroma.
 */
package com.selsaro.FoodBeverage;

import android.content.Context;
import android.graphics.Bitmap;

/**
 * 相机 NV21 帧转为 ARGB 位图
 */
public class NV21ToBitmap {
	public NV21ToBitmap(Context context) {
	}

	public Bitmap nv21ToBitmap(byte[] nv21, int width, int height) {
		int[] argb = new int[width * height];
		int frameSize = width * height;
		for (int j = 0; j < height; j++) {
			// Each pair of rows shares one row of interleaved V/U samples after the Y plane.
			int uvp = frameSize + (j >> 1) * width;
			int u = 0, v = 0;
			for (int i = 0; i < width; i++) {
				int y = Math.max((nv21[j * width + i] & 0xff) - 16, 0);
				// V and then U are read only on even columns, so each chroma pair covers two
				// horizontally adjacent pixels.
				if ((i & 1) == 0) {
					v = (nv21[uvp++] & 0xff) - 128;
					u = (nv21[uvp++] & 0xff) - 128;
				}
				// The coefficients are BT.601 factors times 1024, so every sum carries 10
				// fractional bits. With all bytes at 120, y is 104, u and v are -8, and the pixel
				// comes out as (108,130,104).
				int y1192 = 1192 * y;
				int r = clamp(y1192 + 1634 * v);
				int g = clamp(y1192 - 833 * v - 400 * u);
				int b = clamp(y1192 + 2066 * u);
				// The shifts move bits 10–17 of each clamped channel into the red, green and blue
				// bytes.
				argb[j * width + i] = 0xff000000 | ((r << 6) & 0xff0000) | ((g >> 2) & 0xff00) | ((b >> 10) & 0xff);
			}
		}
		return Bitmap.createBitmap(argb, width, height, Bitmap.Config.ARGB_8888);
	}

	private static int clamp(int c) {
		// 262143 is the largest 18-bit value, so after shifting each channel fits in one byte.
		return c < 0 ? 0 : Math.min(c, 262143);
	}
}
