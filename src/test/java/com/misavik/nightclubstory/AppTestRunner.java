/*
 * Makes every Robolectric test load classes under org.apache.http from the test's own classpath
 * instead of the sandbox, and keeps every other default setting.
 */
package com.misavik.nightclubstory;

import org.junit.runners.model.FrameworkMethod;
import org.junit.runners.model.InitializationError;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.internal.bytecode.InstrumentationConfiguration;

/**
 * The runner of every Robolectric test: org.apache.http comes from httpclient 4.5 rather than the
 * legacy copies inside android-all, and all tests share this one sandbox configuration.
 */
public class AppTestRunner extends RobolectricTestRunner {
	public AppTestRunner(Class<?> testClass) throws InitializationError {
		super(testClass);
	}

	@Override
	protected InstrumentationConfiguration createClassLoaderConfig(FrameworkMethod method) {
		// Builds on the default configuration for this method, so only the rule about the
		// org.apache.http package differs.
		return new InstrumentationConfiguration.Builder(super.createClassLoaderConfig(method))
				.doNotAcquirePackage("org.apache.http.")
				.build();
	}
}
