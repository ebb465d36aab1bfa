/*
 * Owns the app's single MediaPlayerService and turns its broadcast events into calls on
 * per-context filters and UI broadcasts. initialize must run before any playback call: it builds
 * the facade, registers the six filters under their contexts, registers the receiver and runs
 * listeners queued by isReadyAsync; dispose undoes this and rewinds the radio start sequence.
 * Radio playback walks startStep from news through the pre-roll ad to the stream, advanced by
 * onBreakingNewsFinishPlaying and onPreRollAudioFinished. Episodes, weather audio and the alarm
 * intro share the same service, told apart by context number, while the looping alarm uses a
 * separate local MediaPlayer.
 */
package com.mirabex.tunekast3.controllers;

import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.SystemClock;
import android.text.TextUtils;
import android.util.SparseArray;

import com.mirabex.media.MediaPlayerService;
import com.mirabex.tunekast3.broadcastfilters.MediaServiceAdBeforeStreamFilter;
import com.mirabex.tunekast3.broadcastfilters.MediaServiceAlarmIntroFilter;
import com.mirabex.tunekast3.broadcastfilters.MediaServiceBreakingNewsFilter;
import com.mirabex.tunekast3.broadcastfilters.MediaServiceEpisodeFilter;
import com.mirabex.tunekast3.broadcastfilters.MediaServiceFilter;
import com.mirabex.tunekast3.broadcastfilters.MediaServiceRadioFilter;
import com.mirabex.tunekast3.broadcastfilters.MediaServiceWeatherAudioFilter;
import com.mirabex.tunekast3.location.LocationPair;
import com.mirabex.tunekast3.location.LocationProvider;
import com.mirabex.tunekast3.models.EpisodeInfo;
import com.mirabex.tunekast3.models.StationProfile;
import com.mirabex.tunekast3.modules.NielsenHelper;
import com.mirabex.tunekast3.utils.TunekastReceiver;
import com.mirabex.tunekast3.utils.weather.WeatherAudio;
import com.mirabex.tunekast3.utils.weather.WeatherAudioListener;
import com.axhive.logging.LogFactory;
import com.google.inject.Inject;
import com.google.inject.Singleton;

import org.json.JSONObject;

import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Drives the media service for the whole app. Each service event goes to the filter of its
 * playback context: 0 radio stream, 1 episode, 2 pre-roll ad, 4 breaking news, 6 weather audio,
 * 7 alarm intro. Raw service states are 0 stopped, 1 playing, 2 buffering and 3 paused.
 */
@Singleton
public class AudioServiceController {
    private static final int CONTEXT_RADIO = 0;
    private static final int CONTEXT_EPISODE = 1;
    private static final int CONTEXT_AD = 2;
    private static final int CONTEXT_NEWS = 4;
    private static final int CONTEXT_WEATHER = 6;
    private static final int CONTEXT_ALARM_INTRO = 7;

    /**
     * Steps of the radio start sequence: breaking news, then the pre-roll ad, then the stream.
     */
    private static final int STEP_NEWS = 0;
    private static final int STEP_AD = 1;
    private static final int STEP_STREAM = 2;

    @Inject
    private LocationProvider locationProvider;

    @Inject
    private NielsenHelper nielsenHelper;

    private Context appContext;
    private StationProfile stationProfile;
    private AudioManager audioManager;
    private MediaServiceFacade mediaServiceFacade;
    /**
     * Filled in initialize and cleared in dispose; an event arriving outside that window finds no
     * filter and is dropped.
     */
    private final SparseArray<MediaServiceFilter> filters = new SparseArray<MediaServiceFilter>();
    private final StateController stateController = new StateController();
    /**
     * Bound to the main looper, so weather results and the breaking-news timer run on the main
     * thread whatever thread started them.
     */
    private final Handler handler = new Handler(Looper.getMainLooper());
    /**
     * Holds the posting wrappers made by isReadyAsync before initialize; they run once there and
     * are then cleared.
     */
    private final List<Runnable> readyListeners = new ArrayList<Runnable>();

    private String currentUiState;
    private boolean streamInterrupt;
    /** The stream started since it was last played; that play was a reconnect. */
    private boolean streamStarted;
    private boolean streamReconnecting;
    /**
     * Only moves forward (news, ad, stream) until resetStartSequence sets it back to news.
     */
    private int startStep = STEP_NEWS;
    /**
     * Index of the next breaking news URL to play; it moves past each URL as that URL is handed to
     * the service.
     */
    private int breakingNewsIndex;
    private Runnable breakingNewsUiUpdate;

    /**
     * Placeholder with empty strings until changeEpisodeUrl runs; previousEpisodeInfo starts as
     * this same object.
     */
    private EpisodeInfo episodeInfo = new EpisodeInfo("", "", "", 0);
    private EpisodeInfo previousEpisodeInfo = episodeInfo;
    /** Saved episode positions by the URL that was playing. */
    private final Map<String, Integer> episodePositions = new HashMap<String, Integer>();
    /** The URL of the service event being handled. */
    private String eventUrl;

    private WeatherAudio weatherAudio;
    private WeatherAudioListener weatherAudioListener;

    private MediaPlayer alarmPlayer;
    private String alarmPath;

    /**
     * Every broadcast of the service's event action goes to onServiceEvent.
     */
    private final TunekastReceiver serviceReceiver = new TunekastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            onServiceEvent(intent);
        }
    };

    public void configure(Context context, Object params) {
        // Only stores the profile; the radio, start-sequence and weather calls all read
        // stationProfile, so this must run before them.
        stationProfile = (StationProfile) params;
    }

    public void initialize(Context context, int initContext) {
        // Keeping the application context instead of the caller's means this singleton holds no
        // activity.
        appContext = context.getApplicationContext();
        audioManager = (AudioManager) appContext.getSystemService(Context.AUDIO_SERVICE);
        mediaServiceFacade = new MediaServiceFacade(new MediaPlayerService(appContext));

        MediaServiceRadioFilter radioFilter = new MediaServiceRadioFilter(this);
        // Only the radio filter gets the Nielsen helper.
        radioFilter.setNielsenHelper(nielsenHelper);
        MediaServiceFilter[] all = {radioFilter, new MediaServiceEpisodeFilter(this), new MediaServiceAdBeforeStreamFilter(this),
                new MediaServiceBreakingNewsFilter(this), new MediaServiceWeatherAudioFilter(this), new MediaServiceAlarmIntroFilter(this)};
        for (MediaServiceFilter filter : all) {
            filters.put(filter.getFilterContext(), filter);
        }
        serviceReceiver.registerReceiver(appContext, new IntentFilter(MediaPlayerService.ACTION_EVENT));

        // The facade exists by now, so a queued listener sees the service as available; clearing
        // the list keeps a second initialize from running them again.
        for (Runnable listener : readyListeners) {
            listener.run();
        }
        readyListeners.clear();
    }

    public void dispose() {
        // Unregistering first keeps service events from reaching filters that are about to be
        // cleared.
        serviceReceiver.unregisterReceiver(appContext);
        stopTimerForPeriodicallyBreakingNewsUIUpdate();
        shutdownAlarm();
        getService().stop();
        // After this getRawIsMediaServiceAvalable returns false, so isReadyAsync queues listeners
        // again until the next initialize.
        mediaServiceFacade = null;
        filters.clear();
        resetStartSequence();
    }

    /**
     * Runs the listener on the handler once the media service is up.
     */
    public void isReadyAsync(final Runnable readyListener, final Handler readyHandler) {
        // Even when the service is already up the listener is posted, never called directly, so it
        // always runs on readyHandler's thread.
        Runnable post = new Runnable() {
            @Override
            public void run() {
                readyHandler.post(readyListener);
            }
        };
        if (getRawIsMediaServiceAvalable()) {
            post.run();
        } else {
            readyListeners.add(post);
        }
    }

    private void onServiceEvent(Intent intent) {
        // A missing context extra gives -1, which no filter uses, so the event is ignored.
        MediaServiceFilter filter = filters.get(intent.getIntExtra(MediaPlayerService.EXTRA_CONTEXT, -1));
        if (filter == null) {
            return;
        }
        // Radio buffering, start, stop and buffer-percent events go to the Clib-style callbacks
        // and onStreamBuffering; pause and resume have only the Native form, so every context,
        // radio included, gets onPauseNative and onResumeNative.
        boolean radio = filter.getFilterContext() == CONTEXT_RADIO;
        int event = intent.getIntExtra(MediaPlayerService.EXTRA_EVENT, -1);
        int reason = intent.getIntExtra(MediaPlayerService.EXTRA_REASON, -1);
        int position = intent.getIntExtra(MediaPlayerService.EXTRA_POSITION, 0);
        int percent = intent.getIntExtra(MediaPlayerService.BUFFER_PERCENT, -1);
        // Stored before dispatch so saveLastEpisodePosition, called during this event, keys the
        // position by this event's URL.
        eventUrl = intent.getStringExtra(MediaPlayerService.EXTRA_URL);

        boolean handled = false;
        if (event == MediaPlayerService.EVENT_BUFFERING) {
            handled = radio ? filter.onBufferingClib() : filter.onBufferingNative();
        } else if (event == MediaPlayerService.EVENT_START) {
            handled = radio ? filter.onStartClib() : filter.onStartNative();
        } else if (event == MediaPlayerService.EVENT_STOP) {
            handled = radio ? filter.onStopClib(reason) : filter.onStopNative(reason, position);
        } else if (event == MediaPlayerService.EVENT_PAUSE) {
            handled = filter.onPauseNative(position);
        } else if (event == MediaPlayerService.EVENT_RESUME) {
            handled = filter.onResumeNative();
        } else if (event == MediaPlayerService.EVENT_BUFFER_PERCENT) {
            handled = radio ? filter.onStreamBuffering(percent) : filter.onBufferingPercentNative(percent);
        }
        log(filter.getName() + (handled ? " handled event " : " passed event ") + event);
        // These updates run whatever the filter returned, so reconnect tracking never depends on a
        // filter handling the event.
        if (radio && event == MediaPlayerService.EVENT_START) {
            streamStarted = true;
        } else if (radio && event == MediaPlayerService.EVENT_STOP) {
            onStreamStopped(reason);
        }
    }

    /**
     * A stream that had started and stops with an error is played once more, the stream alone;
     * when that try fails before it starts, StreamError is sent and it ends there.
     */
    private void onStreamStopped(int reason) {
        boolean error = reason == MediaPlayerService.REASON_ERROR;
        // Example: the stream starts (streamStarted true) and stops with an error, so reconnecting
        // turns true, ReconnectedStream is sent and the stream plays again; if that play stops
        // with an error before any start, StreamError is sent and reconnecting turns false, so no
        // further play is issued. A replay that does start resets the cycle, and a stop without
        // error clears both flags.
        if (error && !streamStarted && streamReconnecting) {
            updateUi(AudioUiController.STREAM_ERROR, null);
        }
        streamReconnecting = error && streamStarted;
        streamStarted = false;
        if (streamReconnecting) {
            updateUi(AudioUiController.RECONNECTED_STREAM, null);
            getService().play(stationProfile.getStreamUrl(), CONTEXT_RADIO, 0);
        }
    }

    /**
     * Records the action as the current UI state and broadcasts it to the app's screens.
     */
    public void updateUi(String action, Bundle extras) {
        currentUiState = action;
        Intent intent = new Intent(action);
        // setPackage limits delivery to receivers inside this app.
        intent.setPackage(appContext.getPackageName());
        if (extras != null) {
            intent.putExtras(extras);
        }
        appContext.sendBroadcast(intent);
    }

    public String getCurrentUiState() {
        return currentUiState;
    }

    public boolean getRawIsMediaServiceAvalable() {
        // Reports only whether the facade exists, that is between initialize and dispose; the
        // service itself is not queried.
        return mediaServiceFacade != null;
    }

    public MediaServiceFacade getMediaServiceFacade() {
        return mediaServiceFacade;
    }

    private MediaPlayerService getService() {
        // The facade is null before initialize and after dispose, so every service call made then
        // throws NullPointerException.
        return mediaServiceFacade.getService();
    }

    public int getRawAudioServiceState() {
        return getService().getState();
    }

    public int getRawAudioServiceContext() {
        return getService().getContext();
    }

    public String getCurrentServiceUrl() {
        return getService().getUrl();
    }

    private boolean isPlayingOrBuffering() {
        int state = getRawAudioServiceState();
        return state == MediaPlayerService.STATE_PLAYING || state == MediaPlayerService.STATE_BUFFERING;
    }

    public boolean isBuffering() {
        return getRawAudioServiceState() == MediaPlayerService.STATE_BUFFERING;
    }

    // ---- radio and its start sequence

    public boolean isRadioPlaying() {
        int context = getRawAudioServiceContext();
        // The ad and breaking news count as radio, so pauseRadio also stops a playing news item or
        // ad.
        return (context == CONTEXT_RADIO || context == CONTEXT_AD || context == CONTEXT_NEWS) && isPlayingOrBuffering();
    }

    public boolean isRadioStopped() {
        return !isRadioPlaying();
    }

    public void playRadio() {
        runNextPlay();
    }

    public void pauseRadio() {
        if (isRadioPlaying()) {
            // The service is stopped, not paused, so a later playRadio plays whatever step
            // startStep has reached from its start.
            getService().stop();
        }
    }

    /**
     * Plays the step the start sequence has reached: the station's breaking news, its pre-roll
     * ad, then the stream. A step the station has nothing for is passed over.
     */
    public void runNextPlay() {
        // Example with one news URL and an ad URL: the first call plays the news; once the news
        // finishes, startStep is at AD and the next call plays the ad; after
        // onPreRollAudioFinished the step is STREAM and the stream plays. With no ad URL the AD
        // step falls into the last branch, which also moves startStep to STREAM.
        if (startStep == STEP_NEWS) {
            playBreakingNews();
        } else if (startStep == STEP_AD && !TextUtils.isEmpty(stationProfile.getPreRollAdUrl())) {
            // Keeps isPlayingNotRadio true until onPreRollAudioFinished clears the flag.
            stateController.setAudioAdPlayed(true);
            getService().play(stationProfile.getPreRollAdUrl(), CONTEXT_AD, 0);
        } else {
            startStep = STEP_STREAM;
            getService().play(stationProfile.getStreamUrl(), CONTEXT_RADIO, 0);
        }
    }

    public void resetStartSequence() {
        startStep = STEP_NEWS;
        breakingNewsIndex = 0;
    }

    /**
     * Plays the next breaking news of the station, or, with none left, finishes the news and goes
     * on with the sequence.
     */
    public void playBreakingNews() {
        List<String> news = stationProfile.getBreakingNewsUrls();
        // With every item played, or an empty list, the news step finishes at once and
        // playNext=true calls runNextPlay again; startStep is then at least AD, so this never
        // loops back here.
        if (breakingNewsIndex < news.size()) {
            setBreakingNewsPlaying(true);
            startTimerForPeriodicallyBreakingNewsUIUpdate();
            getService().play(news.get(breakingNewsIndex++), CONTEXT_NEWS, 0);
        } else {
            onBreakingNewsFinishPlaying(SystemClock.elapsedRealtime(), false, true);
        }
    }

    public void setBreakingNewsPlaying(boolean playing) {
        stateController.setBreakingNewsPlaying(playing);
    }

    public void onBreakingNewsFinishPlaying(long time, boolean skipped, boolean playNext) {
        // time and skipped only change the log line; the state change is the same either way.
        log("Breaking news finished at " + time + (skipped ? ", skipped" : ""));
        setBreakingNewsPlaying(false);
        stopTimerForPeriodicallyBreakingNewsUIUpdate();
        // max keeps a later step, so finishing news while already at STREAM never sends the
        // sequence back to the ad.
        startStep = Math.max(startStep, STEP_AD);
        if (playNext) {
            runNextPlay();
        }
    }

    public void onPreRollAudioFinished(long time, boolean skipped, boolean playNext) {
        log("Pre-roll ad finished at " + time + (skipped ? ", skipped" : ""));
        // Clearing the ad flag and jumping to STREAM happen whether or not the ad was skipped.
        stateController.setAudioAdPlayed(false);
        startStep = STEP_STREAM;
        if (playNext) {
            runNextPlay();
        }
    }

    /**
     * While breaking news plays, PlayRadio is sent again each second.
     */
    public void startTimerForPeriodicallyBreakingNewsUIUpdate() {
        // Any running loop is removed first, so a start per news item never leaves two loops
        // posting.
        stopTimerForPeriodicallyBreakingNewsUIUpdate();
        breakingNewsUiUpdate = new Runnable() {
            @Override
            public void run() {
                updateUi(AudioUiController.PLAY_RADIO, null);
                // Reposts itself, so PlayRadio goes out every second until the stop method removes
                // it; the first one goes out a second after start, not at once.
                handler.postDelayed(this, 1000);
            }
        };
        handler.postDelayed(breakingNewsUiUpdate, 1000);
    }

    public void stopTimerForPeriodicallyBreakingNewsUIUpdate() {
        if (breakingNewsUiUpdate != null) {
            handler.removeCallbacks(breakingNewsUiUpdate);
            // Nulling the field makes a second stop do nothing.
            breakingNewsUiUpdate = null;
        }
    }

    public boolean isPlayingNotRadio() {
        // Reads only the two flags, so it stays true while news or the ad is flagged, whatever
        // state the service is actually in.
        return stateController.isProcessingBreakingNews() || stateController.isProcessingPreRollAudio();
    }

    public StateController getStateController() {
        return stateController;
    }

    public void setStreamInterrupt(boolean streamInterrupt) {
        this.streamInterrupt = streamInterrupt;
    }

    public boolean isStreamInterrupt() {
        return streamInterrupt;
    }

    public boolean isRadioInterrupted() {
        return streamInterrupt;
    }

    // ---- episodes

    /**
     * Points the player at an episode; its preroll, when it has one, plays first. The previous
     * episode is kept. The facade keeps the episode's id as the key of its audio.
     */
    public void changeEpisodeUrl(String episodeId, String episodeUrl, String episodePreroll) {
        previousEpisodeInfo = episodeInfo;
        // The last argument is 4 when a preroll URL is given and 5 when it is empty; playEpisode
        // and isEpisodeAdComplete treat a preroll request of 4 as a preroll still due.
        episodeInfo = new EpisodeInfo(episodeId, episodeUrl, episodePreroll, TextUtils.isEmpty(episodePreroll) ? 5 : 4);
        mediaServiceFacade.setEpisodeAudioUrl(episodeId);
    }

    public EpisodeInfo getEpisodeInfo() {
        return episodeInfo;
    }

    public EpisodeInfo getPreviousEpisodeInfo() {
        return previousEpisodeInfo;
    }

    /**
     * Plays the episode's preroll while one is due, else the episode from its saved position; what
     * is paused is resumed.
     */
    public void playEpisode() {
        // Example: with request 4 the preroll URL plays from 0 every time; with 5 the episode URL
        // plays from its saved position, or from 0 when none is saved.
        boolean preroll = episodeInfo.getPrerollRequest() == 4;
        String url = preroll ? episodeInfo.getPrerollUrl() : episodeInfo.getEpisodeUrl();
        Integer position = episodePositions.get(url);
        // Resume only when the service is paused in the episode context on this exact URL; a
        // different URL, such as moving from preroll to episode, gets a fresh play.
        if (getRawAudioServiceContext() == CONTEXT_EPISODE && getRawAudioServiceState() == MediaPlayerService.STATE_PAUSED && url.equals(getCurrentServiceUrl())) {
            getService().resume();
        } else {
            // A preroll always starts at 0 even if a position was saved under its URL.
            getService().play(url, CONTEXT_EPISODE, preroll || position == null ? 0 : position);
        }
    }

    public void pauseEpisode() {
        if (getRawAudioServiceContext() == CONTEXT_EPISODE) {
            getService().pause();
        }
    }

    public void stopEpisode() {
        if (getRawAudioServiceContext() == CONTEXT_EPISODE) {
            getService().stop();
        }
    }

    /** Saves the position of the audio whose event is being handled. */
    public void saveLastEpisodePosition(int position) {
        // Each URL has its own entry, so an episode and its preroll keep separate positions, and a
        // later save for the same URL overwrites the earlier one.
        episodePositions.put(eventUrl, position);
    }

    /** True when the service holds this episode or its preroll. */
    public boolean isEpisodeSame() {
        String url = getCurrentServiceUrl();
        return getRawAudioServiceContext() == CONTEXT_EPISODE
                && (TextUtils.equals(url, episodeInfo.getEpisodeUrl()) || TextUtils.equals(url, episodeInfo.getPrerollUrl()));
    }

    public boolean isEpisodePlaying() {
        return getRawAudioServiceContext() == CONTEXT_EPISODE && isPlayingOrBuffering();
    }

    public boolean isEpisodeStopped() {
        // True whenever another context holds the service, even if that context is playing.
        return getRawAudioServiceContext() != CONTEXT_EPISODE || getRawAudioServiceState() == MediaPlayerService.STATE_STOPPED;
    }

    public boolean isEpisodeAdComplete() {
        return episodeInfo.getPrerollRequest() != 4;
    }

    public int getEpisodePosition() {
        // Gives 0 rather than another context's position or duration.
        return getRawAudioServiceContext() == CONTEXT_EPISODE ? getService().getPosition() : 0;
    }

    public int getEpisodeDuration() {
        return getRawAudioServiceContext() == CONTEXT_EPISODE ? getService().getDuration() : 0;
    }

    public void seekPlayingPosition(int position) {
        getService().seekTo(position);
    }

    // ---- volume: the music stream

    public int getVolume() {
        return audioManager.getStreamVolume(AudioManager.STREAM_MUSIC);
    }

    public int getMaxVolume() {
        return audioManager.getStreamMaxVolume(AudioManager.STREAM_MUSIC);
    }

    public void setVolume(int volume) {
        audioManager.setStreamVolume(AudioManager.STREAM_MUSIC, volume, 0);
    }

    public int getVolumePercent() {
        // Integer division rounds down: volume 7 of a maximum of 15 gives 700 / 15 = 46.
        return getVolume() * 100 / getMaxVolume();
    }

    // ---- weather audio

    public boolean isWeatherAudioPlay() {
        // Paused or buffering weather audio still counts; only the stopped state doesn't.
        return getRawAudioServiceContext() == CONTEXT_WEATHER && getRawAudioServiceState() != MediaPlayerService.STATE_STOPPED;
    }

    /**
     * Asks the station's weather service for the latest location's weather audio, hands the
     * current playback to the listener and plays the lead, forecast and pre-roll audio in turn.
     */
    public void startWeatherAudio(final WeatherAudioListener listener) {
        weatherAudioListener = listener;
        LocationPair pair = locationProvider.getLastestLocationPair();
        // Without a known location no request is made; the listener is told and the method ends.
        if (pair == null) {
            listener.onFailReceiveLocation();
            return;
        }
        final String url = stationProfile.getWeatherServiceUrl() + "?lat=" + pair.getLatitude() + "&lon=" + pair.getLongitude();
        // The HTTP read runs on its own thread; its result is posted to the main-looper handler,
        // so the listener calls and playback run on the main thread.
        new Thread(new Runnable() {
            @Override
            public void run() {
                JSONObject answer = null;
                try (InputStream in = new URL(url).openStream()) {
                    answer = new JSONObject(new String(in.readAllBytes(), StandardCharsets.UTF_8));
                } catch (Exception e) {
                    LogFactory.get().e(AudioServiceController.class, "Weather service failed: " + url, e);
                }
                final JSONObject weather = answer;
                handler.post(new Runnable() {
                    @Override
                    public void run() {
                        if (weather == null) {
                            listener.onFailReceiveWeather();
                        } else if (weather.has("error")) {
                            listener.onErrorFromService(weather.optString("error"));
                        } else {
                            // The radio or episode context is recorded before weather audio takes
                            // the service, so restoreCurrent can play it again afterwards; null
                            // when neither is playing.
                            listener.setStoredAudioServiceState(isRadioPlaying() ? Integer.valueOf(CONTEXT_RADIO)
                                    : isEpisodePlaying() ? Integer.valueOf(CONTEXT_EPISODE) : null);
                            // optString gives an empty string for a missing key.
                            weatherAudio = new WeatherAudio(weather.optString("lead"), weather.optString("forecast"), weather.optString("preroll"));
                            continuePlayAudioWeather();
                        }
                    }
                });
            }
        }, "WeatherRequest").start();
    }

    public void continuePlayAudioWeather() {
        String url = weatherAudio.startNext();
        // A null from startNext plays nothing, which ends the weather run here.
        if (url != null) {
            getService().play(url, CONTEXT_WEATHER, 0);
        }
    }

    /**
     * Plays again what played when the state was stored: the radio or the episode.
     */
    public void restoreCurrent(Object audioServiceStoreData) {
        // Comparing through equals lets null or any other stored value fall through and do
        // nothing.
        if (Integer.valueOf(CONTEXT_RADIO).equals(audioServiceStoreData)) {
            playRadio();
        } else if (Integer.valueOf(CONTEXT_EPISODE).equals(audioServiceStoreData)) {
            playEpisode();
        }
    }

    public WeatherAudio getWeatherAudio() {
        return weatherAudio;
    }

    public WeatherAudioListener getWeatherAudioListener() {
        return weatherAudioListener;
    }

    // ---- alarm

    /**
     * Readies the alarm sound, a file or an asset, on a local player; onPrepared runs once it can
     * play.
     */
    public void prepareAlarm(String alarmFileName, boolean soundFromAssets, final Runnable onPrepared) {
        // Releasing the earlier player first keeps at most one local alarm player alive.
        shutdownAlarm();
        try {
            alarmPath = alarmFileName;
            if (soundFromAssets) {
                // An asset has no file path of its own, so it is copied into the cache directory
                // and the copy's path is used; FileOutputStream overwrites an earlier copy of the
                // same name.
                File file = new File(appContext.getCacheDir(), alarmFileName);
                try (InputStream in = appContext.getAssets().open(alarmFileName); OutputStream out = new FileOutputStream(file)) {
                    in.transferTo(out);
                }
                alarmPath = file.getAbsolutePath();
            }
            alarmPlayer = new MediaPlayer();
            alarmPlayer.setOnPreparedListener(new MediaPlayer.OnPreparedListener() {
                @Override
                public void onPrepared(MediaPlayer mp) {
                    onPrepared.run();
                }
            });
            alarmPlayer.setDataSource(alarmPath);
            // prepareAsync returns at once and onPrepared runs later; the player can't start
            // before that.
            alarmPlayer.prepareAsync();
        } catch (Exception e) {
            // On any failure the error is only logged and onPrepared never runs; alarmPlayer is
            // then either null or a player that was never prepared.
            LogFactory.get().e(AudioServiceController.class, "Cannot prepare alarm " + alarmFileName, e);
        }
    }

    public void setAlarmVolume(float value) {
        // Needs a player made by prepareAlarm; before that alarmPlayer is null.
        alarmPlayer.setVolume(value, value);
    }

    /** Plays the alarm sound once, through the service, as the alarm intro. */
    public void playAlarmOnce() {
        // Plays alarmPath through the service, not the local player; for an asset that path is the
        // cached copy.
        getService().play(alarmPath, CONTEXT_ALARM_INTRO, 0);
    }

    public void playAlarmLoop() {
        alarmPlayer.setLooping(true);
        alarmPlayer.start();
    }

    public void stopPlayAlarm() {
        if (alarmPlayer.isPlaying()) {
            // Pausing and seeking to 0 keeps the player, so the next playAlarmLoop starts from the
            // beginning.
            alarmPlayer.pause();
            alarmPlayer.seekTo(0);
        }
    }

    public void shutdownAlarm() {
        if (alarmPlayer != null) {
            // Nulling the field after release makes a second call do nothing and lets prepareAlarm
            // build a new player.
            alarmPlayer.release();
            alarmPlayer = null;
        }
    }

    /**
     * At the end of the intro the radio starts; after an error the alarm loops instead.
     */
    public void continueAlarmIntro(boolean playAlarmLoop) {
        if (playAlarmLoop) {
            playAlarmLoop();
        } else {
            playRadio();
        }
    }

    // ----

    public Context getAppContext() {
        return appContext;
    }

    public void log(String message) {
        LogFactory.get().i(AudioServiceController.class, message);
    }
}
