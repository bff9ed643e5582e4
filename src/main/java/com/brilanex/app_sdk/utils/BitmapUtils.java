/*
 * Turns raw pixel data into an ARGB_8888 Bitmap and writes it to a file as PNG. The Buffer
 * overload copies pixels as they are, and the byte overload reorders RGBA bytes through
 * generateBitmapFromArrayRGBA. Both end in saveBitmap, which prints errors instead of throwing.
 */
package com.brilanex.app_sdk.utils;

import android.graphics.Bitmap;
import android.graphics.Color;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.nio.Buffer;

public class BitmapUtils {
	public static void byteArrayToPNG(File f, Buffer buf, int width, int height) {
		buf.rewind();
		Bitmap bmp = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
		bmp.copyPixelsFromBuffer(buf);

		saveBitmap(f, bmp);
	}

	public static void byteArrayToPNG(File f, byte[] rgba, int width, int height) {
		Bitmap bmp = generateBitmapFromArrayRGBA(rgba, width, height);
		saveBitmap(f, bmp);
	}

	public static Bitmap generateBitmapFromArrayRGBA(byte[] rgba, int width, int height) {
		int[] argb = new int[width * height];
		int i, mask = 0xff;

		if (rgba.length < argb.length * 4)
			throw new ArrayStoreException();

		// Input is R,G,B,A per pixel, but Color.argb takes alpha first, so byte 4i+3 leads.
		// Masking turns a byte such as -1 into 255.
		for (i = 0; i < argb.length; i++)
			argb[i] = Color.argb(rgba[4 * i + 3] & mask, rgba[4 * i] & mask, rgba[4 * i + 1] & mask,
					rgba[4 * i + 2] & mask);

		return Bitmap.createBitmap(argb, width, height, Bitmap.Config.ARGB_8888);
	}

	public static void saveBitmap(File f, Bitmap bmp) {
		FileOutputStream out = null;
		try {
			try {
				out = new FileOutputStream(f);
				bmp.compress(Bitmap.CompressFormat.PNG, 100, out);
			} catch (Exception e) {
				e.printStackTrace();
			} finally {
				if (out != null)
					out.close();
			}
		} catch (IOException e) {
			e.printStackTrace();
		}
	}
}
