/*
 * Holds one episode's id, its episode and preroll URLs, and the preroll request code. Every field
 * is fixed at construction except that code, which is the only state that changes afterwards.
 */
package com.mirabex.tunekast3.models;

/**
 * The episode the player is pointed at. prerollRequest is 4 while its preroll is still to play,
 * 5 once the episode itself is due.
 */
public class EpisodeInfo {
  private final String episodeId;
  private final String episodeUrl;
  private final String prerollUrl;
  /**
   * This is the one non-final field, so a shared instance can be moved from preroll to episode in
   * place through setPrerollRequest.
   */
  private int prerollRequest;

  public EpisodeInfo(String episodeId, String episodeUrl, String prerollUrl, int prerollRequest) {
    this.episodeId = episodeId;
    this.episodeUrl = episodeUrl;
    this.prerollUrl = prerollUrl;
    this.prerollRequest = prerollRequest;
  }

  public String getEpisodeId() {
    return episodeId;
  }

  public String getEpisodeUrl() {
    return episodeUrl;
  }

  public String getPrerollUrl() {
    return prerollUrl;
  }

  public int getPrerollRequest() {
    return prerollRequest;
  }

  public void setPrerollRequest(int prerollRequest) {
    this.prerollRequest = prerollRequest;
  }
}
