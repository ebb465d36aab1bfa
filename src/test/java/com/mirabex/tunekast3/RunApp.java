/*
 * Launches the app, prints every visible TextView under the car screen's root by resource name
 * before and after a tap, along with the latest alert dialog's question, then stops the host's
 * server.
 */
package com.mirabex.tunekast3;

import static org.robolectric.Shadows.shadowOf;

import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.mirabex.tunekast3.activities.BaseExtendedActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;

/**
 * Starts the app as its launcher does and prints what the car screen shows, before and after a
 * tap that plays the radio. Run it with the README's start command.
 */
@RunWith(RobolectricTestRunner.class)
public class RunApp {
  @Test
  public void run() throws Exception {
    BaseExtendedActivity group = AppHost.launch().get();
    AppHost.idle(1000);
    View root = AppHost.top(group).findViewById(R.id.car_mode_root);
    System.out.println("Car screen:");
    print(root);
    System.out.println("  asks: " + shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage());
    CarModeTest.tap(AppHost.top(group).findViewById(R.id.car_mode_background));
    AppHost.idle(1000);
    System.out.println("After a tap:");
    print(root);
    AppHost.server.stop();
    AppHost.server = null;
  }

  /**
   * Walks depth first, checking visibility only on each TextView itself, so visible text inside a
   * hidden group is still printed; any such TextView needs an id, or getResourceEntryName throws.
   */
  private static void print(View view) {
    if (view instanceof TextView && view.getVisibility() == View.VISIBLE) {
      System.out.println("  " + view.getResources().getResourceEntryName(view.getId()) + ": " + ((TextView) view).getText());
    }
    if (view instanceof ViewGroup) {
      for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
        print(((ViewGroup) view).getChildAt(i));
      }
    }
  }
}
