/*
 * Default uncaught-exception handler that ends the whole process with exit status 2 on any
 * uncaught throwable.
 */
package com.gardatix.chocolate.nm;

final class CrashExitHandler implements Thread.UncaughtExceptionHandler {

	final App app;

	CrashExitHandler(App app) { 
		this.app = app;
	}

	@Override
	public final void uncaughtException(Thread thread, Throwable ex) {
		try {
            System.exit(2);
		} 
		catch (Throwable throwableWhileHandling) { }
	}
}
