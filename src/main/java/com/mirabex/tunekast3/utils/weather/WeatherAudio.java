/*
 * Steps through three URLs in a fixed order (lead, then forecast, then pre-roll) through
 * startNext, which sets one started flag per call. The flags are never reset, so one instance
 * hands out the sequence only once.
 */
package com.mirabex.tunekast3.utils.weather;

/**
 * The weather audio for one location: lead, forecast and pre-roll, played in that order, with
 * which of them has started and which failed.
 */
public class WeatherAudio {
  private final String leadAudioUrl;
  private final String forecastAudioUrl;
  private final String preRollAudioUrl;

  private boolean leadAudioStarted;
  private boolean forecastAudioStarted;
  private boolean preRollAudioStarted;
  /**
   * Set by callers for the lead and forecast parts only; the pre-roll has no error flag.
   */
  private boolean leadAudioPlayError;
  private boolean forecastAudioPlayError;

  public WeatherAudio(String leadAudioUrl, String forecastAudioUrl, String preRollAudioUrl) {
    this.leadAudioUrl = leadAudioUrl;
    this.forecastAudioUrl = forecastAudioUrl;
    this.preRollAudioUrl = preRollAudioUrl;
  }

  /**
   * Marks the next part started and returns its URL, or null once all three have started.
   */
  public String startNext() {
    // The first call returns the lead URL, the second the forecast, the third the pre-roll, and
    // every later call null. A null URL is still marked as started when it is returned.
    if (!leadAudioStarted) {
      leadAudioStarted = true;
      return leadAudioUrl;
    } else if (!forecastAudioStarted) {
      forecastAudioStarted = true;
      return forecastAudioUrl;
    } else if (!preRollAudioStarted) {
      preRollAudioStarted = true;
      return preRollAudioUrl;
    }
    return null;
  }

  public boolean isLeadAudioStarted() {
    return leadAudioStarted;
  }

  public boolean isForecastAudioStarted() {
    return forecastAudioStarted;
  }

  public boolean isPreRollAudioStarted() {
    return preRollAudioStarted;
  }

  public void setLeadAudioPlayError(boolean leadAudioPlayError) {
    this.leadAudioPlayError = leadAudioPlayError;
  }

  public void setForecastAudioPlayError(boolean forecastAudioPlayError) {
    this.forecastAudioPlayError = forecastAudioPlayError;
  }
}
