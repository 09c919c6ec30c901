package com.dalretec.miaodou.sdk.core.task;

import android.content.Context;
import android.os.Handler;

import com.dalretec.miaodou.sdk.common.httprequest.HttpRequestSender;
import com.dalretec.miaodou.sdk.common.util.CommonInfo;
import com.dalretec.miaodou.sdk.core.model.BigSurprise;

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
		Map<String, String> query = new LinkedHashMap<String, String>();
		// params must hold three values in this order; fewer throws
		// ArrayIndexOutOfBoundsException.
		String[] names = {"userId", "community", "timeStamp"};
		for (int i = 0; i < names.length; i++) {
			query.put(names[i], params[i]);
		}
		Reply reply = okReply(new HttpRequestSender(context).getWithRetry(CommonInfo.SERVER_URL + "/surprise", query, null));
		// No usable reply gives the callback a null result.
		if (reply == null) {
			return null;
		}
		// An OK reply without data still gives a list, an empty one.
		return reply.data != null ? reply.data : new ArrayList<BigSurprise>();
	}

	@Override
	void done(Object result) {
		if (callback != null) {
			callback.onTaskDone(result);
		}
	}
}
