/*
 * Callbacks for a weather audio request. Failures arrive split by their source (weather data,
 * location, or a service message), alongside the stop call and the saved-state call.
 */
package com.mirabex.tunekast3.utils.weather;

/**
 * Hears how a weather audio request goes. The state handed to setStoredAudioServiceState is the
 * playback to restore once the weather audio stops.
 */
public interface WeatherAudioListener {
  void setStoredAudioServiceState(Object audioServiceStoreData);

  void onFailReceiveWeather();

  void onFailReceiveLocation();

  void onAudioStopped();

  void onErrorFromService(String message);
}
