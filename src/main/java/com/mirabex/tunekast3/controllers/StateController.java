/*
 * Two plain flags, both false at first: the audio service controller sets one while breaking news
 * plays and the other while the pre-roll ad plays, and isPlayingNotRadio reads both. Nothing here
 * ties them to the service's actual state.
 */
package com.mirabex.tunekast3.controllers;

/**
 * Which part of the radio start sequence is being processed: breaking news or the pre-roll ad.
 */
public class StateController {
    private boolean breakingNewsPlaying;
    private boolean audioAdPlayed;

    public boolean isProcessingBreakingNews() {
        return breakingNewsPlaying;
    }

    public void setBreakingNewsPlaying(boolean breakingNewsPlaying) {
        this.breakingNewsPlaying = breakingNewsPlaying;
    }

    public boolean isProcessingPreRollAudio() {
        return audioAdPlayed;
    }

    public void setAudioAdPlayed(boolean audioAdPlayed) {
        this.audioAdPlayed = audioAdPlayed;
    }
}
