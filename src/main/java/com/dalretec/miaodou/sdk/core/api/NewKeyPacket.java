package com.dalretec.miaodou.sdk.core.api;

import java.nio.charset.StandardCharsets;
import java.util.Arrays;

/**
 * Packets written to the locks and the gathering of BLE replies (shared/lock-protocol.md).
 */
public class NewKeyPacket {

	//cj: ASCII "95A4" + value + ASCII "95B4"
	public static byte[] createPacket(byte[] value) {
		byte[] head = "95A4".getBytes(StandardCharsets.US_ASCII);
		// The 8 extra bytes are the two 4-byte markers, so a 3-byte value makes an 11-byte packet.
		byte[] out = new byte[value.length + 8];
		System.arraycopy(head, 0, out, 0, 4);
		System.arraycopy(value, 0, out, 4, value.length);
		System.arraycopy("95B4".getBytes(StandardCharsets.US_ASCII), 0, out, 4 + value.length, 4);
		return out;
	}

	//NRF: value[16i, 16i+16) + 序号字节, 最后一包为0xFF
	//NRF: value[16i, 16i+16) + an index byte, i for every packet but the last, 0xFF for the last
	public static byte[] createPerPacket(byte[] value, int i) {
		// copyOfRange pads past the end with zeros. A 20-byte value gives packet 0 with index 0,
		// then packet 1 with 4 data bytes, 12 zeros and 0xFF.
		byte[] out = Arrays.copyOf(Arrays.copyOfRange(value, 16 * i, 16 * i + 16), 17);
		out[16] = (byte) (16 * i + 16 >= value.length ? 0xFF : i);
		return out;
	}

	//acc后接chunk(去掉其最后的序号字节)
	//acc followed by chunk less its last (index) byte
	public static byte[] appendPacket(byte[] acc, byte[] chunk) {
		if (chunk == null || chunk.length == 0) {
			return acc;
		}
		int accLen = acc == null ? 0 : acc.length;
		// Each chunk adds its length less one, so a 17-byte chunk adds 16 bytes.
		byte[] out = new byte[accLen + chunk.length - 1];
		if (acc != null) {
			System.arraycopy(acc, 0, out, 0, accLen);
		}
		System.arraycopy(chunk, 0, out, accLen, chunk.length - 1);
		return out;
	}

	//chunk最后一个字节, 两位大写十六进制
	//chunk's last byte as two upper-case hex digits
	public static String parsePacketNumberTair(byte[] chunk) {
		if (chunk == null || chunk.length == 0) {
			return null;
		}
		// Masked, so 0xFF gives "FF".
		return String.format("%02X", chunk[chunk.length - 1] & 0xFF);
	}
}
