/*
 * Stores one record's JSON text in a private app file named from the id, and reads or deletes it
 * later; writing and reading use UTF-8, and failures come back as false or null rather than
 * exceptions.
 */
package com.dalretec.miaodou.sdk.core.dao;

import android.content.Context;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;

/**
 * One open-door record kept in the app's files until it is uploaded.
 */
public class FileHelper {

	private final File file;

	public FileHelper(Context context, String id) {
		// The same id always maps to the same file, so a second save for an id replaces the first.
		file = new File(context.getFilesDir(), "md_record_" + id);
	}

	public boolean SaveLogToLocalDisk(String json) {
		try {
			FileOutputStream out = new FileOutputStream(file);
			try {
				out.write(json.getBytes("UTF-8"));
			} finally {
				out.close();
			}
			return true;
		} catch (IOException e) {
			return false;
		}
	}

	public boolean bIsFileExist() {
		return file.exists();
	}

	public String getJsonStringFromFile() {
		try {
			FileInputStream in = new FileInputStream(file);
			try {
				ByteArrayOutputStream buf = new ByteArrayOutputStream();
				byte[] b = new byte[1024];
				// read returns -1 at end of file, ending the loop; the buffer grows to hold the
				// whole file.
				for (int n; (n = in.read(b)) > 0; ) {
					buf.write(b, 0, n);
				}
				return buf.toString("UTF-8");
			} finally {
				in.close();
			}
		} catch (IOException e) {
			return null;
		}
	}

	public boolean delete() {
		return file.delete();
	}
}
