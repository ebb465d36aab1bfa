/*
 * Drives episode player views against the audio controller. Each view is inflated into a plain
 * host activity and registered through addEpisodePlayerView, then driven by clicks, raw touches
 * and direct controller calls. The tests check preroll-first playback with seeking disabled, the
 * play, pause and stop cycle with its time labels, seeking by bar and by held buttons, how views
 * for the loaded and other episodes look, radio interruption and return, and buffer percentages.
 */
package com.mirabex.tunekast3;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.os.SystemClock;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.SeekBar;
import android.widget.TextView;

import com.mirabex.media.MediaPlayerService;
import com.mirabex.tunekast3.controllers.AudioServiceController;
import com.mirabex.tunekast3.controllers.AudioUiController;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import roboguice.RoboGuice;

@RunWith(RobolectricTestRunner.class)
public class EpisodeTest {
  /**
   * Under the shadow media every item lasts AppHost.MEDIA_DURATION, so the preroll and the episode
   * each run for 60 s.
   */
  static final String EP = "http://127.0.0.1:8765/audio/e1.mp3";
  static final String PRE = "http://127.0.0.1:8765/audio/e1_preroll.mp3";

  private AudioUiController ui;
  private AudioServiceController controller;
  private Activity screen;

  @Before
  public void launch() throws Exception {
    Activity group = AppHost.launch().get();
    ui = RoboGuice.getInjector(group).getInstance(AudioUiController.class);
    controller = ui.getController();
    // A plain activity, separate from the app's group, used only to host the inflated player views
    // at 600 by 100.
    screen = Robolectric.buildActivity(Activity.class).setup().get();
    AppHost.idle(1000);
  }

  private ViewGroup addView(String id, String preroll) {
    ViewGroup view = (ViewGroup) LayoutInflater.from(screen).inflate(R.layout.episode_player, null);
    screen.addContentView(view, new ViewGroup.LayoutParams(600, 100));
    ui.addEpisodePlayerView(view, id, EP, preroll, false);
    // Idling lets the new view take up the controller's current state before the caller checks it.
    AppHost.idle(0);
    return view;
  }

  private static String text(View view, int id) {
    return ((TextView) view.findViewById(id)).getText().toString();
  }

  private static boolean shows(View view, int id) {
    return view.findViewById(id).getVisibility() == View.VISIBLE;
  }

  private static void touch(View button, int action) {
    long now = SystemClock.uptimeMillis();
    button.dispatchTouchEvent(MotionEvent.obtain(now, now, action, 5, 5, 0));
  }

  /** The view's timers tick on their own threads; their work reaches the views when the looper idles. */
  private static void waitFor(long millis) throws InterruptedException {
    Thread.sleep(millis);
    AppHost.idle(0);
  }

  @Test
  public void prerollPlaysFirstWithTrackDisabledThenEpisodeFromSavedPosition() {
    ViewGroup view = addView("e1", PRE);
    SeekBar seekBar = view.findViewById(R.id.episode_seekbar);
    assertFalse(seekBar.isEnabled());
    view.findViewById(R.id.episode_button_frame_layout).performClick();
    AppHost.idle(200);
    assertEquals(PRE, controller.getCurrentServiceUrl());
    assertFalse(seekBar.isEnabled());
    // One full media duration ends the preroll, after which the episode URL takes over and seeking
    // is allowed.
    AppHost.idle(AppHost.MEDIA_DURATION);
    assertEquals(EP, controller.getCurrentServiceUrl());
    assertTrue(seekBar.isEnabled());
    assertTrue(view.findViewById(R.id.episode_forward_button).isEnabled());

    // Five seconds into the episode, pausing and playing again runs the preroll once more, yet the
    // episode resumes from at least 5000 ms.
    AppHost.idle(5000);
    ui.onPauseEpisode();
    AppHost.idle(0);
    ui.onPlayEpisode("e1", EP, PRE);
    AppHost.idle(200);
    assertEquals(PRE, controller.getCurrentServiceUrl());
    AppHost.idle(AppHost.MEDIA_DURATION);
    assertEquals(EP, controller.getCurrentServiceUrl());
    assertTrue(controller.getEpisodePosition() >= 5000);
  }

  @Test
  public void buttonPlaysPausesResumesAndTimerShowsTimes() throws Exception {
    ViewGroup view = addView("e1", null);
    View button = view.findViewById(R.id.episode_button_frame_layout);
    button.performClick();
    AppHost.idle(200);
    assertTrue(shows(view, R.id.episode_pause_image_view));
    assertEquals("0:00", text(view, R.id.episode_start_time_textview));
    // The looper's clock runs playback to about 15.1 s. The real 1.2 s wait lets the view's timer
    // thread tick and post the new times.
    AppHost.idle(15000);
    waitFor(1200);
    assertEquals(15, ((SeekBar) view.findViewById(R.id.episode_seekbar)).getProgress() / 1000);
    assertEquals("0:15", text(view, R.id.episode_start_time_textview));
    // 60 s less about 15.1 s played leaves 44.9 s, shown truncated as 0:44.
    assertEquals("0:44", text(view, R.id.episode_end_time_textview));

    button.performClick();
    AppHost.idle(0);
    assertTrue(shows(view, R.id.episode_play_image_view));
    assertEquals(3, ui.getRawAudioServiceState());
    button.performClick();
    AppHost.idle(0);
    assertTrue(shows(view, R.id.episode_pause_image_view));
    assertEquals(1, ui.getRawAudioServiceState());

    // After the reset, the second-long wait lets the timer thread run once more before the labels
    // are checked.
    ui.stopEpisode();
    AppHost.idle(0);
    waitFor(1200);
    assertTrue(ui.isEpisodeStoppedy());
    // the reset's "00:00" is redrawn by the seek bar's own listener as it goes back to 0
    assertEquals("0:00", text(view, R.id.episode_start_time_textview));
    assertEquals("0:00", text(view, R.id.episode_end_time_textview));
    assertEquals(0, ((SeekBar) view.findViewById(R.id.episode_seekbar)).getProgress());
  }

  @Test
  public void seekBarAndHeldButtonsSeekWithinTheEpisode() throws Exception {
    ViewGroup view = addView("e1", null);
    ui.onPlayEpisode();
    AppHost.idle(200);
    SeekBar seekBar = view.findViewById(R.id.episode_seekbar);
    // Setting progress alone does not seek; the seek follows the listener's stop-tracking call, as
    // a user's release would.
    seekBar.setProgress(20000);
    shadowOf(seekBar).getOnSeekBarChangeListener().onStopTrackingTouch(seekBar);
    AppHost.idle(0);
    assertEquals(20, controller.getEpisodePosition() / 1000);

    View forward = view.findViewById(R.id.episode_forward_button);
    // A hold of about 300 ms moves the label from 0:20 to 0:50. The controller position is checked
    // only after release.
    touch(forward, MotionEvent.ACTION_DOWN);
    waitFor(300);
    assertEquals("0:50", text(view, R.id.episode_start_time_textview));
    touch(forward, MotionEvent.ACTION_UP);
    AppHost.idle(0);
    assertEquals(50, controller.getEpisodePosition() / 1000);

    touch(forward, MotionEvent.ACTION_DOWN);
    // The longer hold stops the label at 0:59, one second short of the 60 s duration.
    waitFor(1300);
    assertEquals("0:59", text(view, R.id.episode_start_time_textview));
    touch(forward, MotionEvent.ACTION_UP);
    AppHost.idle(0);
    assertEquals(59, controller.getEpisodePosition() / 1000);

    View rewind = view.findViewById(R.id.episode_rewind_button);
    touch(rewind, MotionEvent.ACTION_DOWN);
    waitFor(2300);
    touch(rewind, MotionEvent.ACTION_UP);
    AppHost.idle(0);
    assertEquals(0, controller.getEpisodePosition() / 1000);
  }

  @Test
  public void addedViewFollowsTheEpisodeInTheService() {
    // The episode plays before any view exists, so the new view must take its state from the
    // controller.
    ui.onPlayEpisode("e1", EP, null);
    AppHost.idle(200);
    ViewGroup current = addView("e1", null);
    assertTrue(shows(current, R.id.episode_pause_image_view));
    // Max is the loaded episode's duration in ms, while a view for another episode keeps 0.
    assertEquals(AppHost.MEDIA_DURATION, ((SeekBar) current.findViewById(R.id.episode_seekbar)).getMax());

    ViewGroup other = addView("e2", null);
    assertFalse(shows(other, R.id.episode_start_time_textview));
    assertTrue(shows(other, R.id.episode_start_time_textview_background));
    assertEquals(0, ((SeekBar) other.findViewById(R.id.episode_seekbar)).getMax());

    ui.onPauseEpisode();
    AppHost.idle(0);
    ViewGroup paused = addView("e1", null);
    assertTrue(shows(paused, R.id.episode_play_image_view));

    // The click switches the controller to e2 at once, before any idling, and playback follows
    // after preparation.
    other.findViewById(R.id.episode_button_frame_layout).performClick();
    assertEquals("e2", controller.getEpisodeInfo().getEpisodeId());
    AppHost.idle(200);
    assertTrue(controller.isEpisodePlaying());
    assertTrue(shows(other, R.id.episode_pause_image_view));
    assertTrue(shows(other, R.id.episode_start_time_textview));
  }

  @Test
  public void episodeInterruptsRadioWhichComesBackAtItsEnd() {
    controller.playRadio();
    AppHost.idle(200);
    ui.onPlayEpisode("e1", EP, null);
    AppHost.idle(200);
    assertTrue(ui.isRadioStopped());
    assertFalse(ui.isEpisodeStoppedy());
    assertTrue(controller.isRadioInterrupted());
    ui.onPauseEpisode();
    ui.playInterruptedRadio();
    AppHost.idle(200);
    assertFalse(ui.isRadioStopped());

    // the radio stops the same episode again at 10 s: its position is kept for its next play
    ui.onPlayEpisode("e1", EP, null);
    // The extra 200 ms covers the start, so about 10 s of the episode have played when the radio
    // takes over.
    AppHost.idle(10200);
    controller.playRadio();
    AppHost.idle(200);
    ui.onPlayEpisode();
    AppHost.idle(200);
    assertEquals(10, controller.getEpisodePosition() / 1000);
    // When the episode ends, the radio it interrupted is expected to play again.
    AppHost.idle(AppHost.MEDIA_DURATION);
    assertTrue(ui.isEpisodeStoppedy());
    assertFalse(ui.isRadioStopped());
  }

  @Test
  public void bufferPercentReachesSeekBarOnlyWhileEpisodePlays() {
    ViewGroup view = addView("e1", null);
    SeekBar seekBar = view.findViewById(R.id.episode_seekbar);
    ui.onPlayEpisode();
    AppHost.idle(200);
    // A max of 100 maps the buffer percentage straight onto secondary progress.
    seekBar.setMax(100);
    RadioSequenceTest.serviceEvent(MediaPlayerService.EVENT_BUFFER_PERCENT, 1, -1, 40);
    assertEquals(40, seekBar.getSecondaryProgress());
    ui.onPauseEpisode();
    // Once the episode is paused, a 70 percent event must leave the secondary progress at 40.
    RadioSequenceTest.serviceEvent(MediaPlayerService.EVENT_BUFFER_PERCENT, 1, -1, 70);
    assertEquals(40, seekBar.getSecondaryProgress());
  }
}
