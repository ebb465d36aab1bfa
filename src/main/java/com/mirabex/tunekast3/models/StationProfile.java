/*
 * Reads a station's settings from one JSON object at construction and then exposes them only
 * through getters. Each string field takes optString's empty string when its key is missing. The
 * news URLs are copied out of a JSON array into a list.
 */
package com.mirabex.tunekast3.models;

import org.json.JSONArray;
import org.json.JSONObject;

import java.util.ArrayList;
import java.util.List;

/**
 * The station: its logo and website, its stream, the breaking news and pre-roll ad played before
 * the stream, and its weather service.
 */
public class StationProfile {
  private final String logoUrl;
  private final String logoMd5;
  private final String webSiteUrl;
  private final String streamUrl;
  /**
   * Created empty and filled only by the constructor. getBreakingNewsUrls hands out this same
   * list, so a change one caller makes is seen by every other reader.
   */
  private final List<String> breakingNewsUrls = new ArrayList<String>();
  private final String preRollAdUrl;
  private final String weatherServiceUrl;

  public StationProfile(JSONObject json) {
    logoUrl = json.optString("logoUrl");
    logoMd5 = json.optString("logoMd5");
    webSiteUrl = json.optString("webSiteUrl");
    streamUrl = json.optString("streamUrl");
    JSONArray news = json.optJSONArray("breakingNewsUrls");
    // A missing or non-array breakingNewsUrls leaves news null, and the null check in the loop
    // condition then leaves the list empty instead of failing. For example, ["a","b"] gives a
    // two-item list.
    for (int i = 0; news != null && i < news.length(); i++) {
      breakingNewsUrls.add(news.optString(i));
    }
    preRollAdUrl = json.optString("preRollAdUrl");
    weatherServiceUrl = json.optString("weatherServiceUrl");
  }

  public String getLogoUrl() {
    return logoUrl;
  }

  public String getLogoMd5() {
    return logoMd5;
  }

  public String getWebSiteUrl() {
    return webSiteUrl;
  }

  public String getStreamUrl() {
    return streamUrl;
  }

  public List<String> getBreakingNewsUrls() {
    return breakingNewsUrls;
  }

  public String getPreRollAdUrl() {
    return preRollAdUrl;
  }

  public String getWeatherServiceUrl() {
    return weatherServiceUrl;
  }
}
