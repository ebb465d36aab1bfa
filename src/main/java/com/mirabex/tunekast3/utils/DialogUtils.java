/*
 * Shows a plain message dialog whose single OK button only dismisses it, since its listener is
 * null.
 */
package com.mirabex.tunekast3.utils;

import android.app.AlertDialog;
import android.content.Context;

import com.mirabex.tunekast3.R;

public class DialogUtils {
  public static void showMessageBox(Context context, String message) {
    new AlertDialog.Builder(context).setMessage(message).setPositiveButton(R.string.ok_button, null).show();
  }
}
