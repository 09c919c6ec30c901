/*
 * Keeps record ids in one comma-joined string under a single SharedPreferences key; each change
 * reads the whole list, edits it and writes it back with commit.
 */
package com.dalretec.miaodou.sdk.core.dao;

import android.content.Context;
import android.content.SharedPreferences;
import android.text.TextUtils;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/**
 * Ids of open-door records not yet uploaded, kept as comma-separated text in SharedPreferences.
 */
public class RecordsCache {

	private static final String KEY = "ids";

	private final SharedPreferences prefs;

	public RecordsCache(Context context) {
		prefs = context.getSharedPreferences("md_records", Context.MODE_PRIVATE);
	}

	//加入id, 已有时返回false
	//Adds the id; false when it is already there
	public boolean addRecords(String id) {
		// Locks on the class, not the instance, so two RecordsCache objects over the same
		// preferences cannot interleave their read-edit-write and drop an id.
		synchronized (RecordsCache.class) {
			List<String> ids = getAllRecordsList();
			if (ids.contains(id)) {
				return false;
			}
			ids.add(id);
			return save(ids);
		}
	}

	public void removeRecords(String id) {
		synchronized (RecordsCache.class) {
			List<String> ids = getAllRecordsList();
			if (ids.remove(id)) {
				save(ids);
			}
		}
	}

	public String getAllRecords() {
		return prefs.getString(KEY, "");
	}

	public List<String> getAllRecordsList() {
		String all = getAllRecords();
		// An empty stored string gives an empty list, since "".split(",") would give one empty id.
		return all.length() == 0 ? new ArrayList<String>() : new ArrayList<String>(Arrays.asList(all.split(",")));
	}

	private boolean save(List<String> ids) {
		// commit writes synchronously and returns whether it succeeded, which addRecords passes
		// back.
		return prefs.edit().putString(KEY, TextUtils.join(",", ids)).commit();
	}
}
