/*
 * Drives the controller's alarm under Robolectric. An alarm is prepared from assets or from a
 * temporary file, then the test checks volume, looping, shutdown, the once-only intro that hands
 * over to radio, and a stop that comes from the media service. The private alarmPlayer field is
 * read by reflection to inspect the player.
 */
package com.mirabex.tunekast3;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.media.MediaPlayer;

import com.mirabex.tunekast3.controllers.AudioServiceController;
import com.mirabex.tunekast3.controllers.AudioUiController;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;

import java.io.File;
import java.io.IOException;
import java.lang.reflect.Field;

import roboguice.RoboGuice;

@RunWith(RobolectricTestRunner.class)
public class AlarmTest {
  private AudioUiController ui;
  private AudioServiceController controller;
  private Activity group;
  /**
   * A one-element array, so the lambda passed to prepareAlarm can increment it. JUnit makes a new
   * instance per test, so it starts at 0 each time.
   */
  private final int[] prepared = {0};

  @Before
  public void launch() throws Exception {
    group = AppHost.launch().get();
    ui = RoboGuice.getInjector(group).getInstance(AudioUiController.class);
    controller = ui.getController();
    AppHost.idle(1000);
  }

  private MediaPlayer alarmPlayer() throws Exception {
    // Read afresh on every call, so each check sees the current player, including the null left
    // after shutdownAlarm.
    Field field = AudioServiceController.class.getDeclaredField("alarmPlayer");
    field.setAccessible(true);
    return (MediaPlayer) field.get(controller);
  }

  private String prepare(boolean fromAssets) throws Exception {
    String name = fromAssets ? "alarm.wav" : File.createTempFile("alarm", ".mp3", group.getCacheDir()).getPath();
    ui.prepareAlarm(name, fromAssets, () -> prepared[0]++);
    AppHost.idle(200);
    // An asset alarm is expected as a copy in the cache directory, so its path is rebuilt there.
    // ShadowMediaPlayer keys its injected exceptions on this path.
    return fromAssets ? new File(group.getCacheDir(), name).getPath() : name;
  }

  @Test
  public void preparedAlarmLoopsUntilStoppedAndShutsDown() throws Exception {
    prepare(false);
    assertEquals(1, prepared[0]);
    ui.setAlarmVolume(0.5f);
    assertEquals(0.5f, shadowOf(alarmPlayer()).getLeftVolume(), 0);
    ui.playAlarmLoop();
    AppHost.idle(AppHost.MEDIA_DURATION * 2);
    assertTrue(alarmPlayer().isPlaying());
    ui.stopPlayAlarm();
    assertFalse(alarmPlayer().isPlaying());
    ui.shutdownAlarm();
    assertNull(alarmPlayer());
    prepare(true);
    assertEquals(2, prepared[0]);
  }

  @Test
  public void introPlaysOnceThenRadioOrLoopsAfterError() throws Exception {
    prepare(true);
    RadioSequenceTest.uiActions();
    ui.playAlarmOnce();
    AppHost.idle(200);
    assertEquals(7, controller.getRawAudioServiceContext());
    assertTrue(RadioSequenceTest.uiActions().contains("PauseRadio"));
    // One full media duration ends the intro, after which the radio is expected to be playing.
    AppHost.idle(AppHost.MEDIA_DURATION);
    assertTrue(controller.isRadioPlaying());

    String path = prepare(true);
    // Making the intro's data source throw checks the fallback, in which the alarm loops instead.
    ShadowMediaPlayer.addException(DataSource.toDataSource(path), new IOException("unreadable"));
    ui.playAlarmOnce();
    AppHost.idle(200);
    assertTrue(alarmPlayer().isPlaying());
    assertTrue(alarmPlayer().isLooping());
  }

  @Test
  public void userStopOfIntroOnlyLogs() throws Exception {
    prepare(true);
    ui.playAlarmOnce();
    AppHost.idle(200);
    // Stopping the media service directly is expected only to log an error and to leave the alarm
    // silent.
    controller.getMediaServiceFacade().getService().stop();
    AppHost.idle(200);
    assertEquals(0, ui.getRawAudioServiceState());
    assertFalse(alarmPlayer().isPlaying());
    assertEquals("Alarm intro stopped", ShadowLog.getLogsForTag("AudioServiceController").stream()
        .filter(item -> item.type == android.util.Log.ERROR).findFirst().get().msg);
  }
}
