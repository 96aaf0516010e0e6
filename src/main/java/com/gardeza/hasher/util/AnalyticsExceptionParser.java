/*
 * Builds the one-line crash description the tracker sends. getDescription walks to the innermost
 * cause, names its class and message, then adds a frame picked by describeFrame and the thread
 * name in braces. describeFrame takes the first frame whose class lies in the app's package or a
 * package passed in, and otherwise falls back to the top frame.
 */
package com.gardeza.hasher.util;

import android.content.Context;

import com.google.android.gms.analytics.ExceptionParser;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

/**
 * Describes an uncaught exception for the tracker: the exception, the thread and the frame where
 * it arose, preferring a frame of the app's own package or of the packages given.
 */
public class AnalyticsExceptionParser implements ExceptionParser {

	private final List<String> mPackages = new ArrayList<String>();

	public AnalyticsExceptionParser(Context context, Collection<String> packages) {
		mPackages.add(context.getPackageName());
		if (packages != null) {
			mPackages.addAll(packages);
		}
	}

	@Override
	public String getDescription(String threadName, Throwable throwable) {
		Throwable cause = throwable;
		// Stops at the last cause. The self-reference check keeps a throwable that returns itself
		// as its cause from looping forever.
		while (cause.getCause() != null && cause.getCause() != cause) {
			cause = cause.getCause();
		}
		StringBuilder description = new StringBuilder(cause.getClass().getSimpleName());
		if (cause.getMessage() != null) {
			description.append(": ").append(cause.getMessage());
		}
		// Gives, for example, "IllegalStateException: boom (@a.b.C:run:42) {main}", or just the
		// class name before the bracket when there is no message.
		description.append(" (@").append(describeFrame(cause)).append(") {").append(threadName).append('}');
		return description.toString();
	}

	private String describeFrame(Throwable throwable) {
		StackTraceElement[] frames = throwable.getStackTrace();
		if (frames == null || frames.length == 0) {
			return "unknown";
		}
		StackTraceElement picked = frames[0];
		for (StackTraceElement frame : frames) {
			if (isOwnPackage(frame.getClassName())) {
				picked = frame;
				break;
			}
		}
		return picked.getClassName() + ":" + picked.getMethodName() + ":" + picked.getLineNumber();
	}

	private boolean isOwnPackage(String className) {
		for (String name : mPackages) {
			// The added dot means a package "a.b" matches the class "a.b.C" but not "a.bc.D".
			if (className.startsWith(name + ".")) {
				return true;
			}
		}
		return false;
	}
}
