/*
 * Runs postData with the /firstUse path and the JSON in params[0], logs its return value, and
 * gives null as the task result.
 */
package com.dalretec.miaodou.sdk.core.task;

import android.content.Context;
import android.os.Handler;

import com.dalretec.miaodou.sdk.common.util.Logger;

/**
 * Posts the first-use record: params {json, id}.
 */
public class FirstUseTask extends ServerTask {

	public FirstUseTask(Context context, Handler handler) {
		super(context, handler);
	}

	@Override
	Object doInBackground(String[] params) {
		Logger.LOGI("FirstUseTask", "first use reported: " + postData("/firstUse", params[0]));
		return null;
	}
}
