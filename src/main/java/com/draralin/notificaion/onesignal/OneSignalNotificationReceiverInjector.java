/*
 * Fills a NotificationReceivedHandler with a Context and a Lazy AnalyticsManager. injectMembers
 * casts the raw Object and delegates to injectReceiver. That method reads the context provider at
 * once but wraps the analytics provider in DoubleCheck.lazy. As a result, the AnalyticsManager is
 * only obtained when the handler first calls get() on the Lazy, and that value is reused
 * afterwards.
 */
package com.draralin.notificaion.onesignal;

import android.content.Context;

import dagger.Lazy;
import dagger.MembersInjector;
import dagger.internal.DoubleCheck;

import com.draralin.analytics.AnalyticsManager;

import javax.inject.Provider;

@SuppressWarnings("unchecked")
public final class OneSignalNotificationReceiverInjector implements MembersInjector {
	private Provider<Context> contextProvider;
	private Provider<AnalyticsManager> analyticsManagerProvider;

	public OneSignalNotificationReceiverInjector(
			Provider<Context> contextProvider,
			Provider<AnalyticsManager> analyticsManagerProvider) {
		this.contextProvider = contextProvider;
		this.analyticsManagerProvider = analyticsManagerProvider;
	}

	@Override
	public void injectMembers(Object instance) {
		injectReceiver((NotificationReceivedHandler) instance);
	}

	public void injectReceiver(NotificationReceivedHandler instance) {
		setContext(instance, contextProvider.get());
		// A new Lazy is built for each injection, so two handlers each resolve and cache their
		// value separately.
		setAnalyticsManagerLazy(instance, DoubleCheck.lazy(analyticsManagerProvider));
	}

	public static void setContext(NotificationReceivedHandler instance,
			Context context) {
		instance.context = context;
	}

	public static void setAnalyticsManagerLazy(NotificationReceivedHandler instance,
			Lazy<AnalyticsManager> analyticsManagerLazy) {
		instance.analyticsManagerLazy = analyticsManagerLazy;
	}
}
