/*
 * Keeps the application context in a static field once the Application is created, so classes
 * without a context of their own can fetch it through a static getter.
 */
package de.mirorix.alpregio.BadHindelang;

import android.app.Application;
import android.content.Context;

/**
 * Application class; keeps the application context for classes that have no context of their
 * own (AppProperties, LocationManagement).
 */
public class MyApplication extends Application {

	private static Context context;

	@Override
	public void onCreate() {
		super.onCreate();
		context = getApplicationContext();
	}

	/** @return the application context, null before onCreate */
	public static Context getAppContext() {
		return context;
	}
}
