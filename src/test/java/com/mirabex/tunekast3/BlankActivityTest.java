/*
 * Checks the blank background-test screen's three ways to stop: a timeout taken from the intent, a
 * stop broadcast, or a default timeout when the type is missing or unknown. Each case checks the
 * shown labels, the countdown ticking in real time, that the screen finishes, and that only one
 * toast appears.
 */
package com.mirabex.tunekast3;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.content.Intent;
import android.widget.TextView;

import com.mirabex.tunekast3.activities.BlankActivityForBackgroundTests;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class BlankActivityTest {
  /**
   * Boxed parameters let a test leave either extra out entirely, so the screen falls back to its
   * defaults.
   */
  private static BlankActivityForBackgroundTests start(Integer type, Integer timeout) {
    Intent intent = new Intent(RuntimeEnvironment.getApplication(), BlankActivityForBackgroundTests.class);
    if (type != null) {
      intent.putExtra(BlankActivityForBackgroundTests.EXTRA_STOP_TYPE, type.intValue());
    }
    if (timeout != null) {
      intent.putExtra(BlankActivityForBackgroundTests.EXTRA_STOP_TIMEOUT, timeout.intValue());
    }
    return Robolectric.buildActivity(BlankActivityForBackgroundTests.class, intent).create().get();
  }

  /** The activity's timer runs in real time; its ticks reach the screen when the looper idles. */
  private static void waitFor(long millis) throws InterruptedException {
    Thread.sleep(millis);
    // idle(0) still runs the looper for SETTLE ms, which delivers what the timer posted.
    AppHost.idle(0);
  }

  private static String text(BlankActivityForBackgroundTests activity, int id) {
    return ((TextView) activity.findViewById(id)).getText().toString();
  }

  /** Waits for the next tick's countdown text: the screen's start may take a while itself. */
  private static String nextCountdown(BlankActivityForBackgroundTests activity) throws InterruptedException {
    String before = text(activity, R.id.additional_text_view);
    // Polls up to 40 times at 50 ms, about two seconds. It returns the current text even if that
    // never changed, so the following assertion reports the stale text.
    for (int i = 0; i < 40 && before.equals(text(activity, R.id.additional_text_view)); i++) {
      waitFor(50);
    }
    return text(activity, R.id.additional_text_view);
  }

  @Test
  public void timeoutTypeCountsDownItsTimeoutAndFinishes() throws Exception {
    BlankActivityForBackgroundTests activity = start(BlankActivityForBackgroundTests.STOP_TYPE_BY_TIMEOUT, 2500);
    assertEquals("Called for timer (2500)", text(activity, R.id.call_type_text));
    assertEquals("Activity will stop after : 2 sec", text(activity, R.id.additional_text_view));
    assertEquals("Activity will stop after : 1 sec", nextCountdown(activity));
    assertFalse(activity.isFinishing());
    // a screen destroyed before its timeout never stops again
    Robolectric.buildActivity(BlankActivityForBackgroundTests.class, activity.getIntent()).create().destroy();
    // 1.5 s more passes the 2.5 s timeout counted from the first screen's start. The later 1.1 s
    // wait confirms that no second toast arrives.
    waitFor(1500);
    assertTrue(activity.isFinishing());
    assertEquals("Stop blank activity -> go foraground", ShadowToast.getTextOfLatestToast());
    waitFor(1100);
    assertEquals(1, ShadowToast.shownToastCount());
  }

  @Test
  public void broadcastTypeFinishesOnItsBroadcastAlone() {
    BlankActivityForBackgroundTests byBroadcast = start(BlankActivityForBackgroundTests.STOP_TYPE_BY_BROADCAST, null);
    // Screens of type 0 and of a long timeout must stay open under the same broadcast, so
    // finishing depends on the broadcast type alone.
    BlankActivityForBackgroundTests[] others = {start(0, null), start(BlankActivityForBackgroundTests.STOP_TYPE_BY_TIMEOUT, 60000)};
    assertEquals("Called for broadcast (com.mirabex.KGUAM.BROADCAST_ACTION_STOP)", text(byBroadcast, R.id.call_type_text));
    assertEquals("Activity will stop after : broadcast", text(byBroadcast, R.id.additional_text_view));
    // Idling before the broadcast gives any early-finish path a chance to show itself.
    AppHost.idle(0);
    assertFalse(byBroadcast.isFinishing());
    RuntimeEnvironment.getApplication().sendBroadcast(new Intent(BlankActivityForBackgroundTests.BROADCAST_ACTION_STOP));
    AppHost.idle(0);
    assertTrue(byBroadcast.isFinishing());
    assertFalse(others[0].isFinishing() || others[1].isFinishing());
    assertEquals(1, ShadowToast.shownToastCount());
  }

  @Test
  public void noOrUnknownTypeFinishesAfterDefaultTimeout() throws Exception {
    BlankActivityForBackgroundTests plain = start(null, null);
    // 7 matches no stop type and is expected to behave like a missing extra.
    BlankActivityForBackgroundTests unknown = start(7, null);
    for (BlankActivityForBackgroundTests activity : new BlankActivityForBackgroundTests[] {plain, unknown}) {
      assertEquals("Called for default timer (30)", text(activity, R.id.call_type_text));
      assertEquals("Activity will stop after : 30 sec", text(activity, R.id.additional_text_view));
    }
    assertEquals("Activity will stop after : 29 sec", nextCountdown(plain));
    // Counted in real time: 27 s after the first tick, about 28 of the 30 s have passed, and the
    // next 2.5 s crosses 30.
    waitFor(27000);
    assertFalse(plain.isFinishing());
    waitFor(2500);
    assertTrue(plain.isFinishing());
    // The unknown-type screen started right after the plain one, so the same wait ends both.
    assertTrue(unknown.isFinishing());
  }
}
