/*
 * Sets up the shared Robolectric world. One station server is started on the first launch and kept
 * for the run, shadow media has a fixed length, the choreographer is paused, and the group becomes
 * the parent of its current screen. idle advances the main looper in frame-sized steps, so
 * animations and posted work run in order.
 */
package com.mirabex.tunekast3;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.os.Looper;

import com.mirabex.tunekast3.activities.BaseExtendedActivity;

import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowChoreographer;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;

import java.util.concurrent.TimeUnit;

import stationserver.StationServer;

/**
 * The host's part of running the app under Robolectric (not the app's): the device's media, the
 * station server, and the group's screens' parent.
 */
public class AppHost {
  /** Every media item lasts this long and takes 100 ms to prepare. */
  public static final int MEDIA_DURATION = 60000;

  private static final long FRAME = 15;

  /** A broadcast can wait for a pending layout frame, and what it posts for one more: idle at least this long. */
  private static final long SETTLE = 100;

  public static StationServer server;

  public static void deviceMedia() {
    // Every data source gets the same duration and preparation delay, so a test can wait
    // MEDIA_DURATION for a track to end.
    ShadowMediaPlayer.setMediaInfoProvider((DataSource source) -> new ShadowMediaPlayer.MediaInfo(MEDIA_DURATION, 100));
  }

  public static ActivityController<BaseExtendedActivity> launch() throws Exception {
    if (server == null) {
      server = new StationServer().start();
    }
    deviceMedia();
    // frames, and so view animations, follow the looper's clock
    ShadowChoreographer.setPaused(true);
    ActivityController<BaseExtendedActivity> controller = Robolectric.buildActivity(BaseExtendedActivity.class).setup();
    BaseExtendedActivity group = controller.get();
    shadowOf(top(group)).setParent(group);
    return controller;
  }

  public static Activity top(BaseExtendedActivity group) {
    return group.getLocalActivityManager().getCurrentActivity();
  }

  /** Runs the main looper for that long, at least SETTLE ms, a frame at a time. */
  public static void idle(long millis) {
    // For example, idle(40) is raised to 100, which runs six 15 ms steps and then one 10 ms step.
    for (long left = Math.max(millis, SETTLE); left > 0; left -= FRAME) {
      shadowOf(Looper.getMainLooper()).idleFor(Math.min(left, FRAME), TimeUnit.MILLISECONDS);
    }
  }
}
