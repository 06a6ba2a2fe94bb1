package com.sollario.jp.run;

import org.junit.runner.JUnitCore;
import org.junit.runner.Result;
import org.junit.runner.notification.Failure;

/** Starts the app (README): runs AppRunner through JUnit, Robolectric's only entry point. */
public final class AppMain {
	public static void main(String[] args) {
		Result r = JUnitCore.runClasses(AppRunner.class);
		for (Failure f : r.getFailures()) {
			System.err.println(f.getTrace());
		}
		// Exit code is 1 when any test failed; each failure trace goes to stderr first.
		System.exit(r.wasSuccessful() ? 0 : 1);
	}
}
