/*
 * Every method has an empty body, so each logging call discards its arguments and prints nothing.
 */
package com.gardeza.hasher.util;

public class Log {

	public static void d(String tag, String string) {
	}

	public static void d(Object origin, String string) {
	}

	public static void w(Object origin, String string) {
	}

	public static void w(Object origin, String string, Exception exception) {
	}
}
