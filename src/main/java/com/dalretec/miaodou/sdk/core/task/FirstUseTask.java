package com.dalretec.miaodou.sdk.core.task;

import android.content.Context;
import android.os.Handler;

import com.dalretec.miaodou.sdk.common.httprequest.HttpRequestSender;
import com.dalretec.miaodou.sdk.common.util.CommonInfo;
import com.dalretec.miaodou.sdk.common.util.Logger;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;

/**
 * Posts the first-use record: params {json, id}.
 */
public class FirstUseTask extends ServerTask {

	public FirstUseTask(Context context, Handler handler) {
		super(context, handler);
	}

	@Override
	Object doInBackground(String[] params) {
		try {
			boolean ok = okReply(new HttpRequestSender().postForm(CommonInfo.SERVER_URL + "/firstUse", null,
					"data=" + URLEncoder.encode(params[0], "UTF-8"))) != null;
			Logger.LOGI("FirstUseTask", "first use reported: " + ok);
		} catch (UnsupportedEncodingException e) {
			Logger.LOGE("FirstUseTask", e.toString());
		}
		return null;
	}
}
