package com.dalretec.miaodou.sdk.core.task;

import android.content.Context;
import android.os.Handler;

import com.dalretec.miaodou.sdk.common.util.Logger;
import com.dalretec.miaodou.sdk.core.dao.FileHelper;
import com.dalretec.miaodou.sdk.core.dao.RecordsCache;

/**
 * Uploads open-door records: params {JSON array, record id}. On success the record's file is
 * deleted and its id dropped from RecordsCache.
 */
public class MyOpenDoorTask extends ServerTask {

	public MyOpenDoorTask(Context context, Handler handler) {
		super(context, handler);
	}

	@Override
	Object doInBackground(String[] params) {
		// params[0] is the JSON array and params[1] the record id. The file and cache entry are
		// removed only after the server accepts the upload, so a failed upload keeps both for a
		// later try.
		if (postData("/records", params[0])) {
			new FileHelper(context, params[1]).delete();
			new RecordsCache(context).removeRecords(params[1]);
		} else {
			Logger.LOGE("MyOpenDoorTask", "upload failed, record " + params[1]);
		}
		// A null result means done() is never posted for this task.
		return null;
	}
}
