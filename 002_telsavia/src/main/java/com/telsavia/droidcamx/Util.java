/*
 * Groups static helpers for logging, the app signature hash, "WxH" size parsing, Uri file names
 * and absolute differences. sendLogs captures recent logcat output into a gzip file in the app
 * files directory and reports failures by toast. It opens an email chooser only after the streams
 * are closed and some bytes were read.
 */
package com.telsavia.droidcamx;

import android.content.ContentResolver;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.pm.Signature;
import android.net.Uri;
import android.util.Log;
import android.widget.Toast;

import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.zip.GZIPOutputStream;

public class Util {
	/**
	 * Logs at error level under the tag "dc".
	 */
	static public void log(final String str) {
		Log.e("dc", str);
	}
	
	/**
	 * Discards its argument; sendLogs sends the text of the exceptions it swallows here.
	 */
	static public void ignore(String message) {
		// no-op, does nothing
	}

	/**
	 * Returns the hash code of the first signature the package manager reports for this app; any
	 * exception, such as one from an empty signature array, yields 0.
	 */
	static public int getSignatureHash(Context context) {
		Signature[] signatures = null;

		try {
			signatures = context.getPackageManager()
				.getPackageInfo(context.getPackageName(), PackageManager.GET_SIGNATURES)
				.signatures;
			return signatures[0].hashCode();
		} catch (Exception e) {
			return 0;
		}
	}

	/**
	 * Returns {width, height}. "Size: 1280X720@30" gives {1280, 720} because x matches in either
	 * case, and text without that form gives the defaults.
	 */
	static public int[] parseSize(String str, int defWidth, int defHeight) {
		int[] size = new int[2];
		Pattern p = Pattern.compile("[^\\d]*(\\d+)x(\\d+).*", Pattern.CASE_INSENSITIVE);
		Matcher m = p.matcher(str);

		if (m.find()) {
			size[0] = Integer.parseInt(m.group(1));
			size[1] = Integer.parseInt(m.group(2));
		} else {
			size[0] = defWidth;
			size[1] = defHeight;
		}

		return size;
	}

	static public String getFileName(Uri uri) {
		String path;
		if (ContentResolver.SCHEME_CONTENT.equalsIgnoreCase(uri.getScheme())) {
			// The escapes match in either case, so "...primary%3ADCIM%2Fkey.jks" yields "key.jks".
			path = uri.toString()
				.replaceAll("(?i)%3A", ":")
				.replaceAll("(?i)%2F", "/");
		} else if (ContentResolver.SCHEME_FILE.equalsIgnoreCase(uri.getScheme())) {
			path = uri.getPath();
		} else {
			return uri.toString();
		}

		String[] parts = path.split("/");
		parts = parts[parts.length - 1].split(":");
		return parts[parts.length - 1];
	}

	static public void sendLogs(Context context) {
		File dir = context.getFilesDir();
		String path = File.separator + "logcat";
		
		if (!dir.exists()) {
			if (!dir.mkdir()) {
				Toast.makeText(context, "Error accessing storage for log capture",
						Toast.LENGTH_LONG).show();
				return;
			}
		}

		Process p = null;
		int read = 0;
		int total = 0;
		byte[] buffer = new byte[4096];
		FileOutputStream fos = null;
		GZIPOutputStream zipStream = null;
		InputStream input;
		
		try {
			fos = new FileOutputStream(dir + path);
			OutputStream bufferedStream = new BufferedOutputStream(fos);
			zipStream = new GZIPOutputStream(bufferedStream);
			// Reads at most the last 9000 log lines and gzip-compresses them into the file as they
			// arrive.
			p = Runtime.getRuntime().exec("logcat -t 9000");
			input = p.getInputStream();
			while ((read = input.read(buffer)) >= 0) {
				total += read;
				zipStream.write(buffer, 0, read);
			}
			input.close();
		} catch (Exception e) {
			ignore(e.toString());
			Toast.makeText(context, "Error getting log capture", Toast.LENGTH_SHORT).show();
		} finally {
			if (p != null)
				p.destroy();
			try {
				// Closing the gzip stream writes its trailer and closes the buffered and file
				// streams beneath it, so this must finish before the file is shared.
				if (zipStream != null)
					zipStream.close();
				if (fos != null)
					fos.close();
			} catch (Exception e) {
				ignore(e.toString());
			}
		}

		// total counts uncompressed bytes read, so zero means logcat produced nothing to send.
		if (total <= 0) {
			Toast.makeText(context, "Error: Got an empty log capture", Toast.LENGTH_LONG).show();
			return;
		}
		
		// Names the written file through the content provider authority, reusing the same
		// "/logcat" path.
		Uri uri = Uri.parse("content://com.telsavia.droidcamx.provider" + path);
		
		Intent emailIntent = new Intent(Intent.ACTION_SENDTO);
		emailIntent.setData(Uri.parse("mailto:"));
		emailIntent.putExtra(Intent.EXTRA_EMAIL, new String[] { "support@mail.example" });
		emailIntent.putExtra(Intent.EXTRA_SUBJECT, "DroidCamX Logs");
		emailIntent.putExtra(Intent.EXTRA_STREAM, uri);

		context.startActivity(Intent.createChooser(emailIntent, "Email"));
	}
	
	/**
	 * Returns the absolute difference regardless of argument order: distance(3, 10) and
	 * distance(10, 3) both give 7.
	 */
	static public int distance(int first, int second) {
		return first > second ? first - second : second - first;
	}
}
