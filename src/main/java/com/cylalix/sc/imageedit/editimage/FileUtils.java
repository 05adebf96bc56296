/*
 * Gives the path of a file in the editor's folder on external storage, creating the folder first.
 */
package com.cylalix.sc.imageedit.editimage;

import java.io.File;

import android.os.Environment;

/**
 * Files of the picture editor.
 */
public class FileUtils {
	private static final String FOLDER = "/scomm/editimage/";

	/**
	 * A File named name in the editor's picture folder (created when missing); the file itself is
	 * not created.
	 */
	public static File getEmptyFile(String name) {
		File folder = new File(Environment.getExternalStorageDirectory() + FOLDER);
		// mkdirs does nothing when the folder already exists.
		folder.mkdirs();
		return new File(folder, name);
	}
}
