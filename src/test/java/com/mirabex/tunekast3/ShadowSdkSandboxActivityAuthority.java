/*
 * Replaces the static sandbox-intent check with one that answers false for any context and intent,
 * so every screen start takes the non-sandbox path.
 */
package com.mirabex.tunekast3;

import android.content.Context;
import android.content.Intent;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

/**
 * Host's part: Robolectric cannot answer this SDK 35 check that LocalActivityManager makes before
 * it starts a screen; no intent of the app is a sandbox one.
 */
@Implements(className = "android.app.sdksandbox.sandboxactivity.SdkSandboxActivityAuthority", isInAndroidSdk = false)
public class ShadowSdkSandboxActivityAuthority {
  @Implementation
  protected static boolean isSdkSandboxActivityIntent(Context context, Intent intent) {
    return false;
  }
}
