package com.dalretec.miaodou.sdk.core.task;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import com.dalretec.miaodou.sdk.common.httprequest.HttpRequestSender;
import com.dalretec.miaodou.sdk.common.httprequest.HttpResponseResult;
import com.dalretec.miaodou.sdk.common.util.CommonInfo;
import com.dalretec.miaodou.sdk.core.model.BigSurprise;
import com.google.gson.Gson;
import com.google.gson.JsonParseException;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.util.List;

import org.apache.http.HttpStatus;

/**
 * A request to the SDK's server, run off the main thread through HttpRequestSender. A non-null
 * result of doInBackground goes to done() on the handler (the main looper when none is given).
 */
abstract class ServerTask {

	//服务器回复: {"status":"1", "data":[...]}
	//The server's reply: {"status":"1", "data":[...]}
	static class Reply {
		/**
		 * Compared as the string "1", so a numeric status in the JSON would not match.
		 */
		String status;
		List<BigSurprise> data;
	}

	protected final Context context;
	private final Handler handler;

	ServerTask(Context context, Handler handler) {
		this.context = context;
		// Without a handler, done() runs on the main thread.
		this.handler = handler != null ? handler : new Handler(Looper.getMainLooper());
	}

	public void executeTask(final String[] params) {
		// Each call starts its own thread, so two calls run concurrently and their done() calls
		// may arrive in either order.
		new Thread(new Runnable() {
			@Override
			public void run() {
				final Object result = doInBackground(params);
				// A null result posts nothing, so subclasses that need no callback return null.
				if (result != null) {
					handler.post(new Runnable() {
						@Override
						public void run() {
							done(result);
						}
					});
				}
			}
		}).start();
	}

	abstract Object doInBackground(String[] params);

	void done(Object result) {
	}

	//把json作为表单字段data POST到path; 回复状态为"1"时为true
	//Posts json as the form field data to path; true on a reply with status "1"
	static boolean postData(String path, String json) {
		try {
			// The JSON is URL-encoded as UTF-8 so that '&' or '=' inside it cannot split the form
			// field. path must begin with "/", as in "/records".
			return okReply(new HttpRequestSender().postForm(CommonInfo.SERVER_URL + path, null,
					"data=" + URLEncoder.encode(json, "UTF-8"))) != null;
		} catch (UnsupportedEncodingException e) {
			// Every Java runtime supports UTF-8, so this branch is not expected to run.
			return false;
		}
	}

	//状态为"1"的回复, 否则null
	//The reply when it is a 200 with status "1", else null
	static Reply okReply(HttpResponseResult r) {
		// A missing response and every status other than 200, redirects included, count as
		// failure.
		if (r == null || r.statusCode != HttpStatus.SC_OK) {
			return null;
		}
		try {
			Reply reply = new Gson().fromJson(r.getContent(), Reply.class);
			// Gson gives null for empty content, so an empty 200 body is also a failure.
			return reply != null && "1".equals(reply.status) ? reply : null;
		} catch (JsonParseException e) {
			return null;
		}
	}
}
