package com.ralbelor.clickderm.util;

import android.net.Uri;
import android.os.ParcelFileDescriptor;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.UUID;

/**
 * File names, file kinds and stream copying.
 */
public class IOUtil {
	public static final String[] IMAGE_EXTENSIONS = { "jpg", "jpeg", "png", "gif", "bmp", "webp" };
	public static final String[] VIDEO_EXTENSIONS = { "mp4", "3gp", "webm", "mkv", "avi", "mov" };
	public static final String[] AUDIO_EXTENSIONS = { "mp3", "wav", "ogg", "m4a", "aac", "amr" };
	/**
	 * Sections of the resource screen in display order: resources still downloading, then the
	 * finished ones by kind, then those that could not be downloaded.
	 */
	public static final String[] FILE_CATEGORIES = { "Pending", "PDF", "Images", "Videos", "Audio",
			"Others", "Not download" };

	/**
	 * The text after the last dot of the last path segment, or "" when it has none.
	 */
	public static String getFileExtension(String name) {
		String last = fileNameFromURL(name);
		int dot = last.lastIndexOf('.');
		return dot < 0 ? "" : last.substring(dot + 1);
	}

	public static String fileNameFromURL(String url) {
		String last = Uri.parse(url).getLastPathSegment();
		// A URL with no path gives "".
		return last == null ? "" : last;
	}

	/**
	 * The local name of a downloaded resource: unique for the URL, ending in the URL's file name.
	 */
	public static String createNameFromURL(String url) {
		// A name-based UUID, so the same URL always maps to the same local name. The bytes use the
		// default charset.
		return UUID.nameUUIDFromBytes(url.getBytes()) + "_" + fileNameFromURL(url);
	}

	/**
	 * Fetches url into out. The file appears only once the whole body has arrived; on any failure
	 * nothing is left behind and false is returned.
	 */
	public static boolean downloadFile(String url, File out) {
		// The body goes to a ".part" file next to the target, so a partial download never has the
		// final name.
		File temp = new File(out.getPath() + ".part");
		try {
			HttpURLConnection conn = (HttpURLConnection) new URL(url).openConnection();
			try {
				if (conn.getResponseCode() != HttpURLConnection.HTTP_OK) {
					// Any status other than 200 returns false and writes nothing.
					return false;
				}
				InputStream in = conn.getInputStream();
				OutputStream os = new FileOutputStream(temp);
				try {
					copyAll(in, os);
				} finally {
					os.close();
				}
			} finally {
				conn.disconnect();
			}
			// The rename happens only after the copy finished and the file was closed.
			return temp.renameTo(out);
		} catch (IOException e) {
			return false;
		} finally {
			// This always runs. After a successful rename the temp file is gone, so this does
			// nothing.
			temp.delete();
		}
	}

	public static int parcelMode(String mode) {
		return ParcelFileDescriptor.parseMode(mode);
	}

	/**
	 * Copies everything from in to out and closes in; out stays open for the caller.
	 */
	public static long copyAll(InputStream in, OutputStream out) throws IOException {
		// The buffer is 64 KiB.
		byte[] buf = new byte[65536];
		long total = 0;
		int n;
		try {
			while ((n = in.read(buf)) != -1) {
				out.write(buf, 0, n);
				total += n;
			}
		} finally {
			// in is closed even when a write fails. out is flushed but left open.
			in.close();
		}
		out.flush();
		return total;
	}
}
