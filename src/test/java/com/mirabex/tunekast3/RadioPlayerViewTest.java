/*
 * Drives the radio player layout through AudioUiController and AudioServiceController under
 * Robolectric and checks what the views show. Each test starts from a launched app host whose
 * injector supplies the UI controller, with the music stream at volume 5. One radio_player layout
 * is inflated into a plain activity and registered as a radio player view. Tests push state
 * actions into the service controller's updateUi, click views or fire media player errors, then
 * read back visibility, text, drawables, broadcasts and dialogs. The UI controller is disposed
 * after every test.
 */
package com.mirabex.tunekast3;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.graphics.drawable.BitmapDrawable;
import android.media.AudioManager;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.SeekBar;
import android.widget.TextView;

import com.mirabex.media.MediaPlayerService;
import com.mirabex.tunekast3.activities.BaseExtendedActivity;
import com.mirabex.tunekast3.controllers.AudioServiceController;
import com.mirabex.tunekast3.controllers.AudioUiController;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.util.DataSource;

import java.io.IOException;
import java.util.List;

import roboguice.RoboGuice;

@RunWith(RobolectricTestRunner.class)
public class RadioPlayerViewTest {
  private Application app;
  private AudioUiController ui;
  private AudioServiceController controller;
  private Activity screen;
  private BaseExtendedActivity group;
  private ViewGroup view;
  private AudioManager audio;

  @Before
  public void addView() throws Exception {
    app = RuntimeEnvironment.getApplication();
    group = AppHost.launch().get();
    ui = RoboGuice.getInjector(group).getInstance(AudioUiController.class);
    controller = ui.getController();
    audio = (AudioManager) app.getSystemService(Context.AUDIO_SERVICE);
    // Volume 5 is the level the mute test expects back after unmuting.
    audio.setStreamVolume(AudioManager.STREAM_MUSIC, 5, 0);
    // A bare activity, apart from the app host, gives the layout a context; the error test adds a
    // second layout to it.
    screen = Robolectric.buildActivity(Activity.class).setup().get();
    view = (ViewGroup) LayoutInflater.from(screen).inflate(R.layout.radio_player, null);
    screen.setContentView(view);
    ui.addRadioPlayerView(view, view);
    AppHost.idle(1000);
  }

  @After
  public void dispose() {
    ui.dispose();
  }

  private int shown(int id) {
    return view.findViewById(id).getVisibility();
  }

  /**
   * Exactly one of the three state layouts must be VISIBLE and the other two GONE; INVISIBLE fails
   * the check.
   */
  private void assertShows(int layout) {
    for (int id : new int[] {R.id.play_view_layout, R.id.pause_view_layout, R.id.loading_view_layout}) {
      assertEquals(id == layout ? View.VISIBLE : View.GONE, shown(id));
    }
  }

  /**
   * Wraps percent under BUFFER_PERCENT, the same key the service's buffer events carry, and idles
   * so the asserts see the result.
   */
  private void update(String action, int percent) {
    Bundle data = new Bundle();
    data.putInt(MediaPlayerService.BUFFER_PERCENT, percent);
    controller.updateUi(action, data);
    AppHost.idle(0);
  }

  private String text(int id) {
    return ((TextView) view.findViewById(id)).getText().toString();
  }

  /**
   * Resource id that the ImageView's current drawable was created from, as recorded by its
   * Robolectric shadow; it tells which icon is set.
   */
  private int imageOf(int id) {
    return shadowOf(((ImageView) view.findViewById(id)).getDrawable()).getCreatedFromResId();
  }

  @Test
  public void radioStateSwitchesLayoutsAndButtonsPlayOrStop() {
    update(AudioUiController.PLAY_RADIO, 0);
    assertShows(R.id.play_view_layout);
    update(AudioUiController.BUFFERING_RADIO, 0);
    assertShows(R.id.loading_view_layout);
    assertEquals(View.GONE, shown(R.id.buffering_text_view));
    // The label clamps percent into 0..100: 130 shows 100% and, two steps on, -5 shows 0%.
    update(AudioUiController.BUFFERING_STREAM_PERCENT, 130);
    assertEquals("100%", text(R.id.buffering_text_view));
    assertEquals(View.VISIBLE, shown(R.id.buffering_image_button));
    update(AudioUiController.BUFFERING_STREAM_PERCENT, -5);
    assertEquals("0%", text(R.id.buffering_text_view));
    update(AudioUiController.PAUSE_RADIO, 0);
    assertShows(R.id.pause_view_layout);
    ui.displayRadioWaiting();
    assertShows(R.id.loading_view_layout);
    ui.displayRadioStopped();
    assertShows(R.id.pause_view_layout);

    // The pause layout's button starts playback; updateViewAfterRecume then shows loading at once,
    // and the play layout only after 200 ms more idling.
    view.findViewById(R.id.pause_image_button).performClick();
    assertTrue(controller.isRadioPlaying());
    ui.updateViewAfterRecume();
    assertShows(R.id.loading_view_layout);
    AppHost.idle(200);
    ui.updateViewAfterRecume();
    assertShows(R.id.play_view_layout);
    view.findViewById(R.id.play_image_button).performClick();
    assertFalse(controller.isRadioPlaying());
    ui.updateViewAfterRecume();
    assertShows(R.id.pause_view_layout);

    // The connect and buffering buttons both act as stop: each is clicked right after playRadio
    // and must leave the radio not playing.
    for (int button : new int[] {R.id.connect_image_button, R.id.buffering_image_button}) {
      controller.playRadio();
      view.findViewById(button).performClick();
      assertFalse(controller.isRadioPlaying());
    }
  }

  @Test
  public void eitherMuteIconMutesAndRestores() {
    // The two mute icons share one state: muting from the bottom bar sets volume 0, and the volume
    // bar's icon then restores the 5 set in setup, each showing the matching drawable.
    view.findViewById(R.id.bottom_mute_image_view).performClick();
    assertEquals(0, controller.getVolume());
    assertEquals(R.drawable.speaker_mute, imageOf(R.id.bottom_mute_image_view));
    view.findViewById(R.id.volume_bar_mute_image_view).performClick();
    assertEquals(5, controller.getVolume());
    assertEquals(R.drawable.speaker, imageOf(R.id.volume_bar_mute_image_view));
  }

  @Test
  public void volumeMenuOpensClosesAndFollowsVolume() throws Exception {
    View menu = view.findViewById(R.id.volume_bar_layout);
    View background = view.findViewById(R.id.main_volume_menu_clickable);
    // Opening the menu shows both the bar and a clickable backdrop; clicking the backdrop hides
    // both.
    view.findViewById(R.id.bottom_volume_menu_text_view).performClick();
    assertEquals(View.VISIBLE, menu.getVisibility());
    assertEquals(View.VISIBLE, background.getVisibility());
    background.performClick();
    assertEquals(View.GONE, menu.getVisibility());
    assertEquals(View.GONE, background.getVisibility());

    // When opened from the icon, the menu closes by itself; the test waits 5.3 s of real time,
    // with idling before and after, before checking.
    view.findViewById(R.id.bottom_volume_menu_image_view).performClick();
    AppHost.idle(500);
    Thread.sleep(5300);
    AppHost.idle(0);
    assertEquals(View.GONE, menu.getVisibility());

    SeekBar slider = view.findViewById(R.id.volume_bar_player_seekbar);
    // The slider and the percent label follow the stream volume both ways, picking up an outside
    // change after a real 700 ms wait; the figures fit a maximum of 15, as 9/15 is 60% and 3/15 is
    // 20%.
    slider.setProgress(9);
    assertEquals(9, controller.getVolume());
    assertEquals("60%", text(R.id.bottom_volume_menu_text_view));
    audio.setStreamVolume(AudioManager.STREAM_MUSIC, 3, 0);
    Thread.sleep(700);
    AppHost.idle(0);
    assertEquals(3, slider.getProgress());
    assertEquals("20%", text(R.id.bottom_volume_menu_text_view));
  }

  @Test
  public void menuShareAndStationLogoBroadcastTheirActions() throws Exception {
    // Menu and share each broadcast a menu item click; the logo must first load as a 96 pixel wide
    // bitmap, polled up to 50 times every 100 ms, before its click sends a web action.
    view.findViewById(R.id.menu_image_view).performClick();
    view.findViewById(R.id.bottom_share_image_view).performClick();
    ImageView logo = view.findViewById(R.id.station_image_view);
    for (int i = 0; i < 50 && !(logo.getDrawable() instanceof BitmapDrawable); i++) {
      Thread.sleep(100);
      AppHost.idle(0);
    }
    assertEquals(96, ((BitmapDrawable) logo.getDrawable()).getBitmap().getWidth());
    logo.performClick();

    java.util.List<Intent> sent = shadowOf(app).getBroadcastIntents();
    Intent web = sent.get(sent.size() - 1);
    assertEquals("com.mirabex.KGUAM.sliderOrCurrentMasterItemClicked", web.getAction());
    assertEquals("web1", web.getStringExtra("action_type"));
    assertEquals("http://127.0.0.1:8765/", web.getStringExtra("action_url"));
    String[] extras = {"Open menu", "Share"};
    for (int i = 0; i < 2; i++) {
      // The logo's broadcast is last, so i = 0 reads the third from last (menu) and i = 1 the
      // second from last (share).
      Intent item = sent.get(sent.size() - 3 + i);
      assertEquals("com.mirabex.KGUAM.menuItemClicked", item.getAction());
      assertEquals(extras[i], item.getStringExtra("com.mirabex.KGUAM.menuItemExtras"));
    }
  }

  @Test
  public void streamErrorReconnectsWithOneBatchOfDialogsThenGivesUp() throws Exception {
    // A one-element array lets the lambda store the shadow of the most recently created
    // MediaPlayer; errors are later fired on that player.
    ShadowMediaPlayer[] device = new ShadowMediaPlayer[1];
    ShadowMediaPlayer.setCreateListener((player, shadow) -> device[0] = shadow);
    ViewGroup second = (ViewGroup) LayoutInflater.from(screen).inflate(R.layout.radio_player, null);
    screen.addContentView(second, new ViewGroup.LayoutParams(100, 100));
    ui.addRadioPlayerView(second, second);
    controller.playRadio();
    // Idling past two media durations moves the sequence through news and ad onto the stream;
    // uiActions() then discards what was broadcast so far.
    AppHost.idle(2 * AppHost.MEDIA_DURATION + 1000);
    RadioSequenceTest.uiActions();
    // A first stream error pauses, reconnects, buffers and plays again, with a toast and the car
    // label back at Playing.
    device[0].invokeErrorListener(1, 0);
    AppHost.idle(200);
    assertEquals(List.of("PauseRadio", "ReconnectedStream", "BufferingRadio", "PlayRadio"), RadioSequenceTest.uiActions());
    // the car screen's location question, and one dialog for each radio view
    assertEquals(3, ShadowDialog.getShownDialogs().size());
    assertEquals("The stream was reconnected", ShadowToast.getTextOfLatestToast());
    assertEquals("Playing", ((TextView) AppHost.top(group).findViewById(R.id.car_mode_status_label)).getText().toString());
    // A second error while those dialogs still show adds none.
    device[0].invokeErrorListener(1, 0);
    AppHost.idle(200);
    assertEquals(3, ShadowDialog.getShownDialogs().size());

    // With one dialog cancelled and the stream's data source set to throw, the reconnect fails:
    // two more dialogs show, the actions end in StreamError and the radio stays stopped.
    ShadowDialog.getLatestDialog().cancel();
    RadioSequenceTest.uiActions();
    ShadowMediaPlayer.addException(DataSource.toDataSource(RadioSequenceTest.STREAM), new IOException("down"));
    device[0].invokeErrorListener(1, 0);
    AppHost.idle(200);
    assertEquals(5, ShadowDialog.getShownDialogs().size());
    assertEquals(List.of("PauseRadio", "ReconnectedStream", "BufferingRadio", "PauseRadio", "StreamError"), RadioSequenceTest.uiActions());
    assertFalse(controller.isRadioPlaying());
  }

  @Test
  public void removingAViewNeverAddedOnlyLogs() {
    ShadowLog.clear();
    // A layout that was never added only logs; the real view, once removed, no longer follows
    // updateUi and keeps its pause layout after PLAY_RADIO.
    ui.removeRadioPlayerView(new android.widget.FrameLayout(screen));
    assertTrue(ShadowLog.getLogsForTag("AudioUiController").get(0).msg.startsWith("ViewContainer not found!"));
    ui.removeRadioPlayerView(view);
    update(AudioUiController.PLAY_RADIO, 0);
    assertShows(R.id.pause_view_layout);
  }
}
