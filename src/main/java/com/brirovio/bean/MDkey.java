/*
 * Serializable door-key record; the fixed serialVersionUID pins its serialized version.
 */
package com.brirovio.bean;

import java.io.Serializable;

public class MDkey implements Serializable {
	private static final long serialVersionUID = 1L;
	
	public String keyId;
	public String userId;
	public String community;
	public String keyName;

}
