/*
 * Wraps the one MediaPlayerService that the controller creates in initialize, together with a
 * string the controller stores for episodes. The controller reaches the service only through this
 * object, so dropping it in dispose cuts off all service calls.
 */
package com.mirabex.tunekast3.controllers;

import com.mirabex.media.MediaPlayerService;

/**
 * The controller's handle on the media service; it also keeps the episode audio URL the service
 * was last pointed at.
 */
public class MediaServiceFacade {
    private final MediaPlayerService service;
    /**
     * Starts as an empty string, not null.
     */
    private String episodeAudioUrl = "";

    public MediaServiceFacade(MediaPlayerService service) {
        this.service = service;
    }

    public MediaPlayerService getService() {
        return service;
    }

    public String getEpisodeAudioUrl() {
        return episodeAudioUrl;
    }

    public void setEpisodeAudioUrl(String episodeAudioUrl) {
        this.episodeAudioUrl = episodeAudioUrl;
    }
}
