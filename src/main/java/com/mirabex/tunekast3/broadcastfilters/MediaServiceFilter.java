/*
 * Base for the per-context event handlers that the audio service controller dispatches to. A
 * subclass reports the context number it is stored under and a name used in logs, and overrides
 * only the callbacks it needs. The controller reference is final and visible to subclasses. Every
 * callback here returns false, so an event a subclass leaves alone is logged as passed.
 */
package com.mirabex.tunekast3.broadcastfilters;

import com.mirabex.tunekast3.controllers.AudioServiceController;

/**
 * Handles the media service's events for one playback context. The radio stream reports through
 * the *Clib calls and onStreamBuffering, every other context through the *Native ones. Each call
 * returns whether the filter handled the event; the base handles none.
 */
public abstract class MediaServiceFilter {
	protected final AudioServiceController audioServiceController;

	public MediaServiceFilter(AudioServiceController audioServiceController) {
		this.audioServiceController = audioServiceController;
	}

	/**
	 * The controller stores filters in a SparseArray under this value, so two filters reporting
	 * the same number replace each other.
	 */
	public abstract int getFilterContext();

	public abstract String getName();

	public boolean onBufferingNative() {
		return false;
	}

	public boolean onStartNative() {
		return false;
	}

	public boolean onStopNative(int reason, int position) {
		return false;
	}

	public boolean onPauseNative(int position) {
		return false;
	}

	public boolean onResumeNative() {
		return false;
	}

	public boolean onBufferingPercentNative(int percent) {
		return false;
	}

	public boolean onBufferingClib() {
		return false;
	}

	public boolean onStreamBuffering(int percent) {
		return false;
	}

	public boolean onStartClib() {
		return false;
	}

	public boolean onStopClib(int reason) {
		return false;
	}
}
