/*
 * Turns native player events during a breaking-news clip into radio UI states through the shared
 * AudioServiceController. It also keeps the periodic UI-update timer and the breaking-news playing
 * flag in step. Start clears the stream-interrupt flag, shows the radio playing and sets the flag.
 * Stop acts only while the state controller reports breaking news in progress: reasons 2 and 0
 * show the radio paused and call onBreakingNewsFinishPlaying, while reasons 1 and 3 call
 * playBreakingNews again.
 */
package com.mirabex.tunekast3.broadcastfilters;

import android.os.SystemClock;

import com.mirabex.tunekast3.controllers.AudioServiceController;
import com.mirabex.tunekast3.controllers.AudioUiController;

/**
 * Media service filter for Breaking News
 */
public class MediaServiceBreakingNewsFilter extends MediaServiceFilter {
	public MediaServiceBreakingNewsFilter(AudioServiceController audioServiceController) {
		super(audioServiceController);
	}

	@Override
	public int getFilterContext() {
		return 4;
	}

	@Override
	public String getName() {
		return "BreakingNewsFilter";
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
		audioServiceController.setStreamInterrupt(false);
		audioServiceController.log("Start native: breaking news");
		audioServiceController.updateUi(AudioUiController.PLAY_RADIO, null);
		audioServiceController.setBreakingNewsPlaying(true);
		return true;
	}

	@Override
	public boolean onStopNative(int reason, int position) {
		audioServiceController.log("Stop breaking news");

		// Outside breaking-news processing only a log line is written; true is returned either
		// way.
		if(audioServiceController.getStateController().isProcessingBreakingNews()) {
			audioServiceController.log("Stopping news....");

			if (reason == 2) {
				audioServiceController.log("Stop news by interupt");
				// Each known reason stops the periodic UI-update timer first, while an unknown
				// reason only logs and leaves the timer running.
				audioServiceController.stopTimerForPeriodicallyBreakingNewsUIUpdate();
				// Only reason 2 sets the stream-interrupt flag; onStartNative clears it again.
				audioServiceController.setStreamInterrupt(true);
				audioServiceController.updateUi(AudioUiController.PAUSE_RADIO, null);
				audioServiceController.setBreakingNewsPlaying(true);
				audioServiceController.onBreakingNewsFinishPlaying(SystemClock.elapsedRealtime(), false, false);
			}
			else if (reason == 0) {
				// Play / Stop radio pressed with breaking news
				audioServiceController.log("Stop news by User");
				audioServiceController.stopTimerForPeriodicallyBreakingNewsUIUpdate();
				audioServiceController.updateUi(AudioUiController.PAUSE_RADIO, null);
				audioServiceController.setBreakingNewsPlaying(true);
				audioServiceController.onBreakingNewsFinishPlaying(SystemClock.elapsedRealtime(), false, false);
			}
			else if (reason == 1) {
				// breaking news finished playing
				audioServiceController.log("Stop news by end");
				audioServiceController.stopTimerForPeriodicallyBreakingNewsUIUpdate();
				audioServiceController.setBreakingNewsPlaying(true);
				// After a natural end, playBreakingNews is called rather than the finish callback,
				// and the UI is not switched to paused.
				audioServiceController.playBreakingNews();
			}
			else if (reason == 3) {
				audioServiceController.log("Stop news by error - play");
				audioServiceController.stopTimerForPeriodicallyBreakingNewsUIUpdate();
				// Reason 3 takes the same path as reason 1, except that setBreakingNewsPlaying is
				// not called.
				audioServiceController.playBreakingNews();
			}
			else {
				audioServiceController.log("Stop news, stop context - unknown");
			}
		}
		else {
			audioServiceController.log("Stop breaking news, beacuse finished");
		}

		return true;
	}

	@Override
	public boolean onPauseNative(int position) {
		audioServiceController.log("Paused breaking news - call finished");

		// send pause event
		audioServiceController.updateUi(AudioUiController.PAUSE_RADIO, null);
		// Pausing finishes breaking news with the same arguments used for reasons 2 and 0.
		audioServiceController.onBreakingNewsFinishPlaying(SystemClock.elapsedRealtime(), false, false);
		return true;
	}

	@Override
	public boolean onResumeNative() {
		audioServiceController.log("Resume: breaking news - call next");
		// Resume starts the next play through runNextPlay instead of continuing the news clip.
		audioServiceController.runNextPlay();
		return true;
	}
}
