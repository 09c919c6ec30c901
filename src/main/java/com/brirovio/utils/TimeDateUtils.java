/*
 * An empty utility class with no members.
 */
package com.brirovio.utils;

public class TimeDateUtils {
}
