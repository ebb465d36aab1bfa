/*
 * Handles native player events for weather audio, which the controller's WeatherAudio tracks as
 * lead, forecast and pre-roll parts, and keeps the radio UI paused throughout. On stop, those
 * parts' started flags decide the next step. Before the forecast starts, and after a natural end
 * of the forecast while the pre-roll has not started, continuePlayAudioWeather advances the
 * sequence. When all parts have started and playback ends naturally, or the forecast stops early,
 * the weather listener is notified and its stored service state is cleared.
 */
package com.mirabex.tunekast3.broadcastfilters;

import com.mirabex.tunekast3.controllers.AudioServiceController;
import com.mirabex.tunekast3.controllers.AudioUiController;
import com.axhive.logging.LogFactory;

public class MediaServiceWeatherAudioFilter extends MediaServiceFilter {
	public MediaServiceWeatherAudioFilter(AudioServiceController audioServiceController) {
		super(audioServiceController);
	}

	@Override
	public int getFilterContext() {
		return 6;
	}

	@Override
	public String getName() {
		return "WeatherAudioFilter";
	}

	@Override
	public boolean onStopNative(int reason, int position) {
		// Returns false only when weather data is missing or the lead audio has not started; every
		// other path sets it true.
		boolean isFiltered = false;

		// Reason 0 is tested before the WeatherAudio null check, so it is only logged and returns
		// true even without weather data.
		if (reason == 0) {
			LogFactory.get().e(AudioServiceController.class, "Audio weather stopped");
			isFiltered = true;
			
		} else if (audioServiceController.getWeatherAudio() != null) {
			if (audioServiceController.getWeatherAudio().isLeadAudioStarted()) {

				if (audioServiceController.getWeatherAudio().isForecastAudioStarted()) {
					// Worked case: with lead and forecast started, pre-roll not started and reason
					// 1, continuePlayAudioWeather runs. With the pre-roll started too, the
					// listener is notified instead.
					if (reason == 1) {
						
						if (audioServiceController.getWeatherAudio().isPreRollAudioStarted()) {
							// All completed, stop action
							isFiltered = true;

							// Notify when audio completed
							
							if (audioServiceController.getWeatherAudioListener() != null) {
								audioServiceController.getWeatherAudioListener().onAudioStopped();
								audioServiceController.getWeatherAudioListener().setStoredAudioServiceState(
										null);
							}
						} else {
							audioServiceController.continuePlayAudioWeather();
							isFiltered = true;
						}
					} else {
						// stopped before the end

						if (reason == 3) {
							// Only reason 3 records a forecast error; every reason other than 1
							// then ends the sequence through the listener.
							audioServiceController.getWeatherAudio().setForecastAudioPlayError(true);
						}

						if (audioServiceController.getWeatherAudioListener() != null) {
							audioServiceController.getWeatherAudioListener().onAudioStopped();
							audioServiceController.getWeatherAudioListener().setStoredAudioServiceState(
									null);
						}
						isFiltered = true;
					}
				} else {
					// forecast audio is not started

					if (reason == 3) {
						// Before the forecast starts, reason 3 marks a lead error, and the
						// sequence still continues, as it does for any other non-zero reason.
						audioServiceController.getWeatherAudio().setLeadAudioPlayError(true);
					}
					
					audioServiceController.continuePlayAudioWeather();
					isFiltered = true;
				}
			} else {
				// ERROR, doesn't can be
				LogFactory.get().e(AudioServiceController.class, "Incorrect audio weather state");
			}
		} else {
			// ERROR, doesn't can be
			LogFactory.get().e(AudioServiceController.class, "Can`t start weather audio, data is null");
		}
		return isFiltered;
	}

	@Override
	public boolean onBufferingNative() {
		// Each native event here sends PAUSE_RADIO, so the radio controls stay paused while
		// weather audio plays.
		audioServiceController.updateUi(AudioUiController.PAUSE_RADIO, null);
		return true;
	}

	@Override
	public boolean onStartNative() {
		audioServiceController.log("Start Weather audio");
		audioServiceController.updateUi(AudioUiController.PAUSE_RADIO, null);
		return true;
	}

	@Override
	public boolean onPauseNative(int position) {
		audioServiceController.log("Paused Weather audio");
		audioServiceController.updateUi(AudioUiController.PAUSE_RADIO, null);
		return true;
	}

	@Override
	public boolean onResumeNative() {
		audioServiceController.log("Resume: Weather audio");
		audioServiceController.updateUi(AudioUiController.PAUSE_RADIO, null);
		return true;
	}
}
