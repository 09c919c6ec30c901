package com.dalretec.miaodou.sdk.core.task;

import android.content.Context;
import android.os.Handler;

import com.dalretec.miaodou.sdk.common.httprequest.HttpRequestSender;
import com.dalretec.miaodou.sdk.common.util.CommonInfo;
import com.dalretec.miaodou.sdk.core.model.BigSurprise;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.Map;

/**
 * Asks for the surprises of params {userId, community, timeStamp} and hands the List<BigSurprise>
 * to the callback on the handler's thread (the main looper when none is given).
 */
public class GetBigSurprise extends ServerTask {

	public interface TaskUiCallback {
		void onTaskDone(Object result);
	}

	private final TaskUiCallback callback;

	public GetBigSurprise(Context context, Handler handler, TaskUiCallback callback) {
		super(context, handler);
		this.callback = callback;
	}

	@Override
	Object doInBackground(String[] params) {
		// HttpRequestSender appends query values as they are, so they are encoded here.
		Map<String, String> query = new LinkedHashMap<String, String>();
		String[] names = {"userId", "community", "timeStamp"};
		try {
			for (int i = 0; i < names.length; i++) {
				query.put(names[i], URLEncoder.encode(params[i] == null ? "" : params[i], "UTF-8"));
			}
		} catch (UnsupportedEncodingException e) {
			return null;
		}
		Reply reply = okReply(new HttpRequestSender().getWithRetry(CommonInfo.SERVER_URL + "/surprise", query, null));
		if (reply == null) {
			return null;
		}
		return reply.data != null ? reply.data : new ArrayList<BigSurprise>();
	}

	@Override
	void done(Object result) {
		if (callback != null) {
			callback.onTaskDone(result);
		}
	}
}
