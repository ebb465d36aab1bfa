/*
 * Hosts the app's screens as child activities of one RoboActivityGroup. On creation it restores
 * the StationProfile through StorageDAO, gives it to the audio UI controller, initializes that
 * controller with context 0 and starts CarActivity as the first screen. pushActivity and
 * popActivity keep a stack of child ids in step with the local activity manager. onDestroy
 * disposes the controller.
 */
package com.mirabex.tunekast3.activities;

import android.content.Intent;
import android.os.Bundle;

import com.mirabex.tunekast3.controllers.AudioUiController;
import com.mirabex.tunekast3.models.StationProfile;
import com.mirabex.tunekast3.utils.StorageDAO;
import com.google.inject.Inject;

import java.util.ArrayDeque;
import java.util.Deque;

import roboguice.activity.RoboActivityGroup;

/**
 * The launcher: restores the station profile, starts the audio UI controller with it and shows
 * the car screen. Screens are stacked in the group; the top one is shown.
 */
public class BaseExtendedActivity extends RoboActivityGroup {
  @Inject
  private StorageDAO storageDAO;

  @Inject
  private AudioUiController audioUiController;

  private final Deque<String> screens = new ArrayDeque<String>();
  private int screenCount;

  @Override
  protected void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);

    StationProfile profile = (StationProfile) storageDAO.restoreDataWithParam(StationProfile.class, Boolean.FALSE);
    audioUiController.configure(this, profile);
    audioUiController.initialize(this, 0);

    pushActivity(new Intent(this, CarActivity.class));
  }

  public void pushActivity(Intent intent) {
    // The counter only grows, so an id is never reused: push, push, pop, push leaves screen0 and
    // screen2 on the stack.
    String id = "screen" + screenCount++;
    screens.push(id);
    // The new screen's decor view replaces the group's whole content, so only the top of the stack
    // is visible.
    setContentView(getLocalActivityManager().startActivity(id, intent).getDecorView());
  }

  /**
   * Destroys the top screen and shows the one below; with none left the group finishes.
   */
  public void popActivity() {
    if (!screens.isEmpty()) {
      getLocalActivityManager().destroyActivity(screens.pop(), true);
    }
    if (screens.isEmpty()) {
      finish();
    } else {
      // The screen below was never destroyed, so its decor view is still held by the manager and
      // is simply shown again.
      setContentView(getLocalActivityManager().getActivity(screens.peek()).getWindow().getDecorView());
    }
  }

  @Override
  protected void onDestroy() {
    audioUiController.dispose();
    super.onDestroy();
  }
}
