/*
 * Handles native player events while a pre-roll audio ad plays ahead of the radio stream, turning
 * them into radio UI states on the shared AudioServiceController and ending the pre-roll through
 * onPreRollAudioFinished. Stop handling acts only while the state controller reports a pre-roll in
 * progress. Pause and resume hand control on: pause finishes the pre-roll at once, and resume
 * calls runNextPlay.
 */
package com.mirabex.tunekast3.broadcastfilters;

import android.os.SystemClock;

import com.mirabex.tunekast3.controllers.AudioServiceController;
import com.mirabex.tunekast3.controllers.AudioUiController;

public class MediaServiceAdBeforeStreamFilter extends MediaServiceFilter {

	public MediaServiceAdBeforeStreamFilter(AudioServiceController audioServiceController) {
		super(audioServiceController);
	}

	@Override
	public int getFilterContext() {
		return 2;
	}

	@Override
	public String getName() {
		return "AdBeforeStreamFilter";
	}

	@Override
	public boolean onBufferingNative() {
		// Buffering is claimed only while the controller reports non-radio playback; otherwise
		// false is returned.
		if (audioServiceController.isPlayingNotRadio()) {
			audioServiceController.updateUi(AudioUiController.BUFFERING_RADIO, null);
			return true;
		}
		return false;
	}

	@Override
	public boolean onStartNative() {
		// Clears the interrupt flag that a stop with reason 2 sets, so a fresh start does not
		// carry it.
		audioServiceController.setStreamInterrupt(false);
		audioServiceController.log("Start native: ad before stream");
		audioServiceController.updateUi(AudioUiController.PLAY_RADIO, null);
		return true;
	}

	@Override
	public boolean onStopNative(int reason, int position) {
		audioServiceController.log("Stop ad before stream");

		// With no pre-roll in progress, only a log line is written, and true is still returned.
		if(audioServiceController.getStateController().isProcessingPreRollAudio()) {
			audioServiceController.getStateController().setAudioAdPlayed(false);
			audioServiceController.log("Stopping Ad Audio....");

			if (reason == 2) {
				audioServiceController.log("Ad Audio Stop by interupt");
				// Only reason 2 sets the stream-interrupt flag, which the episode filter reads
				// before calling runNextPlay.
				audioServiceController.setStreamInterrupt(true);
				audioServiceController.updateUi(AudioUiController.PAUSE_RADIO, null);
				audioServiceController.onPreRollAudioFinished(SystemClock.elapsedRealtime(), false, false);
			}
			else if (reason == 0) {
				audioServiceController.log("Ad Audio Stop by user");
				audioServiceController.updateUi(AudioUiController.PAUSE_RADIO, null);
				audioServiceController.onPreRollAudioFinished(SystemClock.elapsedRealtime(), false, false);
			}
			else if (reason == 1) {
				audioServiceController.log("Ad Audio Stop by end");
				// Reasons 1 and 3 finish with true as the third argument and leave the UI as it
				// is, while reasons 2 and 0 show the radio paused first.
				audioServiceController.onPreRollAudioFinished(SystemClock.elapsedRealtime(), false, true);
			}
			else if (reason == 3) {
				audioServiceController.log("Ad Audio Stop by error");
				audioServiceController.onPreRollAudioFinished(SystemClock.elapsedRealtime(), false, true);
			}
			else {
				audioServiceController.log("Stop preRoll, stop context - unknown");
			}
		}
		else {
			audioServiceController.log("Stop preRoll, beacuse finished or Not started");
		}

		return true;
	}

	@Override
	public boolean onPauseNative(int position) {

		audioServiceController.log("Paused ad before strea - call finished");

		// send pause event
		audioServiceController.updateUi(AudioUiController.PAUSE_RADIO, null);
		// A pause finishes the pre-roll with the same arguments as a stop with reason 0.
		audioServiceController.onPreRollAudioFinished(SystemClock.elapsedRealtime(), false, false);
		return true;
	}

	@Override
	public boolean onResumeNative() {

		audioServiceController.log("Resume: ad before stream - call next");
		audioServiceController.runNextPlay();
		return true;
	}
}
