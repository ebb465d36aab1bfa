/*
 * Turns the radio stream's Clib events into radio UI states on the shared AudioServiceController,
 * and reports each start and stop to Google Analytics and the NielsenHelper. Start clears the
 * stream-interrupt flag. Stop sets that flag only for reason 2, and resets the controller's start
 * sequence before showing the radio paused. setNielsenHelper must be called before the first start
 * or stop, because both call the helper without a null check.
 */
package com.mirabex.tunekast3.broadcastfilters;

import android.os.Bundle;

import com.mirabex.media.MediaPlayerService;
import com.mirabex.tunekast3.controllers.AudioServiceController;
import com.mirabex.tunekast3.controllers.AudioUiController;
import com.mirabex.tunekast3.modules.NielsenHelper;
import com.mirabex.tunekast3.utils.GoogleAnalytics;
import com.axhive.logging.LogFactory;

public class MediaServiceRadioFilter extends MediaServiceFilter {
	/**
	 * Assigned only through setNielsenHelper and null until then.
	 */
	private NielsenHelper nielsenHelper;
	
	public void setNielsenHelper(NielsenHelper nielsenHelper){
		this.nielsenHelper = nielsenHelper;
	}
	
	public MediaServiceRadioFilter(AudioServiceController audioServiceController) {
		super(audioServiceController);
	}

	@Override
	public int getFilterContext() {
	    return 0;
	}

	@Override
	public boolean onBufferingClib() {
		audioServiceController.updateUi(AudioUiController.BUFFERING_RADIO, null);
		return true;
	}
	
	@Override
	public boolean onStreamBuffering(int percent){
		// a negative percent sends the update without data
		Bundle data = null;
		// Example: percent 40 sends a bundle holding BUFFER_PERCENT 40, while -1 sends null data.
		if (percent >= 0) {
			data = new Bundle();
			data.putInt(MediaPlayerService.BUFFER_PERCENT, percent);
		}
		audioServiceController.updateUi(AudioUiController.BUFFERING_STREAM_PERCENT, data);
		return true;
	}
	
	@Override
	public boolean onStartClib() {
		audioServiceController.setStreamInterrupt(false);
		GoogleAnalytics.sendEvent(audioServiceController.getAppContext(),
				"radioOn_android");
		audioServiceController.updateUi(AudioUiController.PLAY_RADIO, null);
		nielsenHelper.play();
		return true;
	}
	
	@Override
	public boolean onStopClib(int reason) {
		LogFactory.get().i(AudioServiceController.class, "Stop c_lib");

		if (reason == 2) {
			audioServiceController.log("stop c_lib, by interupt.");
			// The episode filter checks this flag when it decides whether to call runNextPlay.
			audioServiceController.setStreamInterrupt(true);
		}

		audioServiceController.resetStartSequence();
		GoogleAnalytics.sendEvent(audioServiceController.getAppContext(),
				"radioOff_android");
			
		audioServiceController.updateUi(AudioUiController.PAUSE_RADIO, null);
		nielsenHelper.stop();
	    return true;
	}

	@Override
    public String getName() {
	    return "RadioFilter";
	}

}
