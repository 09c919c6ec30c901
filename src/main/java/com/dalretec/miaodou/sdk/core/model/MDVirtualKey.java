package com.dalretec.miaodou.sdk.core.model;

/**
 * A door key made from the key string (MiaodouKeyAgent.makeVirtualKey).
 */
public class MDVirtualKey {

	public String id;
	public String id2;
	public String name;
	public String userId;
	public String community;
	//最后有效日 yyyymmdd
	//Last day the key opens, yyyymmdd
	public String time;
	public String server_ssid;
	public String server_id;
	public String dataPassword;
	//门锁MAC, 12位十六进制, 无冒号
	//The lock's MAC, 12 hex digits without colons
	public String address;
	public String pid;
	public String appKey;
	public String appPackage;
	//key类型: 3为cj key, 4为NRF key, 5为CSR key
	//Key type: 3 is a cj key, 4 an NRF key, 5 a CSR key
	public int type;
	public boolean invalid;
	//扫描匹配到门锁时设置: key带有门密码时为true
	//Set when a scan matches the key to its lock: true when the key carries its door password
	public boolean openNoPassword;

	//解密key字段所用的密钥文本
	//Key text that the key string's encrypted fields are decrypted with
	public static String getDBKey(String id) {
		// For example, id "123" gives "md123"; NativeCryptUtil hashes this text with MD5 to form
		// the AES key.
		return "md" + id;
	}

	//key id左补0到8位, 超过8位时取后8位
	//The key id left-padded with 0 to 8 characters, its last 8 if longer
	public String getID2() {
		String s = id == null ? "" : id;
		if (s.length() >= 8) {
			// For example, "1234567890" gives "34567890" and "42" gives "00000042"; a null id
			// counts as "".
			return s.substring(s.length() - 8);
		}
		return "00000000".substring(s.length()) + s;
	}
}
