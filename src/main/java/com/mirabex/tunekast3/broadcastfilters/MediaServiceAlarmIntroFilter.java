/*
 * Handles native player events for an alarm intro clip and keeps the radio UI paused throughout,
 * since start, buffering, pause and resume all send PAUSE_RADIO. On stop, reason 0 is only logged,
 * reason 1 calls continueAlarmIntro(false) and reason 3 calls continueAlarmIntro(true).
 */
package com.mirabex.tunekast3.broadcastfilters;

import com.mirabex.tunekast3.controllers.AudioServiceController;
import com.mirabex.tunekast3.controllers.AudioUiController;
import com.axhive.logging.LogFactory;

public class MediaServiceAlarmIntroFilter extends MediaServiceFilter {
	public MediaServiceAlarmIntroFilter(AudioServiceController audioServiceController) {
		super(audioServiceController);
	}

	@Override
	public int getFilterContext() {
		return 7;
	}

	@Override
	public String getName() {
		return "AlarmIntroFilter";
	}

	@Override
	public boolean onStopNative(int reason, int position) {
		// Stays false for reasons other than 0, 1 and 3, such as 2, so onStopNative returns false
		// for them.
		boolean isFiltered = false;

		if (reason == 0) {
			LogFactory.get().e(AudioServiceController.class, "Alarm intro stopped");
			isFiltered = true;
		} else if (reason == 1) {
			isFiltered = true;
			audioServiceController.continueAlarmIntro(false);
		} else if (reason == 3) {
			isFiltered = true;
			audioServiceController.continueAlarmIntro(true);
		}
		return isFiltered;
	}

	@Override
	public boolean onBufferingNative() {
		audioServiceController.updateUi(AudioUiController.PAUSE_RADIO, null);
		return true;
	}

	@Override
	public boolean onStartNative() {
		audioServiceController.log("Start Alarm Intro");
		audioServiceController.updateUi(AudioUiController.PAUSE_RADIO, null);
		return true;
	}

	@Override
	public boolean onPauseNative(int position) {
		audioServiceController.log("Paused Alarm intro");
		// send pause event
		audioServiceController.updateUi(AudioUiController.PAUSE_RADIO, null);
		return true;
	}

	@Override
	public boolean onResumeNative() {

		audioServiceController.log("Resume: Alarm intro");
		audioServiceController.updateUi(AudioUiController.PAUSE_RADIO, null);
		return true;
	}
}
