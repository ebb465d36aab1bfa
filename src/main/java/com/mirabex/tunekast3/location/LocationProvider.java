/*
 * Wraps the system LocationManager, checking the GPS provider and then the network provider.
 * getLastestLocationPair reads only cached last-known fixes, never asks for a new one, and keeps
 * the newest by fix time. A provider the app lacks permission for is logged and skipped.
 * launchGPSOptions opens the system location settings from the application context.
 */
package com.mirabex.tunekast3.location;

import android.app.Application;
import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.location.Location;
import android.location.LocationManager;
import android.provider.Settings;

import com.axhive.logging.LogFactory;
import com.google.inject.Inject;
import com.google.inject.Singleton;

/**
 * The device's location through LocationManager's GPS and network providers.
 */
@Singleton
public class LocationProvider {
  /**
   * Order matters only on ties: a later provider replaces the pick only with a strictly newer
   * time, so GPS wins an equal timestamp.
   */
  private static final String[] PROVIDERS = {LocationManager.GPS_PROVIDER, LocationManager.NETWORK_PROVIDER};

  private final Application application;
  private final LocationManager locationManager;

  @Inject
  public LocationProvider(Application application) {
    this.application = application;
    this.locationManager = (LocationManager) application.getSystemService(Application.LOCATION_SERVICE);
  }

  public boolean isAnyLocationProviderEnabled() {
    for (String provider : PROVIDERS) {
      if (locationManager.isProviderEnabled(provider)) {
        return true;
      }
    }
    return false;
  }

  /**
   * The newest last known location of the enabled providers, or null when none knows one.
   */
  public LocationPair getLastestLocationPair() {
    Location latest = null;
    for (String provider : PROVIDERS) {
      try {
        // A disabled provider is never asked for its cached fix, so an old fix from it is ignored.
        Location location = locationManager.isProviderEnabled(provider) ? locationManager.getLastKnownLocation(provider) : null;
        // Example: a GPS fix at time 1000 and a network fix at 1500 give the network fix; at 1000
        // each, the GPS fix is kept.
        if (location != null && (latest == null || location.getTime() > latest.getTime())) {
          latest = location;
        }
      } catch (SecurityException e) {
        LogFactory.get().e(LocationProvider.class, "No permission for " + provider, e);
      }
    }
    return latest == null ? null : new LocationPair(latest.getLatitude(), latest.getLongitude());
  }

  /**
   * Opens the location settings; false when no screen can show them.
   */
  public boolean launchGPSOptions() {
    try {
      // NEW_TASK is required because the start comes from the application context, not from an
      // activity.
      application.startActivity(new Intent(Settings.ACTION_LOCATION_SOURCE_SETTINGS).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK));
      return true;
    } catch (ActivityNotFoundException e) {
      return false;
    }
  }
}
