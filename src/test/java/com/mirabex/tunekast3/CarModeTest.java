/*
 * Launches the app in a 640dp-wide mdpi configuration and exercises the car screen the group shows
 * on top. It covers the start-up audio state and scaled sizes, a status label that follows
 * controller updates, tap to play and stop the radio, horizontal drags that change media volume,
 * and an exit that slides out and broadcasts a close. The controller comes from the group's
 * injector, and its updates are expected to reach the screen.
 */
package com.mirabex.tunekast3;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.media.AudioManager;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import org.robolectric.RuntimeEnvironment;

import com.mirabex.tunekast3.activities.BaseExtendedActivity;
import com.mirabex.tunekast3.activities.CarActivity;
import com.mirabex.tunekast3.controllers.AudioServiceController;
import com.mirabex.tunekast3.controllers.AudioUiController;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowToast;

import roboguice.RoboGuice;

@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w640dp-h800dp-mdpi")
public class CarModeTest {
  private BaseExtendedActivity group;
  private CarActivity car;
  private AudioServiceController controller;

  @Before
  public void launch() throws Exception {
    group = AppHost.launch().get();
    car = (CarActivity) AppHost.top(group);
    controller = RoboGuice.getInjector(group).getInstance(AudioServiceController.class);
    AppHost.idle(1000);
  }

  /**
   * Down and up at one point, 50 ms apart, then 400 ms of idling for whatever the tap posts.
   */
  static void tap(View view) {
    long now = SystemClock.uptimeMillis();
    view.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, 100, 100, 0));
    view.dispatchTouchEvent(MotionEvent.obtain(now, now + 50, MotionEvent.ACTION_UP, 100, 100, 0));
    AppHost.idle(400);
  }

  private String status() {
    return ((TextView) car.findViewById(R.id.car_mode_status_label)).getText().toString();
  }

  /**
   * Down, a single move to the end point, and up, all at one height and 20 ms apart, so the
   * gesture is purely horizontal.
   */
  private void drag(float fromX, float toX) {
    View background = car.findViewById(R.id.car_mode_background);
    long now = SystemClock.uptimeMillis();
    background.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, fromX, 300, 0));
    background.dispatchTouchEvent(MotionEvent.obtain(now, now + 20, MotionEvent.ACTION_MOVE, toX, 300, 0));
    background.dispatchTouchEvent(MotionEvent.obtain(now, now + 40, MotionEvent.ACTION_UP, toX, 300, 0));
    AppHost.idle(400);
  }

  @Test
  public void startConfiguresAudioAndOpensSizedCarScreen() {
    assertTrue(RoboGuice.getInjector(group).getInstance(AudioUiController.class).isInitialized());
    assertTrue(controller.getRawIsMediaServiceAvalable());
    View root = car.findViewById(R.id.car_mode_root);
    // the layout starts invisible, and the end of the slide shows it
    assertEquals(View.VISIBLE, root.getVisibility());
    // 60x40 designed for 320 wide, on a 640 wide screen
    ViewGroup.LayoutParams exit = car.findViewById(R.id.car_mode_exit).getLayoutParams();
    assertEquals(120, exit.width);
    assertEquals(80, exit.height);
    ViewGroup.MarginLayoutParams play = (ViewGroup.MarginLayoutParams) car.findViewById(R.id.car_mode_background_play).getLayoutParams();
    // A 24-pixel designed margin, doubled by the scale.
    assertEquals(48, play.bottomMargin);
  }

  @Test
  public void statusLabelFollowsControllerAndBroadcasts() {
    assertEquals("Connecting…", status());
    String[][] cases = {
        {AudioUiController.PLAY_RADIO, "Playing"}, {AudioUiController.PAUSE_RADIO, "Stopped"},
        {AudioUiController.BUFFERING_EPISODE, "Connecting…"}, {AudioUiController.PLAY_EPISODE, "Playing"},
        {AudioUiController.RESUME_EPISODE, "Connecting…"}, {AudioUiController.STOP_EPISODE, "Stopped"}};
    // The first string is both the action and the assertion message, so a failing row names
    // itself. Each idle(10) still runs for SETTLE ms.
    for (String[] c : cases) {
      controller.updateUi(c[0], null);
      AppHost.idle(10);
      assertEquals(c[0], c[1], status());
    }
    controller.updateUi(AudioUiController.RECONNECTED_STREAM, null);
    AppHost.idle(10);
    assertEquals("The stream was reconnected", ShadowToast.getTextOfLatestToast());

    // a screen opened now starts from the controller's state
    controller.updateUi(AudioUiController.PLAY_EPISODE, null);
    group.pushActivity(new Intent(group, CarActivity.class));
    // The reference is replaced because status reads from whichever screen is now on top.
    car = (CarActivity) AppHost.top(group);
    AppHost.idle(10);
    assertEquals("Playing", status());
  }

  @Test
  public void tapPlaysRadioAndSecondTapStopsIt() {
    View background = car.findViewById(R.id.car_mode_background);
    long now = SystemClock.uptimeMillis();
    background.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, 100, 100, 0));
    background.dispatchTouchEvent(MotionEvent.obtain(now, now + 50, MotionEvent.ACTION_UP, 100, 100, 0));
    // Unlike tap, this idles in two steps, so the label can be seen as Connecting before it
    // reaches Playing.
    AppHost.idle(310);
    assertEquals("Connecting…", status());
    AppHost.idle(200);
    assertEquals("Playing", status());
    assertTrue(controller.isRadioPlaying());

    tap(background);
    assertEquals("Stopped", status());
    assertFalse(controller.isRadioPlaying());
  }

  @Test
  public void horizontalScrollChangesMusicVolume() {
    AudioManager audio = (AudioManager) RuntimeEnvironment.getApplication().getSystemService(Context.AUDIO_SERVICE);
    audio.setStreamVolume(AudioManager.STREAM_MUSIC, 5, 0);
    int max = audio.getStreamMaxVolume(AudioManager.STREAM_MUSIC);
    drag(100, 420);
    // Dragging 320 pixels, half the screen width, is expected to add half the maximum volume. For
    // example, a maximum of 15 gives 5 + 7 = 12, and the reverse drag returns to 5.
    assertEquals(5 + max / 2, audio.getStreamVolume(AudioManager.STREAM_MUSIC));
    drag(420, 100);
    assertEquals(5, audio.getStreamVolume(AudioManager.STREAM_MUSIC));
  }

  @Test
  public void exitSlidesOutPopsScreenAndBroadcastsClose() {
    car.findViewById(R.id.car_mode_exit).performClick();
    // A full second lets the exit's slide-out finish and the screen be popped.
    AppHost.idle(1000);
    assertTrue(car.isDestroyed());
    assertTrue(group.isFinishing());
    Application app = RuntimeEnvironment.getApplication();
    Intent closed = null;
    // The last matching broadcast is kept, so an earlier close cannot hide the final one.
    for (Intent intent : shadowOf(app).getBroadcastIntents()) {
      if ("com.mirabex.KGUAM.actionCarModeClosed".equals(intent.getAction())) {
        closed = intent;
      }
    }
    assertNotNull(closed);
    assertEquals("CarMode", closed.getStringExtra("EXTRA_CAR_MODE_TYPE"));
  }
}
