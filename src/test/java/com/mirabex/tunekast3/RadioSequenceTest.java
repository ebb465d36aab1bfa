/*
 * Checks the order in which the radio plays a station's news, pre-roll ad and live stream, and how
 * stops, errors, episode playback and audio focus changes move that order on. Each test launches
 * the app host, takes the AudioServiceController from its injector, calls it and idles. It then
 * reads the current service URL, the raw service state, the state controller flags and the car
 * screen's status label. The static helpers uiActions and serviceEvent are shared with other
 * tests: one drains the UI action broadcasts seen so far, the other fakes a media service event
 * broadcast.
 */
package com.mirabex.tunekast3;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.media.AudioManager;
import android.os.Handler;
import android.os.Looper;
import android.widget.TextView;

import com.mirabex.media.MediaPlayerService;
import com.mirabex.tunekast3.activities.BaseExtendedActivity;
import com.mirabex.tunekast3.controllers.AudioServiceController;
import com.mirabex.tunekast3.controllers.AudioUiController;
import com.mirabex.tunekast3.models.StationProfile;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

import roboguice.RoboGuice;

@RunWith(RobolectricTestRunner.class)
public class RadioSequenceTest {
  /**
   * The URLs the default station plays in order: news, then ad, then stream.
   */
  static final String NEWS = "http://127.0.0.1:8765/audio/breaking_news.mp3";
  static final String AD = "http://127.0.0.1:8765/audio/preroll_ad.mp3";
  static final String STREAM = "http://127.0.0.1:8765/stream";

  private Application app;
  private BaseExtendedActivity group;
  private AudioServiceController controller;

  @Before
  public void launch() throws Exception {
    app = RuntimeEnvironment.getApplication();
    group = AppHost.launch().get();
    controller = RoboGuice.getInjector(group).getInstance(AudioServiceController.class);
    AppHost.idle(1000);
  }

  /** The UI actions broadcast since the last call. */
  static List<String> uiActions() {
    List<String> actions = new ArrayList<String>();
    for (Intent intent : shadowOf(RuntimeEnvironment.getApplication()).getBroadcastIntents()) {
      if (intent.getAction().startsWith("com.mirabex.KGUAMAudioUiController.")) {
        // 35 is the length of the prefix tested above, so only the action's last part, such as
        // PauseRadio, is kept.
        actions.add(intent.getAction().substring(35));
      }
    }
    // Clearing the recorded broadcasts makes each call return only what came after the previous
    // one; callers call it once just to discard.
    shadowOf(RuntimeEnvironment.getApplication()).clearBroadcastIntents();
    return actions;
  }

  /** Sends a media service event as the service does. */
  static void serviceEvent(int event, int context, int reason, int percent) {
    // Restricted to the app's package and carrying event, context, reason and percent extras; the
    // idle lets receivers run before the caller checks.
    Intent intent = new Intent(MediaPlayerService.ACTION_EVENT).setPackage(RuntimeEnvironment.getApplication().getPackageName());
    intent.putExtra(MediaPlayerService.EXTRA_EVENT, event).putExtra(MediaPlayerService.EXTRA_CONTEXT, context)
        .putExtra(MediaPlayerService.EXTRA_REASON, reason).putExtra(MediaPlayerService.BUFFER_PERCENT, percent);
    RuntimeEnvironment.getApplication().sendBroadcast(intent);
    AppHost.idle(0);
  }

  private String carStatus() {
    return ((TextView) AppHost.top(group).findViewById(R.id.car_mode_status_label)).getText().toString();
  }

  private AudioManager.OnAudioFocusChangeListener focus() {
    // Listener of the most recent audio focus request; calling it stands in for the system's focus
    // changes, such as a phone call.
    return shadowOf((AudioManager) app.getSystemService(Context.AUDIO_SERVICE)).getLastAudioFocusRequest().listener;
  }

  @Test
  public void playRadioPlaysNewsThenAdThenStream() throws Exception {
    uiActions();
    controller.playRadio();
    AppHost.idle(200);
    assertEquals(NEWS, controller.getCurrentServiceUrl());
    assertTrue(controller.getStateController().isProcessingBreakingNews());
    assertTrue(controller.isPlayingNotRadio());
    assertEquals(List.of("BufferingRadio", "PlayRadio"), uiActions());
    assertEquals("Playing", carStatus());
    // During news, PlayRadio keeps being broadcast, three times over 3000 ms of idling, while the
    // ad's 5000 ms below brings none.
    AppHost.idle(3000);
    assertEquals(List.of("PlayRadio", "PlayRadio", "PlayRadio"), uiActions());

    // Each step ends after one MEDIA_DURATION of idling: news moves to the ad, and the ad to the
    // stream.
    AppHost.idle(AppHost.MEDIA_DURATION);
    assertEquals(AD, controller.getCurrentServiceUrl());
    assertFalse(controller.getStateController().isProcessingBreakingNews());
    assertTrue(controller.getStateController().isProcessingPreRollAudio());
    uiActions();
    AppHost.idle(5000);
    assertEquals(List.of(), uiActions());

    AppHost.idle(AppHost.MEDIA_DURATION);
    assertEquals(STREAM, controller.getCurrentServiceUrl());
    // Raw state 1 goes with the stream playing; 0 is seen after a stop in other tests.
    assertEquals(1, controller.getRawAudioServiceState());
    assertFalse(controller.isPlayingNotRadio());
    assertEquals("Playing", carStatus());

    controller.pauseRadio();
    AppHost.idle(0);
    assertEquals("Stopped", carStatus());

    // a station with no news or ad goes straight to its stream
    controller.configure(app, new StationProfile(new JSONObject("{\"streamUrl\":\"" + STREAM + "\"}")));
    // No idle is needed: the URL is already set when playRadio returns.
    controller.playRadio();
    assertEquals(STREAM, controller.getCurrentServiceUrl());
  }

  @Test
  public void userStopEndsTheStepAndPlayGoesOnFromTheNext() {
    controller.playRadio();
    AppHost.idle(200);
    // Stopping during a step ends that step rather than pausing it: the next playRadio goes on to
    // the ad, then to the stream.
    controller.pauseRadio();
    AppHost.idle(0);
    assertTrue(uiActions().contains("PauseRadio"));
    assertFalse(controller.isPlayingNotRadio());
    uiActions();
    AppHost.idle(2000);
    assertEquals("news timer stopped", List.of(), uiActions());

    controller.playRadio();
    AppHost.idle(200);
    assertEquals(AD, controller.getCurrentServiceUrl());
    controller.pauseRadio();
    AppHost.idle(0);
    assertFalse(controller.getStateController().isProcessingPreRollAudio());

    controller.playRadio();
    AppHost.idle(200);
    assertEquals(STREAM, controller.getCurrentServiceUrl());
    controller.pauseRadio();
    AppHost.idle(0);
    // a stopped stream starts the sequence over
    controller.playRadio();
    assertEquals(NEWS, controller.getCurrentServiceUrl());
  }

  @Test
  public void errorsGoOnToTheNextStep() {
    // Both failing sources are skipped within the same 200 ms, so the stream plays.
    ShadowMediaPlayer.addException(DataSource.toDataSource(NEWS), new IOException("no news"));
    ShadowMediaPlayer.addException(DataSource.toDataSource(AD), new IOException("no ad"));
    controller.playRadio();
    AppHost.idle(200);
    assertEquals(STREAM, controller.getCurrentServiceUrl());
    assertEquals(1, controller.getRawAudioServiceState());
  }

  @Test
  public void interruptionMarksTheStreamInterrupted() {
    // Three rounds, each ended with pauseRadio, show that the interruption is set and cleared
    // again every time, not just the first.
    for (int step = 0; step < 3; step++) {
      controller.playRadio();
      AppHost.idle(200);
      assertTrue(controller.isRadioPlaying());
      // Playing an episode pauses the radio and marks the stream interrupted.
      controller.changeEpisodeUrl("e1", "http://127.0.0.1:8765/audio/e1.mp3", null);
      controller.playEpisode();
      AppHost.idle(0);
      assertTrue(controller.isStreamInterrupt());
      assertTrue(uiActions().contains("PauseRadio"));
      controller.stopEpisode();
      AppHost.idle(0);
      // the episode's end brings the radio back, and its start clears the interruption
      assertTrue(controller.isRadioPlaying());
      AppHost.idle(200);
      assertFalse(controller.isStreamInterrupt());
      controller.pauseRadio();
      AppHost.idle(0);
    }
  }

  @Test
  public void callPausesNewsAndAdAndStopsTheStream() {
    controller.playRadio();
    AppHost.idle(200);
    uiActions();
    // A transient loss pauses the news with a single PauseRadio; regaining focus goes on to the ad
    // rather than back to the news.
    focus().onAudioFocusChange(AudioManager.AUDIOFOCUS_LOSS_TRANSIENT);
    AppHost.idle(0);
    assertEquals(List.of("PauseRadio"), uiActions());
    focus().onAudioFocusChange(AudioManager.AUDIOFOCUS_GAIN);
    AppHost.idle(200);
    assertEquals(AD, controller.getCurrentServiceUrl());

    // The same pair during the ad goes on to the stream, which plays with raw state 1.
    focus().onAudioFocusChange(AudioManager.AUDIOFOCUS_LOSS_TRANSIENT);
    AppHost.idle(0);
    focus().onAudioFocusChange(AudioManager.AUDIOFOCUS_GAIN);
    AppHost.idle(200);
    assertEquals(STREAM, controller.getCurrentServiceUrl());
    assertEquals(1, controller.getRawAudioServiceState());

    uiActions();
    // the stream has no pause: a call stops it, and it plays again once asked
    focus().onAudioFocusChange(AudioManager.AUDIOFOCUS_LOSS_TRANSIENT);
    AppHost.idle(0);
    assertEquals(0, controller.getRawAudioServiceState());
    assertTrue(controller.isStreamInterrupt());
    assertEquals(List.of("PauseRadio"), uiActions());
    assertEquals("Stopped", carStatus());
    // playInterruptedRadio on the UI controller is what restarts the interrupted stream.
    RoboGuice.getInjector(group).getInstance(AudioUiController.class).playInterruptedRadio();
    AppHost.idle(200);
    assertTrue(controller.isRadioPlaying());
  }

  @Test
  public void streamReportsToMeasurementAnalyticsAndBufferingUi() {
    controller.configure(app, new StationProfile(new JSONObject()));
    ShadowLog.clear();
    // Playing STREAM straight on the service, under an empty station profile, starts it without
    // the news and ad steps; starting and stopping it logs the analytics and measurement messages.
    controller.getMediaServiceFacade().getService().play(STREAM, 0, 0);
    AppHost.idle(200);
    controller.pauseRadio();
    AppHost.idle(0);
    List<String> logged = new ArrayList<String>();
    for (ShadowLog.LogItem item : ShadowLog.getLogs()) {
      logged.add(item.msg);
    }
    assertTrue(logged.containsAll(List.of("event radioOn_android", "measurement play", "event radioOff_android", "measurement stop")));

    shadowOf(app).clearBroadcastIntents();
    // Each serviceEvent records two broadcasts, the service event and the UI action made from it,
    // so the UI actions sit at indexes 1 and 3.
    serviceEvent(MediaPlayerService.EVENT_BUFFER_PERCENT, 0, -1, 40);
    // A percent of -1 is forwarded without the BUFFER_PERCENT extra, while 40 is passed on.
    serviceEvent(MediaPlayerService.EVENT_BUFFER_PERCENT, 0, -1, -1);
    List<Intent> sent = shadowOf(app).getBroadcastIntents();
    Intent withPercent = sent.get(1);
    assertEquals(AudioUiController.BUFFERING_STREAM_PERCENT, withPercent.getAction());
    assertEquals(40, withPercent.getIntExtra(MediaPlayerService.BUFFER_PERCENT, 0));
    assertEquals(AudioUiController.BUFFERING_STREAM_PERCENT, sent.get(3).getAction());
    assertFalse(sent.get(3).hasExtra(MediaPlayerService.BUFFER_PERCENT));
  }

  @Test
  public void readyListenerRunsOnceServiceIsUpAndControllerRestarts() {
    // After dispose the service is unavailable and the ready callback waits; it runs only once
    // initialize brings the service back, after which the sequence starts at the news again.
    controller.dispose();
    assertFalse(controller.getRawIsMediaServiceAvalable());
    boolean[] ready = {false};
    controller.isReadyAsync(() -> ready[0] = true, new Handler(Looper.getMainLooper()));
    AppHost.idle(0);
    assertFalse(ready[0]);
    controller.initialize(app, 0);
    AppHost.idle(0);
    assertTrue(ready[0]);
    controller.playRadio();
    AppHost.idle(200);
    assertEquals(NEWS, controller.getCurrentServiceUrl());
    assertTrue(controller.isRadioPlaying());
  }
}
