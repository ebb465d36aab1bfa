/*
 * Checks the double-tap weather report on the car screen: the location question and GPS dialogs,
 * the failure message for each missing precondition, and the lead, forecast and pre-roll audio
 * that plays before the radio resumes. Setup launches the app host and keeps the car activity, the
 * audio controller and the location manager. It also captures the location question the car screen
 * shows at start. Helpers grant location with a chosen latitude, send a real double tap and wait
 * for weather audio or a dialog, and read then clear the latest dialog's message.
 */
package com.mirabex.tunekast3;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Application;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.location.Location;
import android.location.LocationManager;
import android.os.SystemClock;
import android.preference.PreferenceManager;
import android.provider.Settings;
import android.view.MotionEvent;
import android.view.View;

import com.mirabex.tunekast3.activities.BaseExtendedActivity;
import com.mirabex.tunekast3.activities.CarActivity;
import com.mirabex.tunekast3.controllers.AudioServiceController;
import com.mirabex.tunekast3.models.StationProfile;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;

import java.io.IOException;

import roboguice.RoboGuice;

@RunWith(RobolectricTestRunner.class)
public class WeatherTest {
  /**
   * Prefix of the weather audio URLs; file names are appended to it.
   */
  static final String AUDIO = "http://127.0.0.1:8765/audio/";

  private Application app;
  private BaseExtendedActivity group;
  private CarActivity car;
  private AlertDialog question;
  private AudioServiceController controller;
  private LocationManager locations;

  @Before
  public void launch() throws Exception {
    app = RuntimeEnvironment.getApplication();
    group = AppHost.launch().get();
    car = (CarActivity) AppHost.top(group);
    controller = RoboGuice.getInjector(group).getInstance(AudioServiceController.class);
    locations = (LocationManager) app.getSystemService(Context.LOCATION_SERVICE);
    AppHost.idle(1000);
    // the car screen asks whether the location may be used
    question = ShadowAlertDialog.getLatestAlertDialog();
    // After the reset, getLatestAlertDialog stays null until a new dialog shows, which doubleTap's
    // polling and message() rely on.
    ShadowAlertDialog.reset();
  }

  /** Enables GPS with that last location, and answers OK to the question while it shows. */
  private void allow(Double latitude) {
    shadowOf(locations).setProviderEnabled(LocationManager.GPS_PROVIDER, true);
    if (latitude != null) {
      Location location = new Location(LocationManager.GPS_PROVIDER);
      location.setLatitude(latitude);
      // Longitude is fixed, so the forecast file name varies only with latitude: 40.7 gives
      // forecast_40.7_-74.0.mp3.
      location.setLongitude(-74.0);
      location.setTime(System.currentTimeMillis());
      shadowOf(locations).setLastKnownLocation(LocationManager.GPS_PROVIDER, location);
    }
    if (question.isShowing()) {
      // The OK answer sits on the negative button: in enableGpsDialogStoresTheAnswer, only that
      // button stores gps_enabled as true.
      question.getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
      AppHost.idle(0);
    }
  }

  /** Double taps the car screen, then waits for the weather service's answer. */
  private void doubleTap() throws Exception {
    View background = car.findViewById(R.id.car_mode_background);
    long now = SystemClock.uptimeMillis();
    int[] actions = {MotionEvent.ACTION_DOWN, MotionEvent.ACTION_UP, MotionEvent.ACTION_DOWN, MotionEvent.ACTION_UP};
    for (int i = 0; i < 4; i++) {
      // Down, up, down, up at the same point, at 0, 60, 120 and 180 ms after now.
      background.dispatchTouchEvent(MotionEvent.obtain(now, now + 60 * i, actions[i], 100, 100, 0));
    }
    // Polls up to 40 times every 50 ms, about 2 s of real time, and stops early once weather audio
    // plays or a dialog appears.
    for (int i = 0; i < 40 && !controller.isWeatherAudioPlay() && ShadowAlertDialog.getLatestAlertDialog() == null; i++) {
      Thread.sleep(50);
      AppHost.idle(0);
    }
    AppHost.idle(200);
  }

  private String message() {
    AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
    // Reset so the next call sees only a dialog shown after this one; null means none showed.
    ShadowAlertDialog.reset();
    return dialog == null ? null : shadowOf(dialog).getMessage().toString();
  }

  @Test
  public void doubleTapPlaysLeadForecastPrerollThenRadioAgain() throws Exception {
    allow(40.7);
    controller.playRadio();
    AppHost.idle(200);
    doubleTap();
    assertEquals(AUDIO + "lead.mp3", controller.getCurrentServiceUrl());
    // A second double tap while the lead plays neither restarts it nor changes it.
    doubleTap();
    assertEquals(AUDIO + "lead.mp3", controller.getCurrentServiceUrl());
    // Each part advances after one MEDIA_DURATION: the lead, the forecast for the granted
    // location, the weather pre-roll, then the radio again.
    AppHost.idle(AppHost.MEDIA_DURATION);
    assertEquals(AUDIO + "forecast_40.7_-74.0.mp3", controller.getCurrentServiceUrl());
    AppHost.idle(AppHost.MEDIA_DURATION);
    assertEquals(AUDIO + "weather_preroll.mp3", controller.getCurrentServiceUrl());
    AppHost.idle(AppHost.MEDIA_DURATION);
    assertFalse(controller.isWeatherAudioPlay());
    assertTrue(controller.isRadioPlaying());
  }

  @Test
  public void eachFailureShowsItsMessage() throws Exception {
    // The positive button declines the question, so the first double tap reports gps_disallowed.
    question.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
    AppHost.idle(0);
    doubleTap();
    assertEquals(car.getString(R.string.gps_disallowed), message());
    // Each step fixes the previous cause and adds the next: GPS allowed with no provider, a
    // provider without a last location, latitude 10.0, and finally latitude 40.7 with another
    // weather service URL.
    PreferenceManager.getDefaultSharedPreferences(app).edit().putBoolean("gps_enabled", true).commit();
    shadowOf(locations).setProviderEnabled(LocationManager.GPS_PROVIDER, false);
    shadowOf(locations).setProviderEnabled(LocationManager.NETWORK_PROVIDER, false);
    doubleTap();
    assertEquals(car.getString(R.string.gps_disabled_all_providers), message());
    allow(null);
    doubleTap();
    assertEquals(car.getString(R.string.gps_get_location_problems), message());
    allow(10.0);
    doubleTap();
    assertEquals(car.getString(R.string.weather_incorrect_location), message());
    allow(40.7);
    controller.configure(app, new StationProfile(new JSONObject().put("weatherServiceUrl", "http://127.0.0.1:9/weather")));
    doubleTap();
    assertEquals(car.getString(R.string.weather_service_unavalable), message());
  }

  @Test
  public void failedPartsAreSkippedAndUserStopEndsIt() throws Exception {
    ShadowMediaPlayer.addException(DataSource.toDataSource(AUDIO + "lead.mp3"), new IOException("lead"));
    ShadowMediaPlayer.addException(DataSource.toDataSource(AUDIO + "forecast_40.7_-74.0.mp3"), new IOException("forecast"));
    allow(40.7);
    controller.playRadio();
    AppHost.idle(200);
    doubleTap();
    // the lead fails, so the forecast plays; it fails too, and the radio comes back
    assertTrue(controller.isRadioPlaying());

    // A new latitude builds a forecast URL with no exception attached, so it plays; stopping the
    // service then ends the report without bringing the radio back.
    allow(41.0);
    doubleTap();
    assertEquals(AUDIO + "forecast_41.0_-74.0.mp3", controller.getCurrentServiceUrl());
    controller.getMediaServiceFacade().getService().stop();
    AppHost.idle(1000);
    assertEquals(0, controller.getRawAudioServiceState());
    assertFalse(controller.isRadioPlaying());
  }

  @Test
  public void enableGpsDialogStoresTheAnswer() {
    int[] yes = {0};
    int[] no = {0};
    // 0 stands for cancelling the dialog; because getBoolean defaults to true, the check passes
    // for positive and cancel only if false was stored.
    for (int button : new int[] {DialogInterface.BUTTON_POSITIVE, DialogInterface.BUTTON_NEGATIVE, 0}) {
      car.showEnableGPSDialog(() -> yes[0]++, () -> no[0]++);
      AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
      if (button == 0) {
        dialog.cancel();
      } else {
        dialog.getButton(button).performClick();
      }
      AppHost.idle(0);
      assertEquals(button == DialogInterface.BUTTON_NEGATIVE, PreferenceManager.getDefaultSharedPreferences(app).getBoolean("gps_enabled", true));
    }
    // Only the negative button counts as yes; positive and cancel both run the no callback.
    assertEquals(1, yes[0]);
    assertEquals(2, no[0]);
  }

  @Test
  public void okWithNoProviderOpensLocationSettingsAndCarModeAsksOnce() {
    assertEquals(car.getString(R.string.use_your_current_location_message), shadowOf(question).getMessage().toString());
    shadowOf(locations).setProviderEnabled(LocationManager.GPS_PROVIDER, false);
    shadowOf(locations).setProviderEnabled(LocationManager.NETWORK_PROVIDER, false);
    // OK with every provider off leads to the settings dialog, whose positive button starts the
    // location settings screen.
    question.getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
    AppHost.idle(0);
    AlertDialog settings = ShadowAlertDialog.getLatestAlertDialog();
    assertEquals(car.getString(R.string.gps_disabled_all_providers), message());
    settings.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
    AppHost.idle(0);
    assertEquals(Settings.ACTION_LOCATION_SOURCE_SETTINGS, shadowOf(app).getNextStartedActivity().getAction());
    // A car screen pushed again asks no location question.
    group.pushActivity(new Intent(group, CarActivity.class));
    AppHost.idle(0);
    assertNull(ShadowAlertDialog.getLatestAlertDialog());

    // With activity checking on, the settings intent finds no activity, so the fail-to-open
    // message shows instead.
    shadowOf(app).checkActivities(true);
    car.showGPSSettingsDialog();
    ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
    AppHost.idle(0);
    assertEquals(car.getString(R.string.gps_fail_to_open_settings), message());
  }
}
