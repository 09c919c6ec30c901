// Stand-in for xUtils 2 written for this project: only what the app calls.
package com.lidroid.xutils;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.nio.charset.Charset;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.Map;

import android.os.Handler;
import android.os.Looper;

import com.lidroid.xutils.exception.HttpException;
import com.lidroid.xutils.http.RequestParams;
import com.lidroid.xutils.http.ResponseInfo;
import com.lidroid.xutils.http.callback.RequestCallBack;
import com.lidroid.xutils.http.client.HttpRequest.HttpMethod;

/**
 * Sends each request with HttpURLConnection (so the JVM proxy settings apply) on its own thread
 * and calls back on the main thread. There is no cache: the expiry settings are only recorded.
 */
public class HttpUtils {
	static long defaultCacheExpiry;
	long currentCacheExpiry = defaultCacheExpiry;

	public static void configDefaultHttpCacheExpiry(long expiry) {
		defaultCacheExpiry = expiry;
	}

	public HttpUtils configCurrentHttpCacheExpiry(long expiry) {
		currentCacheExpiry = expiry;
		return this;
	}

	/**
	 * Unlike xUtils 2, whose send returns an HttpHandler through which the request can be
	 * cancelled, this returns nothing, so a request cannot be stopped once it has been sent.
	 */
	@SuppressWarnings("unchecked")
	public <T> void send(final HttpMethod method, final String url, final RequestParams params,
			final RequestCallBack<T> callBack) {
		final Handler main = new Handler(Looper.getMainLooper());
		main.post(callBack::onStart);
		new Thread(() -> {
			try {
				HttpURLConnection c = (HttpURLConnection) new URL(escape(url)).openConnection();
				c.setRequestMethod(method.name());
				c.setConnectTimeout(15000);
				c.setReadTimeout(15000);
				for (Map.Entry<String, String> h : params.headers.entrySet()) {
					c.addRequestProperty(h.getKey(), h.getValue());
				}
				if (method != HttpMethod.GET) {
					writeBody(c, params.body);
				}
				final int code = c.getResponseCode();
				InputStream in = code < 400 ? c.getInputStream() : c.getErrorStream();
				byte[] bytes = in == null ? new byte[0] : in.readAllBytes();
				String type = c.getContentType();
				Charset charset = type != null && type.contains("charset=")
						? Charset.forName(type.substring(type.indexOf("charset=") + 8).trim()) : StandardCharsets.UTF_8;
				final String text = new String(bytes, charset);
				c.disconnect();
				main.post(() -> {
					// Progress is reported only once, after the whole body has arrived, with
					// current equal to total. xUtils 2 reports progress while the body downloads.
					callBack.onLoading(bytes.length, bytes.length, false);
					if (code / 100 == 2) {
						callBack.onSuccess(new ResponseInfo<T>((T) text));
					} else {
						String msg = "HTTP " + code + ": " + text;
						callBack.onFailure(new HttpException(msg, null), msg);
					}
				});
			} catch (IOException | RuntimeException e) {
				main.post(() -> callBack.onFailure(new HttpException(String.valueOf(e), e), String.valueOf(e)));
			}
		}, "xutils-http").start();
	}

	/** A form body, multipart when a File is among the parameters. */
	private static void writeBody(HttpURLConnection c, Map<String, Object> body) throws IOException {
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		String type = "application/x-www-form-urlencoded; charset=UTF-8";
		if (body.values().stream().anyMatch(v -> v instanceof File)) {
			String boundary = "----xutils" + System.nanoTime();
			type = "multipart/form-data; boundary=" + boundary;
			for (Map.Entry<String, Object> p : body.entrySet()) {
				String head = "--" + boundary + "\r\nContent-Disposition: form-data; name=\"" + p.getKey() + "\"";
				if (p.getValue() instanceof File) {
					File f = (File) p.getValue();
					out.write((head + "; filename=\"" + f.getName()
							+ "\"\r\nContent-Type: application/octet-stream\r\n\r\n").getBytes(StandardCharsets.UTF_8));
					out.write(Files.readAllBytes(f.toPath()));
				} else {
					out.write((head + "\r\n\r\n" + p.getValue()).getBytes(StandardCharsets.UTF_8));
				}
				out.write("\r\n".getBytes(StandardCharsets.UTF_8));
			}
			out.write(("--" + boundary + "--\r\n").getBytes(StandardCharsets.UTF_8));
		} else {
			StringBuilder form = new StringBuilder();
			for (Map.Entry<String, Object> p : body.entrySet()) {
				form.append(form.length() == 0 ? "" : "&").append(URLEncoder.encode(p.getKey(), "UTF-8"))
						.append('=').append(URLEncoder.encode(String.valueOf(p.getValue()), "UTF-8"));
			}
			out.write(form.toString().getBytes(StandardCharsets.UTF_8));
		}
		c.setDoOutput(true);
		c.setRequestProperty("Content-Type", type);
		try (OutputStream os = c.getOutputStream()) {
			out.writeTo(os);
		}
	}

	/** Percent-encodes (UTF-8) what a URL may not hold as is: spaces, controls and non-ASCII. */
	private static String escape(String url) {
		StringBuilder b = new StringBuilder();
		for (byte x : url.getBytes(StandardCharsets.UTF_8)) {
			b.append(x > 0x20 && x < 0x7f ? String.valueOf((char) x) : String.format("%%%02X", x & 0xff));
		}
		return b.toString();
	}
}
