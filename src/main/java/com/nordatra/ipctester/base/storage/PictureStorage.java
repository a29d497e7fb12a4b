/*
 * Saves, lists and deletes JPEG snapshots kept in a snapshot folder at the root of external
 * storage. A save first writes to a temporary file with a fixed prefix, then renames it to the
 * final name, adding .jpeg when missing. removePicture applies the same suffix rule, so it finds
 * what a save wrote.
 */
package com.nordatra.ipctester.base.storage;

import android.graphics.Bitmap;
import android.os.Environment;
import android.util.Log;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.FilenameFilter;
import java.io.IOException;
import java.util.Collections;
import java.util.List;

public class PictureStorage {

	/**
	 * The trailing separator lets a file name be appended directly.
	 */
	public static final String PICTURE_PATH = Environment.getExternalStorageDirectory() + File.separator + "snapshot" + File.separator;

	/**
	 * Returns null unless storage is mounted, read-only or not, and creates the folder when
	 * absent. The filter keeps names ending in jpeg, with or without a dot.
	 */
	public static String[] getPictrueList() {
		boolean available = false;
		String state = Environment.getExternalStorageState();
		if (Environment.MEDIA_MOUNTED.equals(state) || Environment.MEDIA_MOUNTED_READ_ONLY.equals(state)) {
			available = true;
		}

		if (!available) {
			return null;
		}

		Log.e("*****************", PICTURE_PATH);
		File file = new File(PICTURE_PATH);
		if (!file.exists()) {
			file.mkdirs();
		}

		return file.list(new FilenameFilter() {

			@Override
			public boolean accept(File dir, String filename) {
				return filename.endsWith("jpeg");
			}
		});
	}
	
	/**
	 * The list is cleared first, so it ends up empty when storage is unavailable; names are sorted
	 * lexically.
	 */
	public static void getPictrueList(List<String> result) {
		String[] pictures = getPictrueList();
		result.clear();
		if (pictures != null) {
			for (String picture : pictures) {
				result.add(picture);
			}
		}
		
		Collections.sort(result);
	}

	/**
	 * Needs writable mounted storage; returns true only when compress succeeded.
	 */
	public static boolean savePicture(Bitmap bitmap, String filename) {
		boolean result = false;
		String state = Environment.getExternalStorageState();
		if (!Environment.MEDIA_MOUNTED.equals(state)) {
			return result;
		}

		// This prefix differs from the tmp2$ used by the byte overload, so the two kinds of save
		// never share a temporary file.
		final String TMP_PREFIX = "tmp1$";
		String tmpFileName = TMP_PREFIX + filename;
		result = false;
		File file = new File(PICTURE_PATH + tmpFileName);
		file.getParentFile().mkdirs(); // the snapshot folder may not be made yet
		try (FileOutputStream fos = new FileOutputStream(file)) {
			result = bitmap.compress(Bitmap.CompressFormat.JPEG, 75, fos);
			fos.flush();
		} catch (FileNotFoundException e) {
			e.printStackTrace();
		} catch (IOException e) {
			e.printStackTrace();
		}

		if (result) {
			if (!filename.endsWith(".jpeg")) {
				filename += ".jpeg";
			}
			// The final name gets .jpeg, so saving "a" and saving "a.jpeg" write the same file.
			file.renameTo(new File(PICTURE_PATH + filename));
		} else {
			// On failure, the partly written temporary file is removed.
			file.delete();
		}

		return result;
	}

	/**
	 * The bytes are written unchanged, but the file still gets the .jpeg name.
	 */
	public static boolean savePicture(byte[] data, String filename) {
		boolean result = false;
		String state = Environment.getExternalStorageState();
		if (!Environment.MEDIA_MOUNTED.equals(state)) {
			return result;
		}

		final String TMP_PREFIX = "tmp2$";
		String tmpFileName = TMP_PREFIX + filename;
		result = false;
		File file = new File(PICTURE_PATH + tmpFileName);
		file.getParentFile().mkdirs(); // the snapshot folder may not be made yet
		try (FileOutputStream fos = new FileOutputStream(file)) {
			fos.write(data);
			fos.flush();
			result = true;
		} catch (FileNotFoundException e) {
			e.printStackTrace();
		} catch (IOException e) {
			e.printStackTrace();
		}

		if (result) {
			if (!filename.endsWith(".jpeg")) {
				filename += ".jpeg";
			}
			file.renameTo(new File(PICTURE_PATH + filename));
		} else {
			file.delete();
		}

		return result;
	}

	public static boolean removePicture(String filename) {
		boolean result = false;
		String state = Environment.getExternalStorageState();
		if (!Environment.MEDIA_MOUNTED.equals(state)) {
			return result;
		}

		// The same suffix rule as the saves; the method returns false when storage is not mounted
		// or the file is missing.
		if (!filename.endsWith(".jpeg")) {
			filename += ".jpeg";
		}
		File file = new File(PICTURE_PATH + filename);
		result = file.delete();
		return result;
	}
}
