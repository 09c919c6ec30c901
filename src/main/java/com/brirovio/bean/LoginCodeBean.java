/*
 * Login reply carrying a message, a status code and a token.
 */
package com.brirovio.bean;

public class LoginCodeBean {

	public String message;
	public String status_code;
	public String token;
}
