/*
 * Holds the fixed server URLs for the API base, image downloads and avatar uploads.
 */
package com.brirovio.res;

public class PathResource {

	public static final String BASE_URL = "http://203.0.113.10/opendoor/public/index.php/api";

	public static final String DOWNLOAD_IMAGE = "http://203.0.113.10/opendoor/public";

	public static final String UPLOAD_IMAGE = "http://203.0.113.10/opendoor/public/index.php/api/users/avatar";

}
