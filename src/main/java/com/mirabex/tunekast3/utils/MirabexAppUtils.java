/*
 * A single helper that decodes a whole byte array, from offset zero, into a Bitmap through
 * BitmapFactory.
 */
package com.mirabex.tunekast3.utils;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;

public class MirabexAppUtils {
  /**
   * Decodes image bytes into a bitmap that the system keeps in memory; null for no or unreadable
   * bytes.
   */
  public static Bitmap loadNonPurgeableBitmap(byte[] data) {
    return data == null ? null : BitmapFactory.decodeByteArray(data, 0, data.length);
  }
}
