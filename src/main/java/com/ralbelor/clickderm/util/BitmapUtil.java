package com.ralbelor.clickderm.util;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.media.ThumbnailUtils;

import java.io.IOException;
import java.io.InputStream;

/**
 * Decoding images at a reduced size.
 */
public class BitmapUtil {

	/**
	 * The smallest power-of-two sample size, at least minScale, that brings the image's longer
	 * side to maxSize pixels or less. The stream is read and closed.
	 */
	public static int scaleFor(InputStream in, int minScale, int maxSize) {
		BitmapFactory.Options options = new BitmapFactory.Options();
		// Only the size is read here. No pixels are decoded.
		options.inJustDecodeBounds = true;
		BitmapFactory.decodeStream(in, null, options);
		closeQuietly(in);
		int longest = Math.max(options.outWidth, options.outHeight);
		int scale = 1;
		// For example, a longest side of 4000 with maxSize 1080 goes 1, 2, 4 and returns 4, giving
		// 1000 px.
		while (scale < minScale || longest / scale > maxSize) {
			scale *= 2;
		}
		return scale;
	}

	/**
	 * Decodes the stream at 1/scale of its size and closes it.
	 */
	public static Bitmap loadScaled(InputStream in, int scale) {
		BitmapFactory.Options options = new BitmapFactory.Options();
		options.inSampleSize = scale;
		Bitmap bmp = BitmapFactory.decodeStream(in, null, options);
		closeQuietly(in);
		return bmp;
	}

	public static Bitmap extractThumbnail(Bitmap source, int width, int height) {
		return ThumbnailUtils.extractThumbnail(source, width, height);
	}

	private static void closeQuietly(InputStream in) {
		try {
			// A failing close is ignored, because the decoding is already done.
			in.close();
		} catch (IOException e) {
			// nothing left to read
		}
	}
}
