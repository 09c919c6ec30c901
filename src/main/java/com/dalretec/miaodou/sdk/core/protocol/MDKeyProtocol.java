package com.dalretec.miaodou.sdk.core.protocol;

import com.dalretec.miaodou.sdk.core.model.MDVirtualKey;

import java.nio.charset.StandardCharsets;

/**
 * The open request and the lock's reply (shared/lock-protocol.md).
 */
public class MDKeyProtocol {

	private static final MDKeyProtocol instance = new MDKeyProtocol();

	public static MDKeyProtocol getInstance() {
		return instance;
	}

	//ASCII "OPEN|id2|server_id|dataPassword|userId", 右补'#'到16字节的整数倍
	//ASCII "OPEN|id2|server_id|dataPassword|userId", right-padded with '#' to a multiple of 16 bytes
	public byte[] getRequestForOpen(MDVirtualKey key) {
		StringBuilder sb = new StringBuilder("OPEN|").append(key.getID2()).append('|')
				.append(text(key.server_id)).append('|').append(text(key.dataPassword)).append('|')
				.append(text(key.userId));
		// A 27-character string gets five '#' to reach 32; a multiple of 16 gets none.
		while (sb.length() % 16 != 0) {
			sb.append('#');
		}
		// Characters outside ASCII become '?'.
		return sb.toString().getBytes(StandardCharsets.US_ASCII);
	}

	//门锁返回状态: "0"开门, "1"拒绝, "2"门id或密码错误; 其他为null
	//The lock's status: "0" opened, "1" refused, "2" wrong door id or password; anything else null
	public String parseOpen(byte[] payload, MDVirtualKey key) {
		if (payload == null) {
			return null;
		}
		// trim drops characters up to U+0020, including trailing NUL padding.
		String status = new String(payload, StandardCharsets.US_ASCII).trim();
		return status.equals("0") || status.equals("1") || status.equals("2") ? status : null;
	}

	private static String text(String s) {
		return s == null ? "" : s;
	}
}
