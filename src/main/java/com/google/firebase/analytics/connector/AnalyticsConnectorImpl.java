/*
 * Forwards analytics events and user properties to one AppMeasurement instance held by a
 * process-wide connector. The static factory builds that connector once. The two instance methods
 * then run the caller's origin and name through zzc checks. They pass the data on only when every
 * check passes, and otherwise return silently with nothing logged.
 */
package com.google.firebase.analytics.connector;

import android.content.Context;
import android.os.Bundle;

import com.google.android.gms.common.annotation.KeepForSdk;
import com.google.android.gms.common.internal.Preconditions;
import com.google.android.gms.common.util.VisibleForTesting;
import com.google.android.gms.measurement.AppMeasurement;
import com.google.firebase.analytics.connector.internal.zza;
import com.google.firebase.analytics.connector.internal.zzc;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

public class AnalyticsConnectorImpl implements AnalyticsConnector {

  /**
   * Volatile so a thread that skips the lock in the factory still sees a fully constructed
   * connector.
   */
  private static volatile AnalyticsConnector a;

  private final AppMeasurement b;

  @VisibleForTesting final Map<String, zza> c;

  private AnalyticsConnectorImpl(AppMeasurement appMeasurement) {
    Preconditions.a(appMeasurement);
    this.b = appMeasurement;
    this.c = new ConcurrentHashMap<>();
  }

  /** Returns the shared connector, creating it on first use with double-checked locking. */
  @KeepForSdk
  public static AnalyticsConnector a(Context context) {
    Preconditions.a(context);
    Preconditions.a(context.getApplicationContext());
    if (a == null) {
      synchronized (AnalyticsConnector.class) {
        if (a == null) {
          a = new AnalyticsConnectorImpl(AppMeasurement.getInstance(context));
        }
      }
    }
    return a;
  }

  @KeepForSdk
  @Override
  public void a(String origin, String name, Bundle params) {
    // A null bundle becomes an empty one, so the checks and logEventInternal always get a bundle.
    if (params == null) {
      params = new Bundle();
    }
    // The checks run in order: origin, then name with params, then all three together. The first
    // failure ends the call without logging.
    if (!zzc.a(origin)) {
      return;
    }
    if (!zzc.a(name, params)) {
      return;
    }
    if (!zzc.a(origin, name, params)) {
      return;
    }
    b.logEventInternal(origin, name, params);
  }

  @KeepForSdk
  @Override
  public void a(String origin, String name, Object value) {
    // Unlike event logging, value goes through no check here and is passed on as given, including
    // null.
    if (!zzc.a(origin)) {
      return;
    }
    if (!zzc.a(origin, name)) {
      return;
    }
    b.setUserPropertyInternal(origin, name, value);
  }
}
