/*
 * Registers itself with the not-exported flag on API 33 and later, and with the plain call before
 * that. A registered flag lets unregisterReceiver reach the context only after a register.
 */
package com.mirabex.tunekast3.utils;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.IntentFilter;
import android.os.Build;

/**
 * A broadcast receiver for the app's own broadcasts, registered not exported.
 */
public abstract class TunekastReceiver extends BroadcastReceiver {
  private boolean registered;

  public void registerReceiver(Context context, IntentFilter filter) {
    if (Build.VERSION.SDK_INT >= 33) {
      context.registerReceiver(this, filter, Context.RECEIVER_NOT_EXPORTED);
    } else {
      context.registerReceiver(this, filter);
    }
    registered = true;
  }

  public void unregisterReceiver(Context context) {
    if (registered) {
      // Cleared before the call, so repeated unregister calls reach the context only once.
      registered = false;
      context.unregisterReceiver(this);
    }
  }
}
