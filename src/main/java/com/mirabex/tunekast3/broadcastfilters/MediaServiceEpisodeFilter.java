/*
 * Turns native player events for episode playback into episode UI states, and saves the listening
 * position where the episode's preroll request value is 5. A stop with reason 1, 0 or 3 while that
 * value is 4 moves it to 5, saves the position and calls playEpisode. At values 5 or 0 the same
 * stop clears the facade's episode URL and calls runNextPlay if the stream-interrupt flag is set.
 * Stops with reasons 2, 4 or 5 compare the current and previous episode ids to pick whose preroll
 * value decides the save.
 */
package com.mirabex.tunekast3.broadcastfilters;

import android.os.Bundle;
import android.text.TextUtils;

import com.mirabex.media.MediaPlayerService;
import com.mirabex.tunekast3.controllers.AudioServiceController;
import com.mirabex.tunekast3.controllers.AudioUiController;

public class MediaServiceEpisodeFilter extends MediaServiceFilter{
	
	public MediaServiceEpisodeFilter(AudioServiceController audioServiceController){
		super(audioServiceController);
	}

	@Override
	public int getFilterContext() {
		return 1;
	}

	@Override
	public boolean onBufferingNative() {
		// This is the opposite test to the ad and breaking-news filters: buffering is claimed only
		// when the controller does not report non-radio playback.
		if (!audioServiceController.isPlayingNotRadio()) {
			audioServiceController.updateUi(AudioUiController.BUFFERING_EPISODE, null);
			return true;
		}
		return false;
	}
	
	@Override
	public boolean onStartNative() {
		audioServiceController.log("Start native: play file");
		audioServiceController.updateUi(AudioUiController.PLAY_EPISODE, null);
		return true;
	}
	
	@Override
	public boolean onStopNative(int reason, int position) {
		// STOP_EPISODE goes out with no data before the reason is inspected; the value-4 branch
		// below sends it a second time, with the hide-track extra set to false.
		audioServiceController.updateUi(AudioUiController.STOP_EPISODE, null);
		audioServiceController.log("Stop episode");

		if (reason == 1
				|| reason == 0
				|| reason == 3) {

			audioServiceController.log("Stop episode: no interupt, mabe preroll finished?");
			// Example: a stop with reason 1 at value 4 sets the value to 5 and starts the episode.
			// A later stop with reason 1 at value 5 takes the else branch instead.
			if (audioServiceController.getEpisodeInfo().getPrerollRequest() == 4) {
				audioServiceController.getEpisodeInfo().setPrerollRequest(5);
				audioServiceController.log("Stop episode: yes, preroll stopped - call playEpisode");

				// Save episode position
				audioServiceController.saveLastEpisodePosition(position);

				Bundle bundle = new Bundle();
				bundle.putBoolean(AudioUiController.EXTRA_EPISODE_HIDE_TRACK, false);
				audioServiceController.updateUi(AudioUiController.STOP_EPISODE, bundle);
				audioServiceController.playEpisode();
			} else {
				// The URL is cleared only at values 5 and 0; any other value leaves it set and
				// just logs.
				if (audioServiceController.getEpisodeInfo().getPrerollRequest() == 5
						|| audioServiceController.getEpisodeInfo().getPrerollRequest() == 0) {
					
					audioServiceController.getMediaServiceFacade().setEpisodeAudioUrl("");

					// The radio, ad and breaking-news filters set this flag when a stop has reason
					// 2, so an episode stop that follows one goes on to the next play.
					if (audioServiceController.isStreamInterrupt()) {
						audioServiceController.log("Stop episode: and call next play");
						audioServiceController.runNextPlay();
					} else {
						audioServiceController.log("Stop episode: and call next play");
					}
				}
				audioServiceController.log("Stop episode: no, wait user action.");
			}
		}
		else if (reason == 2
				|| reason == 4
				|| reason == 5) {
			audioServiceController.log("Stop episode: stop context = " + reason);

			String currentEpisodeId = audioServiceController.getEpisodeInfo().getEpisodeId();
			String previousEpisodeId = audioServiceController.getPreviousEpisodeInfo().getEpisodeId();
			// If either id is empty, nothing is saved for these reasons.
			if (!TextUtils.isEmpty(currentEpisodeId)
					&& !TextUtils.isEmpty(previousEpisodeId)) {
				// same episode: it was interrupted
				if (currentEpisodeId.equalsIgnoreCase(previousEpisodeId)) {
					audioServiceController.log("Stop episode: episode was interupted stop context = " + reason);
					if (audioServiceController.getEpisodeInfo().getPrerollRequest() == 5) {
						// Save episode position
						audioServiceController.saveLastEpisodePosition(position);
					}
				} else {
					audioServiceController.log("Stop episode: episode was changed stop context = " + reason);
					if (audioServiceController.getPreviousEpisodeInfo().getPrerollRequest() == 5) {
						// Save episode position
						audioServiceController.saveLastEpisodePosition(position);
					}
				}
			}
		} else {
			audioServiceController.log("Stop episode: unknown stop context = " + reason);
		}
		
		return true;
	}

	@Override
	public boolean onPauseNative(int position) {
		
		// The paused position is saved only at value 5.
		if (audioServiceController.getEpisodeInfo().getPrerollRequest() == 5) {
			// Save episode position
			audioServiceController.saveLastEpisodePosition(position);
		}
		audioServiceController.log("Paused episode");
		audioServiceController.updateUi(AudioUiController.PAUSE_EPISODE, null);
		return true;
	}
	
	@Override
	public boolean onResumeNative() {
		audioServiceController.log("Resume: episode");
		
		audioServiceController.updateUi(AudioUiController.RESUME_EPISODE, null);
		return true;
	}
	
	@Override
	public boolean onBufferingPercentNative(int percent) {
		// Percent updates are claimed only while an episode is playing; otherwise false is
		// returned.
		if(audioServiceController.isEpisodePlaying()){
			final Bundle data = new Bundle();
			data.putInt(MediaPlayerService.BUFFER_PERCENT, percent);
			audioServiceController.updateUi(AudioUiController.BUFFERING_EPISODE_PERCENT, data);
			return true;
		}
		
		return false;
	}
	
	@Override
    public String getName() {
	    return "EpisodeFilter";
    }

}
