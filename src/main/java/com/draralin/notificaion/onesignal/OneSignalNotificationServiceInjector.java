/*
 * Fills a NotificationOpenedHandler with a Context and a Lazy AnalyticsManager, following the same
 * pattern as the receiver injector. injectService reads the context provider immediately but wraps
 * the analytics provider in DoubleCheck.lazy. The AnalyticsManager is therefore resolved on the
 * handler's first get() call and cached by that Lazy for later calls.
 */
package com.draralin.notificaion.onesignal;

import android.content.Context;

import dagger.Lazy;
import dagger.MembersInjector;
import dagger.internal.DoubleCheck;

import com.draralin.analytics.AnalyticsManager;

import javax.inject.Provider;

@SuppressWarnings("unchecked")
public final class OneSignalNotificationServiceInjector implements MembersInjector {
	private Provider<Context> contextProvider;
	private Provider<AnalyticsManager> analyticsManagerProvider;

	public OneSignalNotificationServiceInjector(
			Provider<Context> contextProvider,
			Provider<AnalyticsManager> analyticsManagerProvider) {
		this.contextProvider = contextProvider;
		this.analyticsManagerProvider = analyticsManagerProvider;
	}

	@Override
	public void injectMembers(Object instance) {
		// Any object other than a NotificationOpenedHandler throws ClassCastException here.
		injectService((NotificationOpenedHandler) instance);
	}

	public void injectService(NotificationOpenedHandler instance) {
		setContext(instance, contextProvider.get());
		setAnalyticsManagerLazy(instance, DoubleCheck.lazy(analyticsManagerProvider));
	}

	public static void setContext(NotificationOpenedHandler instance,
			Context context) {
		instance.context = context;
	}

	public static void setAnalyticsManagerLazy(NotificationOpenedHandler instance,
			Lazy<AnalyticsManager> analyticsManagerLazy) {
		instance.analyticsManagerLazy = analyticsManagerLazy;
	}
}
