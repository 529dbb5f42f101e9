/*
 * A Robolectric runner that changes, for each test method, which classes the instrumenting sandbox
 * loader takes over, and leaves the rest of Robolectric's setup as it is.
 */
package com.brilavik.beautiecam;

import org.junit.runners.model.FrameworkMethod;
import org.junit.runners.model.InitializationError;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.internal.bytecode.InstrumentationConfiguration;

/**
 * Keeps OpenCV's Java API and its native loader in the normal class loader, so that its natives
 * are bound once for all sandboxes. The org.opencv.android stand-in uses Android classes and stays
 * in the sandbox.
 */
public class AppTestRunner extends RobolectricTestRunner {
	public AppTestRunner(Class<?> testClass) throws InitializationError {
		super(testClass);
	}

	@Override
	protected InstrumentationConfiguration createClassLoaderConfig(FrameworkMethod method) {
		// Starts from Robolectric's own configuration and only adds exclusions. A JVM binds a
		// native library to a single class loader, so classes that load OpenCV natives must not be
		// reloaded in each sandbox. The trailing dot limits each prefix to that package and its
		// subpackages.
		return new InstrumentationConfiguration.Builder(super.createClassLoaderConfig(method))
				.doNotAcquirePackage("org.opencv.core.")
				.doNotAcquirePackage("org.opencv.imgproc.")
				.doNotAcquirePackage("org.opencv.utils.")
				.doNotAcquirePackage("org.bytedeco.")
				.build();
	}
}
