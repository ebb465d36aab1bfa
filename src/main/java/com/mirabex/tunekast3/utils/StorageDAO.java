/*
 * Builds an object of a given type from the asset named after the type's simple name plus .json.
 * The file is decoded as UTF-8 JSON and passed by reflection to the type's public JSONObject
 * constructor. Any failure along that path is logged and becomes null.
 */
package com.mirabex.tunekast3.utils;

import android.app.Application;

import com.axhive.logging.LogFactory;
import com.google.inject.Inject;
import com.google.inject.Singleton;

import org.json.JSONObject;

import java.io.InputStream;
import java.nio.charset.StandardCharsets;

/**
 * Restores the app's stored data: a type's data is the JSON file named after it among the app's
 * assets, read by the type's JSONObject constructor.
 */
@Singleton
public class StorageDAO {
  @Inject
  private Application application;

  /**
   * Returns the restored object, or null when there is none; param is kept for the callers that
   * pass one and changes nothing here.
   */
  public Object restoreDataWithParam(Class<?> type, Object param) {
    // For example, StationProfile.class reads StationProfile.json. try-with-resources closes the
    // stream on every path, the failing ones included.
    try (InputStream in = application.getAssets().open(type.getSimpleName() + ".json")) {
      JSONObject json = new JSONObject(new String(in.readAllBytes(), StandardCharsets.UTF_8));
      return type.getConstructor(JSONObject.class).newInstance(json);
    } catch (Exception e) {
      LogFactory.get().e(StorageDAO.class, "No stored " + type.getSimpleName(), e);
      return null;
    }
  }
}
