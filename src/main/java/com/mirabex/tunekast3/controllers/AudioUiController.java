/*
 * Drives the radio-stream and episode player widgets from the playback state held by an injected
 * AudioServiceController, and sends user taps on those widgets back to it. Callers register player
 * views, and each one is wrapped in a ViewContainer kept in one of two maps keyed by its view
 * group; every UI update walks the matching map. Playback changes arrive as broadcasts whose
 * actions are the constants declared here; a receiver registered in initialize and unregistered in
 * dispose maps each action to radio and episode UI updates. Several java.util.Timer instances poll
 * volume and episode position, count skip steps or auto-close the volume menu, and post their work
 * through a HandlerWrapper bound to the main looper. initialize must run before views are added,
 * because the listeners use appContext and handlerWrapper.
 */
package com.mirabex.tunekast3.controllers;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Bitmap;
import android.graphics.drawable.ScaleDrawable;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.text.TextUtils;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.AlphaAnimation;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.view.animation.RotateAnimation;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.SeekBar;
import android.widget.TextView;

import com.mirabex.media.MediaPlayerService;
import com.mirabex.tunekast3.R;
import com.mirabex.tunekast3.models.StationProfile;
import com.mirabex.tunekast3.utils.MirabexAppUtils;
import com.mirabex.tunekast3.utils.ClosableEntity;
import com.mirabex.tunekast3.utils.HandlerWrapper;
import com.mirabex.tunekast3.utils.StorageDAO;
import com.mirabex.tunekast3.utils.TunekastReceiver;
import com.mirabex.tunekast3.utils.ViewContainer;
import com.mirabex.tunekast3.utils.animation.AnimationEndAdapter;
import com.mirabex.tunekast3.utils.calculations.UiCalculations;
import com.axhive.cache.atlas.ImageLoader;
import com.axhive.logging.LogFactory;
import com.google.inject.Inject;
import com.google.inject.Singleton;

import java.util.HashMap;
import java.util.Map;
import java.util.Timer;
import java.util.TimerTask;

/**
 * Guice keeps one instance per injector, so the receiver registration, both view maps and all
 * timers are shared by every caller that injects this controller.
 */
@Singleton
public class AudioUiController implements ClosableEntity, ObjectManager.ManagedObject {

    /**
     * Broadcast action for episode buffer progress. Like the other actions below, it is registered
     * in getIntentFilter; the receiver matches most actions case-insensitively, but
     * BUFFERING_RADIO is matched with equals.
     */
    public static final String BUFFERING_EPISODE_PERCENT = "com.mirabex.KGUAMAudioUiController.BufferingEpisodePercent";

    public static final String BUFFERING_EPISODE = "com.mirabex.KGUAMAudioUiController.BufferingEpisode";
    public static final String BUFFERING_STREAM_PERCENT = "com.mirabex.KGUAMAudioUiController.BufferingStreamPercent";
    public static final String BUFFERING_RADIO = "com.mirabex.KGUAMAudioUiController.BufferingRadio";
    public static final String EPISODE_INFO = "com.mirabex.KGUAMAudioUiController.EpisodeInfo";
    public static final String PAUSE_RADIO = "com.mirabex.KGUAMAudioUiController.PauseRadio";
    public static final String PAUSE_EPISODE = "com.mirabex.KGUAMAudioUiController.PauseEpisode";
    public static final String PLAY_RADIO = "com.mirabex.KGUAMAudioUiController.PlayRadio";
    public static final String PLAY_EPISODE = "com.mirabex.KGUAMAudioUiController.PlayEpisode";
    public static final String RESUME_EPISODE = "com.mirabex.KGUAMAudioUiController.ResumeEpisode";
    public static final String RECONNECTED_STREAM = "com.mirabex.KGUAMAudioUiController.ReconnectedStream";
    public static final String STREAM_ERROR = "com.mirabex.KGUAMAudioUiController.StreamError";
    public static final String STOP_EPISODE = "com.mirabex.KGUAMAudioUiController.StoppedEpisode";

    /**
     * Boolean extra read from PAUSE_EPISODE and STOP_EPISODE broadcasts. When the bundle is
     * non-null, true hides the time labels and disables seeking, and false or absent enables them.
     */
    public static final String EXTRA_EPISODE_HIDE_TRACK = "EPISODE_HIDE_TRACK";

    /**
     * Milliseconds between position-timer ticks, each of which copies the service's episode
     * position into every episode seek bar.
     */
    private final static int TIMER_PERIOD = 1000;
    /**
     * Milliseconds between counting steps while a skip button is held. Each step moves the pending
     * position by the held button's delta of 30000 ms, so holding for one second skips about 30
     * seconds.
     */
    private final static int COUNTING_TIMER_PERIOD = 1000;

    /**
     * True while a rewind or forward button is held, so the position timer stops overwriting the
     * seek bar. It is read and written under this controller's monitor.
     */
    private boolean stopAutoRefreshSeekBar = false;
    /**
     * Guards initialize and dispose, so a repeated call to either one does nothing.
     */
    private boolean inited = false;
    /**
     * Volume saved by the mute button, where -1 means the button has not muted. Dragging the
     * volume slider resets it to -1, so the next tap mutes again instead of restoring.
     */
    private int beforeMuteSoundLevel = -1;

    /**
     * Set by the most recent addEpisodePlayerView call, whatever branch it takes, and read by
     * tryToSeekOn.
     */
    private boolean isLocal = false;

    /**
     * Polls the service volume every 500 ms, from initialize until dispose.
     */
    private Timer audioUpdateTimer;
    /**
     * Runs while an episode plays: it starts on PLAY_EPISODE and stops on STOP_EPISODE or dispose.
     */
    private Timer positionTimer;
    /**
     * Runs only while a skip button is held down.
     */
    private Timer countingTimer;
    /**
     * One-shot timer that closes the volume menu 5 seconds after it was last opened or adjusted.
     */
    private Timer closeVolumeMenuTimer;

    /**
     * Application context captured in initialize. It is used for app broadcasts, resources,
     * strings and the receiver's registration and removal.
     */
    private Context appContext;

    /**
     * Radio player containers keyed by the view group passed to addRadioPlayerView. Adding the
     * same group again replaces its container.
     */
    private Map<ViewGroup, ViewContainer> radioViewContainers = new HashMap<ViewGroup, ViewContainer>();
    /**
     * Episode player containers keyed by view group. The tap handler of an "other" container
     * replaces its own entry with a full container.
     */
    private Map<ViewGroup, ViewContainer> episodeViewContainers = new HashMap<ViewGroup, ViewContainer>();

    /**
     * True from the moment an error dialog is posted until it is cancelled, so repeated reconnect
     * broadcasts do not stack dialogs. It is guarded by messageBoxLocker.
     */
    private boolean isMessageShowing = false;
    private Object messageBoxLocker = new Object();
    /**
     * Reported by isClosed(): false after initialize and true after dispose.
     */
    private boolean isClosed;

    @Inject
    private ImageLoader imageLoader;

    @Inject
    private AudioServiceController audioServiceController;

    @Inject
    private UiCalculations uiCalculations;

    @Inject
    private StorageDAO storageDAO;

    /**
     * Created in initialize around a main-looper Handler. Timer, thread and image-loader callbacks
     * post through it, so their view changes run on the main thread.
     */
    private HandlerWrapper handlerWrapper;

    /**
     * Passes the context and params straight to the service controller; nothing is stored here.
     */
    @Override
    public void configure(Context context, Object params) {
        audioServiceController.configure(context, params);
    }

    /**
     * A call made while already initialized is ignored, even with a different context; dispose
     * resets the guard so initialize can run again.
     */
    @Override
    public void initialize(Context context, int initContext) {
        if (!inited) {
            // The application context is kept instead of the one passed in, so this long-lived
            // singleton does not hold on to an Activity.
            appContext = context.getApplicationContext();
            isClosed = false;

            audioServiceController.initialize(appContext, initContext);
            // The wrapper must exist before the volume timer starts, because that timer's first
            // tick runs at delay 0 and posts through it.
            handlerWrapper = new HandlerWrapper(appContext, new Handler(Looper.getMainLooper()), this);
            // The receiver is registered only after the handler exists, since broadcasts can
            // arrive as soon as registration completes.
            audioServiceReceiver.registerReceiver(appContext, getIntentFilter());
            startVolumeUpdateTimer();

            inited = true;
        }
    }

    /**
     * Re-derives only the radio buttons from the service. If the radio is playing and buffering,
     * the spinner shows; if it is playing, the play layout shows; in every other case the pause
     * layout shows. Episode views are not touched.
     */
    public void updateViewAfterRecume() {
        if (audioServiceController.isRadioPlaying()) {
            if (audioServiceController.isBuffering()) {
                updateRadioUi(BUFFERING_RADIO);
            } else {
                updateRadioUi(PLAY_RADIO);
            }
        } else {
            updateRadioUi(PAUSE_RADIO);
        }
    }

    @Override
    public boolean isInitialized() {
        return inited;
    }

    /**
     * Undoes initialize: it releases the service controller, handler wrapper and receiver, drops
     * every registered container, and cancels the volume, counting and position timers.
     */
    @Override
    public void dispose() {
        if (inited) {
            // The guard is cleared first, so a second dispose call does nothing and initialize can
            // run again.
            inited = false;

            audioServiceController.dispose();

            isClosed = true;
            handlerWrapper.dispoce();
            audioServiceReceiver.unregisterReceiver(appContext);
            // Containers are dropped without detaching their listeners, so the views keep their
            // click handlers until they are destroyed.
            radioViewContainers.clear();
            episodeViewContainers.clear();

            cancelVolumeUpdateTimer();

            stopCountingTimer();
            stopPositionTimer();
        }
    }

    /**
     * Each of these play and pause calls only asks the service; the UI changes later, when the
     * matching broadcast arrives.
     */
    public void onPlayRadio() {
        audioServiceController.playRadio();
    }

    public void onPauseRadio() {
        audioServiceController.pauseRadio();
    }

    public void onPlayEpisode() {
        audioServiceController.playEpisode();
    }

    /**
     * The alarm methods below pass straight through to the service controller, with no UI change
     * here.
     */
    public void prepareAlarm(String alarmFileName, boolean soundFromAssets, Runnable onPrepared) {
        audioServiceController.prepareAlarm(alarmFileName, soundFromAssets, onPrepared);
    }

    public void setAlarmVolume(float value) {
        audioServiceController.setAlarmVolume(value);
    }

    public void playAlarmOnce() {
        audioServiceController.playAlarmOnce();
    }

    public void playAlarmLoop() {
        audioServiceController.playAlarmLoop();
    }

    public void stopPlayAlarm() {
        audioServiceController.stopPlayAlarm();
    }

    public void shutdownAlarm() {
        audioServiceController.shutdownAlarm();
    }

    /**
     * The episode URL and preroll are switched first; the no-argument playEpisode then starts
     * whichever episode was just set.
     */
    public void onPlayEpisode(String episodeId, String episodeUrl, String episodePreroll) {
        audioServiceController.changeEpisodeUrl(episodeId, episodeUrl, episodePreroll);
        audioServiceController.playEpisode();
    }

    public void onPauseEpisode() {
        audioServiceController.pauseEpisode();
    }

    /**
     * Builds the container, wiring its buttons and volume bar, sizing its views and starting a
     * background logo load, before putting it in the map. The monitor is held so that updates
     * walking the radio map do not run while it changes. rootView is used to find the volume menu
     * layouts.
     */
    public void addRadioPlayerView(ViewGroup view, ViewGroup rootView) {
        synchronized (this) {
            radioViewContainers.put(view, createStreamViewContainer(view, rootView));
        }
    }

    /**
     * An unknown or null view is only logged. A found container is dropped, but its listeners stay
     * attached to the views.
     */
    public void removeRadioPlayerView(ViewGroup view) {
        synchronized (this) {
            if (radioViewContainers != null) {
                ViewContainer container = radioViewContainers.get(view);
                if (container != null) {
                    radioViewContainers.remove(view);
                } else {
                    LogFactory.get().e(AudioUiController.class, "ViewContainer not found! " + (view == null ? "null" : view.toString()));
                }
            }
        }
    }

    /**
     * Chooses how to build the episode widget by comparing the service's current episode audio URL
     * with episodeId, case-insensitively. If the service is in episode context and the IDs match,
     * the widget mirrors the live episode; if they differ, it becomes a placeholder whose play tap
     * switches episodes. Outside episode context, the service's episode is switched immediately
     * and a full widget is built. Returns the container that was registered.
     */
    public ViewContainer addEpisodePlayerView(ViewGroup viewGroup, String episodeId, String episodeUrl, String prerollUrl, boolean isLocal) {

        this.isLocal = isLocal;
        // Both IDs must be non-empty for isSameId to hold, so two empty values never count as the
        // same episode.
        String currentEpisodeId = audioServiceController.getMediaServiceFacade().getEpisodeAudioUrl();

        int state = audioServiceController.getRawAudioServiceState();
        int context = audioServiceController.getRawAudioServiceContext();

        // raw service state: 1 playing, 2 buffering, 3 paused; raw context 1 is episode playback
        boolean isPlaying = state == 1 || state == 2;
        boolean isPaused = state == 3;
        boolean isPlayingPodcast = context == 1;
        boolean isSameId = !TextUtils.isEmpty(currentEpisodeId) && !TextUtils.isEmpty(episodeId) && currentEpisodeId.equalsIgnoreCase(episodeId);

        ViewContainer container = null;

        // Only in episode context is the service's current episode left alone; the new view waits
        // for a tap before changing anything.
        if (isPlayingPodcast) {
            if (isPlaying) {
                if (isSameId) {

                    // Raw state 2 shows the spinner instead of the pause icon; raw state 1 shows
                    // the pause icon.
                    String action = PLAY_EPISODE;
                    if (state == 2) {
                        action = BUFFERING_EPISODE;
                    }

                    // This container presets its seek bar from the live duration and position
                    // instead of resetting it.
                    container = createEpisodeViewContainerForCurrent(viewGroup);
                    episodeViewContainers.put(viewGroup, container);
                    // While the service reports the episode ad as incomplete, time labels, the
                    // seek bar and the skip buttons are hidden or disabled on every registered
                    // episode view, not only this one.
                    if (!audioServiceController.isEpisodeAdComplete()) {
                        episodeChangePlayerTrackState(false);
                    }
                    // updateEpisodeUi applies the state to all registered episode containers,
                    // including ones added earlier.
                    updateEpisodeUi(action, null);
                } else {
                    // Another episode is active, so this view gets a placeholder whose play button
                    // swaps the service to this episode and starts it.
                    container = createEpisodeViewContainerForOther(viewGroup, true, episodeId, episodeUrl, prerollUrl);
                    episodeViewContainers.put(viewGroup, container);
                    if (!audioServiceController.isEpisodeAdComplete()) {
                        episodeChangePlayerTrackState(false);
                    }
                }
            } else if (isPaused) {
                // Paused on this same episode: the widget shows live progress with the play icon.
                if (isSameId) {
                    container = createEpisodeViewContainerForCurrent(viewGroup);
                    episodeViewContainers.put(viewGroup, container);
                    updateEpisodeUi(PAUSE_EPISODE, null);
                    if (!audioServiceController.isEpisodeAdComplete()) {
                        episodeChangePlayerTrackState(false);
                    }
                } else {
                    container = createEpisodeViewContainerForOther(viewGroup, false, episodeId, episodeUrl, prerollUrl);
                    episodeViewContainers.put(viewGroup, container);
                    if (!audioServiceController.isEpisodeAdComplete()) {
                        episodeChangePlayerTrackState(false);
                    }
                }
            } else {
                // In episode context but neither playing nor paused (for example stopped), so this
                // view also gets a placeholder.
                container = createEpisodeViewContainerForOther(viewGroup, false, episodeId, episodeUrl, prerollUrl);
                episodeViewContainers.put(viewGroup, container);
                if (!audioServiceController.isEpisodeAdComplete()) {
                    episodeChangePlayerTrackState(false);
                }
            }
        } else {

            // Outside episode context, the service's episode is switched now, so a tap on play
            // starts this one directly.
            audioServiceController.changeEpisodeUrl(episodeId, episodeUrl, prerollUrl);

            synchronized (this) {

                container = createEpisodeViewContainer(viewGroup);
                episodeViewContainers.put(viewGroup, container);
                if (!audioServiceController.isEpisodeAdComplete()) {
                    episodeChangePlayerTrackState(false);
                }
            }
        }

        return container;
    }

    /**
     * Like removeRadioPlayerView, this only logs an unknown view, and listeners stay attached to
     * the removed view.
     */
    public void removeEpisodePlayerView(ViewGroup view) {
        synchronized (this) {
            if (episodeViewContainers != null) {
                ViewContainer container = episodeViewContainers.get(view);
                if (container != null) {
                    episodeViewContainers.remove(view);
                } else {
                    LogFactory.get().e(AudioUiController.class, "ViewContainer not found! " + (view == null ? "null" : view.toString()));
                }
            }
        }
    }

    /**
     * Resumes the radio only if the service reports it as interrupted; otherwise it does nothing.
     */
    public void playInterruptedRadio() {
        if (audioServiceController.isRadioInterrupted()) {
            onPlayRadio();
        }
    }

    public boolean isRadioStopped() {
        return audioServiceController.isRadioStopped();
    }

    public boolean isEpisodeStoppedy() {
        return audioServiceController.isEpisodeStopped();
    }

    public int getRawAudioServiceState() {
        return audioServiceController.getRawAudioServiceState();
    }

    public void stopEpisode() {
        audioServiceController.stopEpisode();
    }

    /**
     * Forces the spinner on every radio view without asking the service.
     */
    public void displayRadioWaiting() {
        updateRadioUi(BUFFERING_RADIO);
    }

    public void displayRadioStopped() {
        updateRadioUi(PAUSE_RADIO);
    }

    /**
     * The radio container gets its buttons wired first, then its volume bar, and the logo loads in
     * the background.
     */
    private ViewContainer createStreamViewContainer(View view, ViewGroup rootView) {
        ViewContainer container = new ViewContainer(view);
        initializeStreamButton(container, rootView);
        initializeVolumeBar(container);

        return container;
    }

    /**
     * Used for the episode the service already holds: play-button logic, both skip buttons and a
     * live-primed seek bar.
     */
    private ViewContainer createEpisodeViewContainerForCurrent(ViewGroup view) {
        ViewContainer container = new ViewContainer(view);
        initializeEpisodePlayButtonForCurrent(container);
        initializeEpisodeForwardButton(container);
        initializeEpisodeBackButton(container);

        initializeEpisodeProgressBarForCurrent(container);

        return container;
    }

    /**
     * resetEpisodeProgress zeroes the labels and seek bar of each container already in
     * episodeViewContainers; the caller adds this new container after it returns.
     */
    private ViewContainer createEpisodeViewContainer(View view) {
        ViewContainer container = new ViewContainer(view);
        initializeEpisodePlayButton(container);
        initializeEpisodeForwardButton(container);
        initializeEpisodeBackButton(container);

        initializeEpisodeProgressBar(container);
        resetEpisodeProgress();

        return container;
    }

    /**
     * The view group is captured so a tap on the play button can unregister it and rebuild a full
     * container for the same group.
     */
    private ViewContainer createEpisodeViewContainerForOther(final ViewGroup viewToRemove, final boolean isPlay,
            final String episodeId, final String urlToPlay, final String preRollUrl) {

        ViewContainer container = new ViewContainer(viewToRemove);

        initializeEpisodePlayButtonEpisodeOther(viewToRemove, container, isPlay, episodeId, urlToPlay, preRollUrl);

        try {
            // Skip-button touch listeners are cleared so a held button cannot move the other
            // episode. findViewById returns null if the child is absent, and the resulting
            // exception is caught and logged.
            viewToRemove.findViewById(R.id.episode_rewind_button).setOnTouchListener(null);
        } catch (Throwable t) {
            LogFactory.get().e(AudioUiController.class, "cant clean up onTouchListener", t);
        }

        try {
            viewToRemove.findViewById(R.id.episode_forward_button).setOnTouchListener(null);
        } catch (Throwable t) {
            LogFactory.get().e(AudioUiController.class, "cant clean up onTouchListener", t);
        }

        // The seek bar is emptied and detached from seeking, and the time labels are swapped for
        // their background placeholders.
        initializeEpisodeProgressBarForOther(container);

        return container;
    }

    /**
     * Wires every control of one radio player view, and the volume menu found in rootLayout, to
     * the service and to app broadcasts.
     */
    private void initializeStreamButton(final ViewContainer viewContainer, final ViewGroup rootLayout) {
        viewContainer.getView(R.id.play_image_button).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(final View v) {
                // Both the play and pause buttons decide from the service state rather than from
                // which icon was tapped, so the action follows what the service reports.
                if (audioServiceController.isRadioPlaying()) {
                    onPauseRadio();
                } else {
                    onPlayRadio();
                }
            }
        });
        viewContainer.getView(R.id.pause_image_button).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(final View v) {
                if (audioServiceController.isRadioPlaying()) {
                    onPauseRadio();
                } else {
                    onPlayRadio();
                }
            }
        });

        // A tap while connecting or buffering pauses the radio.
        View.OnClickListener connectingClickListener = new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                audioServiceController.pauseRadio();
            }
        };

        viewContainer.getView(R.id.connect_image_button).setOnClickListener(connectingClickListener);
        viewContainer.getView(R.id.buffering_image_button).setOnClickListener(connectingClickListener);
        viewContainer.getView(R.id.buffering_text_view).setOnClickListener(connectingClickListener);

        ImageView imageView = (ImageView) viewContainer.getView(R.id.play_image_view_background);
        // ImageView.setAlpha(int) takes 0 to 255, so 128 draws the background at about half
        // opacity.
        imageView.setAlpha(128);

        viewContainer.getView(R.id.menu_image_view).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                // Asks another component to open the menu by sending an app broadcast carrying a
                // menu-item extra.
                Intent newIntent = new Intent();
                newIntent.setAction("com.mirabex.KGUAM.menuItemClicked");
                newIntent.putExtra("com.mirabex.KGUAM.menuItemExtras", "Open menu");
                appContext.sendBroadcast(newIntent);
            }
        });

        viewContainer.getView(R.id.volume_bar_mute_image_view).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(final View v) {
                if (beforeMuteSoundLevel == -1) {
                    beforeMuteSoundLevel = audioServiceController.getVolume();
                    audioServiceController.setVolume(0);
                } else {
                    audioServiceController.setVolume(beforeMuteSoundLevel);
                    beforeMuteSoundLevel = -1;
                }
                checkSoundMute((ImageView) v);
            }
        });

        // Mute toggle shared by both mute icons, so they share beforeMuteSoundLevel. For example,
        // with volume 7 a tap saves 7 and sets 0, and the next tap restores 7 and resets the saved
        // value to -1. Only the tapped icon is refreshed here; the other one follows when the
        // volume poll moves the slider and its change listener runs.
        final View.OnClickListener muteListener = new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (beforeMuteSoundLevel == -1) {
                    beforeMuteSoundLevel = audioServiceController.getVolume();
                    audioServiceController.setVolume(0);
                } else {
                    audioServiceController.setVolume(beforeMuteSoundLevel);
                    beforeMuteSoundLevel = -1;
                }
                checkSoundMute((ImageView) v);
            }
        };

        viewContainer.getView(R.id.volume_bar_mute_image_view).setOnClickListener(muteListener);
        viewContainer.getView(R.id.bottom_mute_image_view).setOnClickListener(muteListener);

        // Share requests leave through the same menu broadcast with a different extra.
        viewContainer.getView(R.id.bottom_share_image_view).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                Intent newIntent = new Intent();
                newIntent.setAction("com.mirabex.KGUAM.menuItemClicked");
                newIntent.putExtra("com.mirabex.KGUAM.menuItemExtras", "Share");
                appContext.sendBroadcast(newIntent);
            }
        });

        // The volume menu and its clickable background are looked up in rootLayout because they
        // lie outside the player view.
        final RelativeLayout volumeMenuLayout = rootLayout.findViewById(R.id.volume_bar_layout);
        final RelativeLayout volumeMenuBackgroundLayout = rootLayout.findViewById(R.id.main_volume_menu_clickable);

        // Both animations are loaded once per radio container and reused on every open and close.
        final Animation showVolumeBarAnim = AnimationUtils.loadAnimation(appContext, R.anim.volume_bar_hide);
        final Animation hideVolumeBarAnim = AnimationUtils.loadAnimation(appContext, R.anim.volume_bar_show);

        // Opens the volume menu. measure(0, 0) asks for the menu's natural height with unspecified
        // limits, and the clickable background is sized to the rest of the root. For example, a
        // 1200 px root and a 300 px menu give a 900 px background, so a tap above the menu closes
        // it. The root height comes from its last measure pass.
        View.OnClickListener openVolumeMenu = new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                volumeMenuLayout.setVisibility(View.VISIBLE);
                volumeMenuBackgroundLayout.setVisibility(View.VISIBLE);

                volumeMenuLayout.measure(0, 0);
                int volumeHeight = volumeMenuLayout.getMeasuredHeight();
                int screenHeight = rootLayout.getMeasuredHeight();
                int clickableBackgroundHeight = screenHeight - volumeHeight;

                ViewGroup.LayoutParams lParams = volumeMenuBackgroundLayout.getLayoutParams();
                lParams.height = clickableBackgroundHeight;
                volumeMenuBackgroundLayout.setLayoutParams(lParams);

                // When this animation ends, its listener starts the 5 second auto-close timer.
                volumeMenuLayout.startAnimation(showVolumeBarAnim);
            }
        };

        viewContainer.getView(R.id.bottom_volume_menu_image_view).setOnClickListener(openVolumeMenu);
        viewContainer.getView(R.id.bottom_volume_menu_text_view).setOnClickListener(openVolumeMenu);

        // The tag holds the clickable background so the auto-close timer can find it and click it,
        // closing the menu the same way a user tap would.
        viewContainer.getView(R.id.bottom_volume_menu_image_view).setTag(volumeMenuBackgroundLayout);

        // Closing hides the background, cancels any pending auto-close and animates the menu out.
        volumeMenuBackgroundLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                volumeMenuBackgroundLayout.setVisibility(View.GONE);
                cancelCloseVolumeMenuTimer();
                volumeMenuLayout.startAnimation(hideVolumeBarAnim);
                volumeMenuLayout.setVisibility(View.GONE);

            }
        });

        showVolumeBarAnim.setAnimationListener(new AnimationEndAdapter() {
            @Override
            public void onAnimationEnd(Animation animation) {
                startCloseVolumeMenuTimer();
            }
        });
        hideVolumeBarAnim.setAnimationListener(new AnimationEndAdapter() {
            @Override
            public void onAnimationEnd(Animation animation) {
            }
        });

        initializeStationButton(viewContainer);
        initializePlayerSizes(viewContainer);
    }

    /**
     * Passes each player view to uiCalculations.setup under a resource-id key. Some calls pair a
     * view's own id with the whole container, others pair a ui_player_* key with a single view,
     * and several views share one key.
     */
    private void initializePlayerSizes(ViewContainer container) {
        uiCalculations.setup(R.id.main_player, container);

        uiCalculations.setup(R.id.ui_player_button_size, container.getView(R.id.player_button_frame_layout));
        uiCalculations.setup(R.id.ui_player_button_size, container.getView(R.id.play_view_layout));
        uiCalculations.setup(R.id.ui_player_button_size, container.getView(R.id.pause_view_layout));
        uiCalculations.setup(R.id.ui_player_button_size, container.getView(R.id.loading_view_layout));

        uiCalculations.setup(R.id.ui_player_button_size, container.getView(R.id.play_image_view_background));
        uiCalculations.setup(R.id.ui_player_button_size, container.getView(R.id.play_image_view));
        uiCalculations.setup(R.id.ui_player_button_label_size, container.getView(R.id.play_image_button));
        uiCalculations.setup(R.id.ui_player_button_size, container.getView(R.id.pause_image_button_background));

        uiCalculations.setup(R.id.ui_player_button_label_size, container.getView(R.id.pause_image_button));
        uiCalculations.setup(R.id.ui_player_button_size, container.getView(R.id.loading_image_view));
        uiCalculations.setup(R.id.ui_player_button_label_size, container.getView(R.id.connect_image_button));

        uiCalculations.setup(R.id.ui_player_button_label_size, container.getView(R.id.buffering_image_button));
        uiCalculations.setup(R.id.ui_player_top_buffering_margin, container.getView(R.id.buffering_text_view));

        uiCalculations.setup(R.id.menu_image_view, container);
        uiCalculations.setup(R.id.bottom_share_image_view, container);

        uiCalculations.setup(R.id.volume_bar_mute_image_view, container);
        uiCalculations.setup(R.id.bottom_mute_image_view, container);
        uiCalculations.setup(R.id.bottom_mute_image_view, container.getView(R.id.volume_bar_mute_image_view));

        uiCalculations.setup(R.id.volume_bar_player_seekbar, container);
        uiCalculations.setup(R.id.bottom_volume_controls_layout, container);
        uiCalculations.setup(R.id.bottom_volume_menu_image_view, container);

        uiCalculations.setup(R.id.ui_player_bottom_layout_size, container.getView(R.id.volume_bar_layout));
        uiCalculations.setup(R.id.ui_player_bottom_layout_size, container.getView(R.id.bottom_controls_layout));

        uiCalculations.setup(R.id.station_image_view, container);
    }

    /**
     * Starts a new thread for each radio container so the stored StationProfile is not read on the
     * calling thread. If no profile is stored, neither the logo nor the click listener is set. The
     * listener is attached through handlerWrapper so the view is changed on the main thread.
     */
    private void initializeStationButton(final ViewContainer container) {
        new Thread(new Runnable() {
            @Override
            public void run() {
                final StationProfile stationProfile = (StationProfile) storageDAO.restoreDataWithParam(StationProfile.class, Boolean.FALSE);

                if (stationProfile != null) {
                    loadLogoImage(container, stationProfile.getLogoUrl(), stationProfile.getLogoMd5());
                    handlerWrapper.post(new Runnable() {
                        @Override
                        public void run() {
                            container.getView(R.id.station_image_view).setOnClickListener(new View.OnClickListener() {
                                @Override
                                public void onClick(View v) {
                                    Intent newIntent = new Intent();
                                    newIntent.setAction("com.mirabex.KGUAM.sliderOrCurrentMasterItemClicked");
                                    newIntent.putExtra("action_type", "web1");
                                    // The website URL is taken from the profile read when the
                                    // container was built; later changes to the stored profile are
                                    // not seen.
                                    newIntent.putExtra("action_url", stationProfile.getWebSiteUrl());
                                    appContext.sendBroadcast(newIntent);
                                }
                            });
                        }
                    });
                }
            }
        }).start();
    }

    /**
     * Requests the logo through the image loader. The callback decodes the raw image on whatever
     * thread the loader uses and posts only setImageBitmap to the main thread. A null result or a
     * failed decode leaves the current image in place.
     */
    private void loadLogoImage(final ViewContainer container, final String url, final String md5) {
        final ImageView menuButtonView = container.getImageView(R.id.station_image_view);

        LogFactory.get().i(AudioUiController.class, "Loading logo image, url=" + url);
        LogFactory.get().i(AudioUiController.class, "Loading logo image 2, url=" + url);
        imageLoader.asyncLoadImage(url, "logo-icon", md5, true, new ImageLoader.LoadedCallback() {
            @Override
            public void loaded(ImageLoader.ImageLoaderResult result) {
                LogFactory.get().i(AudioUiController.class, "Loading logo image 3, url=" + url);
                if (result != null) {
                    LogFactory.get().i(AudioUiController.class, "Loading logo image 4, url=" + url);
                    final Bitmap bitmap = MirabexAppUtils.loadNonPurgeableBitmap(result.getRawImage());
                    if (bitmap != null) {
                        handlerWrapper.post(new Runnable() {
                            @Override
                            public void run() {
                                LogFactory.get().i(AudioUiController.class, "Loading logo image 5, url=" + url);
                                menuButtonView.setImageBitmap(bitmap);
                            }
                        });
                    }
                }
            }
        }, null);
    }

    /**
     * The icon follows the service's actual volume, not beforeMuteSoundLevel, so a slider dragged
     * to 0 also shows the muted speaker.
     */
    private void checkSoundMute(final ImageView muteButton) {
        if (audioServiceController.getVolume() == 0) {
            muteButton.setImageResource(R.drawable.speaker_mute);
        } else {
            muteButton.setImageResource(R.drawable.speaker);
        }
    }

    /**
     * A tap pauses only when the service reports the same episode and it is playing; in every
     * other case it plays.
     */
    private void initializeEpisodePlayButton(final ViewContainer viewContainer) {
        viewContainer.setOnClickListener(R.id.episode_button_frame_layout, new View.OnClickListener() {
            @Override
            public void onClick(final View v) {
                if (audioServiceController.isEpisodeSame() && audioServiceController.isEpisodePlaying()) {
                    onPauseEpisode();
                } else {
                    onPlayEpisode();
                }

            }
        });
    }

    private void initializeEpisodePlayButtonForCurrent(final ViewContainer viewContainer) {
        viewContainer.setOnClickListener(R.id.episode_button_frame_layout, new View.OnClickListener() {
            @Override
            public void onClick(final View v) {
                if (audioServiceController.isEpisodeSame() && audioServiceController.isEpisodePlaying()) {
                    onPauseEpisode();
                } else {
                    onPlayEpisode();
                }

            }
        });
    }

    /**
     * Applies to every registered episode container. true shows the time labels and enables the
     * seek bar and skip buttons; false hides the labels and disables all three.
     */
    public void episodeChangePlayerTrackState(boolean canTrack) {
        for (ViewContainer container : episodeViewContainers.values()) {
            if (canTrack) {
                container.getView(R.id.episode_start_time_textview).setVisibility(View.VISIBLE);
                container.getView(R.id.episode_end_time_textview).setVisibility(View.VISIBLE);
                container.getView(R.id.episode_seekbar).setEnabled(true);
                container.getView(R.id.episode_rewind_button).setEnabled(true);
                container.getView(R.id.episode_forward_button).setEnabled(true);
            } else {
                container.getView(R.id.episode_start_time_textview).setVisibility(View.INVISIBLE);
                container.getView(R.id.episode_end_time_textview).setVisibility(View.INVISIBLE);
                container.getView(R.id.episode_seekbar).setEnabled(false);
                container.getView(R.id.episode_rewind_button).setEnabled(false);
                container.getView(R.id.episode_forward_button).setEnabled(false);
            }
        }

    }

    /**
     * Placeholder tap handler. It unregisters the view, switches the service to this episode,
     * registers a full container for the same group, shows the spinner and starts playback. The
     * spinner is set before playEpisode so it stays until the PLAY_EPISODE broadcast swaps in the
     * pause icon.
     */
    private void initializeEpisodePlayButtonEpisodeOther(final ViewGroup viewToRemove, final ViewContainer viewContainer,
            final boolean isPlay, final String episodeId, final String episodeUrl, final String prerollUrl) {
        viewContainer.setOnClickListener(R.id.episode_button_frame_layout, new View.OnClickListener() {
            @Override
            public void onClick(final View v) {
                removeEpisodePlayerView(viewToRemove);
                audioServiceController.changeEpisodeUrl(episodeId, episodeUrl, prerollUrl);

                synchronized (this) {
                    ViewContainer container = createEpisodeViewContainer(viewToRemove);
                    episodeViewContainers.put(viewToRemove, container);
                }
                updateEpisodeUi(BUFFERING_EPISODE, null);
                onPlayEpisode();
            }
        });
    }

    /**
     * Forward touches are handled only while the service reports the same episode playing; each
     * counting step adds 30000 ms.
     */
    private void initializeEpisodeForwardButton(final ViewContainer viewContainer) {
        LogFactory.get().i(AudioUiController.class, "Setting up onTouchListener for forward button");

        viewContainer.firstTimeSetOnTouchListener(R.id.episode_forward_button, new View.OnTouchListener() {
            @Override
            public boolean onTouch(View view, MotionEvent event) {
                if (audioServiceController.isEpisodeSame() && audioServiceController.isEpisodePlaying()) {
                    return handleRewindForward(event, 30000);
                }

                return false;
            }
        });

    }

    /**
     * Mirror of the forward button, with each step subtracting 30000 ms.
     */
    private void initializeEpisodeBackButton(final ViewContainer viewContainer) {
        LogFactory.get().i(AudioUiController.class, "Setting up onTouchListener for backward button");

        viewContainer.firstTimeSetOnTouchListener(R.id.episode_rewind_button, new View.OnTouchListener() {
            @Override
            public boolean onTouch(View view, MotionEvent event) {
                LogFactory.get().i(AudioUiController.class, "backward is touched");
                if (audioServiceController.isEpisodeSame() && audioServiceController.isEpisodePlaying()) {
                    return handleRewindForward(event, -30000);
                }
                return false;
            }
        });
    }

    /**
     * Runs on each PLAY_EPISODE. It reads the position and duration once, then fills every episode
     * view's time labels and seek-bar maximum.
     */
    private void initializeEpisodeInfoIndicators() {
        final int position = audioServiceController.getEpisodePosition();
        final int duration = audioServiceController.getEpisodeDuration();

        updateProgressTime(position, duration);
        updateProgressMaxPosition(duration);
    }

    /**
     * With a max of 0 and no listener, the bar shows empty and dragging it never seeks.
     */
    private void initializeEpisodeProgressBarForOther(final ViewContainer viewContainer) {
        SeekBar seekBar = (SeekBar)viewContainer.getView(R.id.episode_seekbar);
        seekBar.setOnSeekBarChangeListener(null);
        seekBar.setSecondaryProgress(0);
        seekBar.setMax(0);
        seekBar.setProgress(0);
        
        viewContainer.setVisibility(R.id.episode_start_time_textview, View.INVISIBLE);
        viewContainer.setVisibility(R.id.episode_end_time_textview, View.INVISIBLE);
        
        viewContainer.setVisibility(R.id.episode_start_time_textview_background, View.VISIBLE);
        viewContainer.setVisibility(R.id.episode_end_time_textview_background, View.VISIBLE);
        
    }
    
    /**
     * Only the labels and the listener are set here; max and progress come from
     * resetEpisodeProgress and later broadcasts.
     */
    private void initializeEpisodeProgressBar(final ViewContainer viewContainer) {
        
        viewContainer.setVisibility(R.id.episode_start_time_textview, View.VISIBLE);
        viewContainer.setVisibility(R.id.episode_end_time_textview, View.VISIBLE);

        viewContainer.setVisibility(R.id.episode_start_time_textview_background, View.GONE);
        viewContainer.setVisibility(R.id.episode_end_time_textview_background, View.GONE);
        
        SeekBar seekBar = (SeekBar)viewContainer.getView(R.id.episode_seekbar);
        seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {

            // Seeking happens only on release and only while the episode plays. Progress uses the
            // service's position units, which updateProgressTime formats as milliseconds.
            @Override
            public void onStopTrackingTouch(final SeekBar seekBar) {
                if (audioServiceController.isEpisodePlaying()) {
                    audioServiceController.seekPlayingPosition(seekBar.getProgress());
                }
            }

            @Override
            public void onStartTrackingTouch(final SeekBar seekBar) {
            }

            // Runs for drags and for timer-driven setProgress alike, so the labels track the
            // thumb. updateProgressTime writes the labels of every episode view.
            @Override
            public void onProgressChanged(final SeekBar seekBar, final int progress, final boolean fromUser) {
                updateProgressTime(seekBar.getProgress(), seekBar.getMax());
            }
        });
    }

    /**
     * Same listener as initializeEpisodeProgressBar, but the bar is primed from the service's
     * current duration and position first.
     */
    private void initializeEpisodeProgressBarForCurrent(final ViewContainer viewContainer) {
        viewContainer.setVisibility(R.id.episode_start_time_textview, View.VISIBLE);
        viewContainer.setVisibility(R.id.episode_end_time_textview, View.VISIBLE);

        viewContainer.setVisibility(R.id.episode_start_time_textview_background, View.GONE);
        viewContainer.setVisibility(R.id.episode_end_time_textview_background, View.GONE);

        SeekBar seekBar = (SeekBar) viewContainer.getView(R.id.episode_seekbar);
        seekBar.setMax(audioServiceController.getEpisodeDuration());
        seekBar.setProgress(audioServiceController.getEpisodePosition());

        seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {

            @Override
            public void onStopTrackingTouch(final SeekBar seekBar) {
                if (audioServiceController.isEpisodePlaying()) {
                    audioServiceController.seekPlayingPosition(seekBar.getProgress());
                }
            }

            @Override
            public void onStartTrackingTouch(final SeekBar seekBar) {
            }

            @Override
            public void onProgressChanged(final SeekBar seekBar, final int progress, final boolean fromUser) {
                updateProgressTime(seekBar.getProgress(), seekBar.getMax());
            }
        });
    }

    /**
     * Press-and-hold skipping. ACTION_DOWN freezes the auto-refresh, records the delta and start
     * position and starts counting; ACTION_UP stops counting and seeks to the accumulated
     * position; ACTION_CANCEL stops without seeking. For example, holding forward for 2.5 s from
     * 100000 ms gives ticks at 0, 1000 and 2000 ms, ending at 190000. Returns false when not
     * playing, so the gesture is not consumed.
     */
    private boolean handleRewindForward(final MotionEvent event, final int delta) {
        if (audioServiceController.isEpisodePlaying()) {
            if (event.getAction() == MotionEvent.ACTION_DOWN) {

                synchronized (this) {
                    stopAutoRefreshSeekBar = true;
                }

                currentDelta = delta;
                currentPosition = audioServiceController.getEpisodePosition();
                // The first count fires immediately at delay 0, so even a quick tap moves one full
                // step.
                startCountingTimer();
                
                return true;
            } else if (event.getAction() == MotionEvent.ACTION_UP) {
                stopCountingTimer();
                // The position is read on the main thread, where the counting ticks also run.
                tryToSeekOn(currentPosition);

                synchronized (this) {
                    stopAutoRefreshSeekBar = false;
                }
                
                return true;
            } else if (event.getAction() == MotionEvent.ACTION_CANCEL) {
                stopCountingTimer();
                synchronized (this) {
                    stopAutoRefreshSeekBar = false;                    
                }
                return true;
            }
        }
        
        return false;
    }

    /**
     * Lists every action the receiver is registered for.
     */
    private IntentFilter getIntentFilter() {
        IntentFilter intentFilter = new IntentFilter();
        intentFilter.addAction(AudioUiController.BUFFERING_EPISODE);
        intentFilter.addAction(AudioUiController.BUFFERING_EPISODE_PERCENT);
        intentFilter.addAction(AudioUiController.BUFFERING_RADIO);
        intentFilter.addAction(AudioUiController.BUFFERING_STREAM_PERCENT);

        intentFilter.addAction(AudioUiController.PLAY_EPISODE);
        intentFilter.addAction(AudioUiController.PLAY_RADIO);

        intentFilter.addAction(AudioUiController.PAUSE_EPISODE);
        intentFilter.addAction(AudioUiController.PAUSE_RADIO);

        intentFilter.addAction(AudioUiController.RESUME_EPISODE);
        intentFilter.addAction(AudioUiController.STOP_EPISODE);

        intentFilter.addAction(AudioUiController.RECONNECTED_STREAM);
        intentFilter.addAction(AudioUiController.STREAM_ERROR);

        return intentFilter;
    }

    /**
     * Radio events set the episode UI to paused, and episode play or resume events set the radio
     * UI to paused, so only one player looks active at a time.
     */
    private TunekastReceiver audioServiceReceiver = new TunekastReceiver() {

        @Override
        public void onReceive(final Context context, final Intent intent) {
            String intentAction = intent.getAction();

            if (BUFFERING_RADIO.equals(intentAction)) {
                updateRadioUi(BUFFERING_RADIO);
                // The extras are passed on because they may carry the hide-track flag.
                updateEpisodeUi(PAUSE_EPISODE, intent.getExtras());
            } else if (BUFFERING_EPISODE.equalsIgnoreCase(intentAction)) {
                updateEpisodeUi(BUFFERING_EPISODE, intent.getExtras());
                updateRadioUi(PAUSE_RADIO);
            } else if (BUFFERING_EPISODE_PERCENT.equalsIgnoreCase(intentAction)) {
                if (audioServiceController.isEpisodePlaying()) {
                    Bundle extras = intent.getExtras();
                    if (extras != null) {
                        int maxPosition = extras.getInt(MediaPlayerService.BUFFER_PERCENT);
                        AudioUiController.this.maxAllowedPosition = maxPosition;
                        updateProgressBuffer(maxPosition);
                    }
                }
            } else if (BUFFERING_STREAM_PERCENT.equalsIgnoreCase(intentAction)) {
                // A missing extra counts as 0%.
                int maxPosition = intent.getIntExtra(MediaPlayerService.BUFFER_PERCENT, 0);
                updateStreamProgress(maxPosition);
            } else if (PLAY_RADIO.equalsIgnoreCase(intentAction)) {
                updateRadioUi(PLAY_RADIO);
                updateEpisodeUi(PAUSE_EPISODE, intent.getExtras());
            } else if (PAUSE_RADIO.equalsIgnoreCase(intentAction)) {
                // Pausing the radio also zeroes every episode view's labels and seek bar.
                resetEpisodeProgress();
                updateRadioUi(PAUSE_RADIO);
            } else if (PLAY_EPISODE.equalsIgnoreCase(intentAction)) {
                // startPositionTimer replaces any running position timer, so repeated play
                // broadcasts leave only one ticking.
                startPositionTimer();
                initializeEpisodeInfoIndicators();
                updateEpisodeUi(PLAY_EPISODE, intent.getExtras());
                updateRadioUi(PAUSE_RADIO);
            } else if (RESUME_EPISODE.equalsIgnoreCase(intentAction)) {
                updateEpisodeUi(RESUME_EPISODE, intent.getExtras());
                updateRadioUi(PAUSE_RADIO);
            } else if (PAUSE_EPISODE.equalsIgnoreCase(intentAction)) {
                updateEpisodeUi(PAUSE_EPISODE, intent.getExtras());
            } else if (STOP_EPISODE.equalsIgnoreCase(intentAction)) {
                // The timer is stopped before the bars are zeroed, so no new ticks are scheduled
                // afterwards.
                stopPositionTimer();
                resetEpisodeProgress();
                updateEpisodeUi(STOP_EPISODE, intent.getExtras());
            } else if (RECONNECTED_STREAM.equalsIgnoreCase(intentAction)) {
                // Only the reconnect case shows a dialog; the text comes from a string resource.
                showErrorMessage(appContext.getString(R.string.stream_reconnected));
            }
        }
    };

    /**
     * Ticks every TIMER_PERIOD, starting immediately. Each tick posts to the main thread, reads
     * the service position, and writes it to every episode seek bar unless a skip button is held.
     */
    private synchronized void startPositionTimer() {
        if (positionTimer != null) {
            stopPositionTimer();
        }

        positionTimer = new Timer("UpdateProgressUpdateTimer");
        positionTimer.schedule(new TimerTask() {
            @Override
            public void run() {
                handlerWrapper.post(new Runnable() {
                    @Override
                    public void run() {
                        int position = audioServiceController.getEpisodePosition();
                        boolean localStopAutoRefreshSeekBar;
                        
                        // The controller's monitor is used because handleRewindForward writes the
                        // flag under the same lock.
                        synchronized (AudioUiController.this) {
                            localStopAutoRefreshSeekBar  = stopAutoRefreshSeekBar; 
                        }
                        
                        if (!localStopAutoRefreshSeekBar) {
                            updateProgressPosition(position);
                        }
                    }
                });
            }
        }, 0, TIMER_PERIOD);
    }

    private synchronized void stopPositionTimer() {
        if (positionTimer != null) {
            positionTimer.cancel();
            positionTimer = null;
        }
    }

    /**
     * Ticks every COUNTING_TIMER_PERIOD, starting immediately. Each tick updates only the time
     * labels; the seek bar does not move until release triggers a seek.
     */
    protected synchronized void startCountingTimer() {
        if (countingTimer != null) {
            stopCountingTimer();
        }

        countingTimer = new Timer("SetProgressUpdateTimer");
        countingTimer.schedule(new TimerTask() {
            @Override
            public void run() {
                handlerWrapper.post(new Runnable() {
                    @Override
                    public void run() {
                        // The position is clamped to 0 first and then to one second before the
                        // end. For example, with a 600000 ms duration, forward from 590000 gives
                        // 620000, which is clamped to 599000; back from 10000 gives -20000, which
                        // is clamped to 0. A duration under 1000 ms, such as 0, leaves a negative
                        // result (-1000).
                        currentPosition += currentDelta;

                        if (currentPosition < 0) {
                            currentPosition = 0;
                        }

                        int duration = audioServiceController.getEpisodeDuration();

                        if (currentPosition > duration - 1000) {
                            currentPosition = duration - 1000;
                        }

                        updateProgressTime(currentPosition, duration);

                    }
                });
            }
        }, 0, COUNTING_TIMER_PERIOD);
    }

    private synchronized void stopCountingTimer() {
        if (countingTimer != null) {
            countingTimer.cancel();
            countingTimer = null;
        }
    }

    /**
     * The target is logged, then a seek is requested only while the service reports the episode
     * playing; otherwise nothing else happens.
     */
    public void tryToSeekOn(final int targetPosition) {
        LogFactory.get().i(AudioUiController.class, "Trying to seek to " + targetPosition);

        if (audioServiceController.isEpisodePlaying()) {
            if (isLocal) {
            	audioServiceController.seekPlayingPosition(targetPosition);
            } else {
                audioServiceController.seekPlayingPosition(targetPosition);
            }
        }

    }

    /**
     * Sets up the volume slider only if the container has one. Its range is the service's volume
     * steps, and the menu label shows the service's percentage.
     */
    private void initializeVolumeBar(ViewContainer viewContainer) {
        final ImageView radioMuteButton = (ImageView) viewContainer.getView(R.id.volume_bar_mute_image_view);
        final ImageView bottomRadioMuteButton = (ImageView) viewContainer.getView(R.id.bottom_mute_image_view);

        SeekBar playerSeekBar = (SeekBar) viewContainer.getView(R.id.volume_bar_player_seekbar);
        final TextView volumeMenuVolumeLabel = (TextView) viewContainer.getView(R.id.bottom_volume_menu_text_view);

        if (playerSeekBar != null) {
            // A ScaleDrawable draws nothing at level 0, so a nonzero level is set before it is
            // used as the thumb.
            ScaleDrawable dw = (ScaleDrawable) appContext.getResources().getDrawable(R.drawable.volume_button);
            dw.setLevel(1);
            playerSeekBar.setThumb(dw);
            playerSeekBar.setMax(audioServiceController.getMaxVolume());
            playerSeekBar.setProgress(audioServiceController.getVolume());

            volumeMenuVolumeLabel.setText(audioServiceController.getVolumePercent() + "%");

            // onProgressChanged sets the service volume on every change, including the volume
            // poll's own setProgress calls, which pass the current value back. Only user drags
            // clear the mute memory.
            playerSeekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
                @Override
                public void onStopTrackingTouch(SeekBar seekBar) {
                    // On release the auto-close countdown restarts, so the menu closes 5 s after
                    // the last drag.
                    audioServiceController.setVolume(seekBar.getProgress());
                    int maxVolume = audioServiceController.getMaxVolume();
                    updateVolumeSeekbar(seekBar.getProgress(), maxVolume);
                    startCloseVolumeMenuTimer();
                }

                @Override
                public void onStartTrackingTouch(SeekBar seekBar) {
                    // The countdown is cancelled during a drag so the menu cannot close under the
                    // user's finger.
                    cancelCloseVolumeMenuTimer();
                }

                @Override
                public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                    int maxVolume = audioServiceController.getMaxVolume();
                    audioServiceController.setVolume(progress);
                    updateVolumeSeekbar(seekBar.getProgress(), maxVolume);
                    if (fromUser) {
                        beforeMuteSoundLevel = -1;
                    }
                    checkSoundMute(radioMuteButton);
                    checkSoundMute(bottomRadioMuteButton);
                }
            });

        }
    }

    /**
     * One-shot 5000 ms timer that restarts any pending countdown. When it fires, it clicks the
     * stored background of each radio container on the main thread, which runs the normal close
     * path. Errors from a view in any container are ignored.
     */
    public void startCloseVolumeMenuTimer() {
        cancelCloseVolumeMenuTimer();

        closeVolumeMenuTimer = new Timer("CancelVolumeMenuTimer");
        closeVolumeMenuTimer.schedule(new TimerTask() {
            @Override
            public void run() {
                handlerWrapper.post(new Runnable() {
                    @Override
                    public void run() {
                        // the volume menu button's tag holds the clickable background that closes the menu
                        for (ViewContainer container : radioViewContainers.values()) {
                            try {
                                View volumeLayout = container.getView(R.id.bottom_volume_menu_image_view);
                                if (volumeLayout != null && volumeLayout.getTag() != null && volumeLayout.getTag() instanceof View) {
                                    ((View) volumeLayout.getTag()).performClick();
                                }
                            } catch (Exception ex) {
                            }
                        }
                    }
                });
            }
        }, 5000);
    }

    public void cancelCloseVolumeMenuTimer() {
        if (closeVolumeMenuTimer != null) {
            closeVolumeMenuTimer.cancel();
            closeVolumeMenuTimer = null;
        }
    }

    /**
     * The preceding cancel always leaves the field null, so a call restarts the poll. Polling at a
     * fixed 500 ms rate keeps the slider and percent label in step with volume changes made
     * outside this UI.
     */
    public void startVolumeUpdateTimer() {
        cancelVolumeUpdateTimer();

        if (audioUpdateTimer == null) {
            audioUpdateTimer = new Timer("UpdateVolumeTimer");
            audioUpdateTimer.scheduleAtFixedRate(new TimerTask() {
                @Override
                public void run() {
                    handlerWrapper.post(new Runnable() {
                        @Override
                        public void run() {
                            int maxVolume = audioServiceController.getMaxVolume();
                            int currentVolume = audioServiceController.getVolume();

                            updateVolumeSeekbar(currentVolume, maxVolume);
                        }
                    });
                }
            }, 0, 500);
        }
    }

    public void cancelVolumeUpdateTimer() {
        if (audioUpdateTimer != null) {
            audioUpdateTimer.cancel();
            audioUpdateTimer = null;
        }
    }

    public String getCurrentServiceUrl() {
        return audioServiceController.getCurrentServiceUrl();
    }

    /**
     * Exactly one of the play, pause and loading layouts is left visible per radio view; any other
     * action is ignored. Playing starts a repeating fade on the play image. Buffering hides the
     * percent label and image until the next percent broadcast shows them.
     */
    private synchronized void updateRadioUi(final String action) {
        for (ViewContainer container : radioViewContainers.values()) {
            if (PLAY_RADIO.equals(action)) {
                container.getView(R.id.loading_image_view).clearAnimation();
                container.getView(R.id.loading_view_layout).setVisibility(View.GONE);
                container.getView(R.id.pause_view_layout).setVisibility(View.GONE);
                container.getView(R.id.play_view_layout).setVisibility(View.VISIBLE);
                setAnimationsForView(container.getView(R.id.play_image_view));
            } else if (BUFFERING_RADIO.equals(action)) {
                container.getView(R.id.play_image_view).clearAnimation();

                container.getView(R.id.play_view_layout).setVisibility(View.GONE);
                container.getView(R.id.pause_view_layout).setVisibility(View.GONE);
                container.getView(R.id.loading_view_layout).setVisibility(View.VISIBLE);

                // One full turn every 2000 ms, repeating until the animation is cleared.
                container.getView(R.id.loading_image_view).startAnimation(getAlphaRotation(2000));

                container.getView(R.id.buffering_image_button).setVisibility(View.GONE);
                container.getView(R.id.buffering_text_view).setVisibility(View.GONE);

            } else if (PAUSE_RADIO.equals(action)) {
                container.getView(R.id.play_image_view).clearAnimation();

                container.getView(R.id.play_view_layout).setVisibility(View.GONE);

                container.getView(R.id.loading_image_view).clearAnimation();

                container.getView(R.id.loading_view_layout).setVisibility(View.GONE);

                container.getView(R.id.pause_view_layout).setVisibility(View.VISIBLE);
            }
        }
    }

    /**
     * Play and resume show the pause icon, buffering shows the spinner, and pause and stop show
     * the play icon and apply the hide-track extra. Any other action changes nothing.
     */
    private synchronized void updateEpisodeUi(final String action, Bundle bundle) {
        for (ViewContainer container : episodeViewContainers.values()) {
            if (PLAY_EPISODE.equals(action) || RESUME_EPISODE.equals(action)) {
                stopAnimation(container, R.id.episode_loading_image_view);
                container.setVisibility(R.id.episode_play_image_view, View.GONE);
                container.setVisibility(R.id.episode_pause_image_view, View.VISIBLE);
            } else if (BUFFERING_EPISODE.equals(action)) {
                container.setVisibility(R.id.episode_play_image_view, View.GONE);
                container.setVisibility(R.id.episode_pause_image_view, View.GONE);
                startAnimation(container, R.id.episode_loading_image_view);
            } else if (PAUSE_EPISODE.equals(action) || STOP_EPISODE.equals(action)) {
                stopAnimation(container, R.id.episode_loading_image_view);
                container.setVisibility(R.id.episode_play_image_view, View.VISIBLE);
                container.setVisibility(R.id.episode_pause_image_view, View.GONE);
                if (bundle != null) {
                    boolean hideTrack = bundle.getBoolean(EXTRA_EPISODE_HIDE_TRACK, false);
                    if (hideTrack) {
                        episodeChangePlayerTrackState(false);
                    } else {
                        episodeChangePlayerTrackState(true);
                    }
                }
            }
        }
    }

    /**
     * The percentage is computed in float and truncated. For example, 7 of 15 gives 46.67, shown
     * as "46%". With max 0 and progress 0, the division gives NaN, which casts to 0%.
     */
    private synchronized void updateVolumeSeekbar(final int progress, final int max) {
        float volume = (float) progress / max * 100f;

        final String percent = ((int) volume) + "%";

        for (ViewContainer container : radioViewContainers.values()) {
            SeekBar volumeSlider = (SeekBar) container.getView(R.id.volume_bar_player_seekbar);
            TextView volumePercent = (TextView) container.getView(R.id.bottom_volume_menu_text_view);

            if (volumeSlider != null) {
                volumeSlider.setProgress(progress);
            }
            if (volumePercent != null) {
                volumePercent.setText(percent);
            }
        }

    }

    /**
     * The percentage is clamped to 0..100, so 130 shows as "100%". Both buffering views that
     * BUFFERING_RADIO hid are shown again.
     */
    private synchronized void updateStreamProgress(final int progress) {
        int percent = progress;

        if (percent < 0) {
            percent = 0;
        } else if (percent > 100) {
            percent = 100;
        }

        final String bufferingString = percent + "%";

        for (ViewContainer container : radioViewContainers.values()) {
            TextView bufferingTextView = (TextView) container.getView(R.id.buffering_text_view);

            bufferingTextView.setText(bufferingString);
            bufferingTextView.setVisibility(View.VISIBLE);

            container.getView(R.id.buffering_image_button).setVisibility(View.VISIBLE);
        }
    }

    /**
     * The secondary progress is set on every registered episode seek bar.
     */
    private synchronized void updateProgressBuffer(final int progress) {
        for (ViewContainer container : episodeViewContainers.values()) {
            ((SeekBar) container.getView(R.id.episode_seekbar)).setSecondaryProgress(progress);
        }

    }

    /**
     * Sets the seek-bar maximum from the duration passed by initializeEpisodeInfoIndicators.
     */
    private synchronized void updateProgressMaxPosition(final int progress) {
        for (ViewContainer container : episodeViewContainers.values()) {
            ((SeekBar) container.getView(R.id.episode_seekbar)).setMax(progress);
        }
    }

    /**
     * Shows m:ss elapsed and remaining times. For example, position 125000 and duration 600000
     * give "2:05" and "7:55", since 475000 ms is 475 s, or 7 min 55 s.
     */
    private synchronized void updateProgressTime(final int currentPosition, final int duration) {
        for (ViewContainer viewContainer : episodeViewContainers.values()) {
            viewContainer.setText(
                    R.id.episode_start_time_textview,
                    String.format("%d:%02d", currentPosition / 1000 / 60, (currentPosition / 1000) % 60));

            viewContainer.setText(
                    R.id.episode_end_time_textview,
                    String.format("%d:%02d", (duration - currentPosition) / 1000 / 60, ((duration - currentPosition) / 1000) % 60));
        }
    }

    /**
     * Called only from the position timer, and only while no skip button is held.
     */
    private synchronized void updateProgressPosition(final int progress) {
        for (ViewContainer container : episodeViewContainers.values()) {
            ((SeekBar) container.getView(R.id.episode_seekbar)).setProgress(progress);
        }
    }

    /**
     * Zeroes the labels and seek bar of every registered episode view; max 0 leaves the bar empty
     * until the next play sets it.
     */
    private synchronized void resetEpisodeProgress() {
        for (ViewContainer viewContainer : episodeViewContainers.values()) {
            viewContainer.setText(R.id.episode_start_time_textview, "00:00");
            viewContainer.setText(R.id.episode_end_time_textview, "00:00");
            ((SeekBar) viewContainer.getView(R.id.episode_seekbar)).setProgress(0);
            ((SeekBar) viewContainer.getView(R.id.episode_seekbar)).setSecondaryProgress(0);
            ((SeekBar) viewContainer.getView(R.id.episode_seekbar)).setMax(0);
        }
    }

    /**
     * The spin starts only if nothing is animating, so repeated buffering broadcasts do not
     * restart it. An alpha of 150 out of 255 dims the image.
     */
    private void startAnimation(ViewContainer viewContainer, int id) {
        viewContainer.setVisibility(id, View.VISIBLE);
        View bufferingImageView = viewContainer.getView(id);
        if (bufferingImageView != null && bufferingImageView.getAnimation() == null) {
            ((ImageView) bufferingImageView).setAlpha(150);
            bufferingImageView.startAnimation(getAlphaRotation(2000));
        }
    }

    /**
     * The view is hidden first, then any running animation is cleared.
     */
    private void stopAnimation(ViewContainer viewContainer, int id) {
        viewContainer.setVisibility(id, View.GONE);
        View bufferingImageView = viewContainer.getView(id);
        if (bufferingImageView != null && bufferingImageView.getAnimation() != null) {
            bufferingImageView.clearAnimation();
        }

    }

    /**
     * Rotates the view about its centre from 0 to 360 degrees over the given milliseconds and
     * repeats indefinitely.
     */
    private Animation getAlphaRotation(final int duration) {
        Animation rotateAnimation = new RotateAnimation(0.0f, 360.0f, Animation.RELATIVE_TO_SELF, 0.5f, Animation.RELATIVE_TO_SELF,
                0.5f);
        rotateAnimation.setDuration(duration);
        rotateAnimation.setRepeatCount(Animation.INFINITE);

        return rotateAnimation;
    }

    /**
     * Ping-pong fade that starts by fading out. Each 2000 ms half starts the other when it ends,
     * so the fade runs until clearAnimation is called on the buffering or pause state.
     */
    private void setAnimationsForView(final View view) {
        final Animation animationIn = new AlphaAnimation(0.0f, 1.0f);
        final Animation animationOut = new AlphaAnimation(1.0f, 0.0f);
        animationIn.setDuration(2000);
        animationOut.setDuration(2000);

        animationIn.setAnimationListener(new Animation.AnimationListener() {

            @Override
            public void onAnimationStart(Animation animation) {
            }

            @Override
            public void onAnimationRepeat(Animation animation) {
            }

            @Override
            public void onAnimationEnd(Animation animation) {
                view.startAnimation(animationOut);
            }
        });
        animationOut.setAnimationListener(new Animation.AnimationListener() {
            @Override
            public void onAnimationStart(Animation animation) {
            }

            @Override
            public void onAnimationRepeat(Animation animation) {
            }

            @Override
            public void onAnimationEnd(Animation animation) {
                view.startAnimation(animationIn);
            }
        });

        view.startAnimation(animationOut);
    }

    public void isReadyAsync(final Runnable readyListener, Handler handler) {
        audioServiceController.isReadyAsync(readyListener, handler);
    }

    /**
     * The flag is set before posting, inside the lock, so concurrent calls see it at once. The OK
     * button cancels the dialog, and back or an outside touch also cancel it, so each path clears
     * the flag in the cancel listener.
     */
    private void showErrorMessage(final String message) {
        synchronized (messageBoxLocker) {
            if (!isMessageShowing) {
                for (ViewContainer errorContainer : radioViewContainers.values()) {
                    final View v = errorContainer.getView(R.id.player_button_frame_layout);

                    if (v != null) {
                        isMessageShowing = true;
                        // The dialog is built on the view's thread with the view's own context,
                        // because an AlertDialog needs a window-backed context rather than
                        // appContext.
                        v.post(new Runnable() {
                            @Override
                            public void run() {
                                AlertDialog.Builder builder = new AlertDialog.Builder(v.getContext());
                                builder.setMessage(message);
                                builder.setCancelable(true);
                                builder.setPositiveButton(R.string.ok_button, new DialogInterface.OnClickListener() {
                                    @Override
                                    public void onClick(final DialogInterface dialog, final int which) {
                                        dialog.cancel();
                                    }
                                });
                                builder.setOnCancelListener(new DialogInterface.OnCancelListener() {
                                    @Override
                                    public void onCancel(final DialogInterface dialog) {
                                        synchronized (messageBoxLocker) {
                                            isMessageShowing = false;
                                        }
                                    }
                                });

                                AlertDialog dialog = builder.create();
                                dialog.setCanceledOnTouchOutside(true);
                                dialog.show();
                            }
                        });
                    }
                }
            }
        }
    }

    @Override
    public boolean isClosed() {
        return isClosed;
    }

    /**
     * Skip-gesture state: set on ACTION_DOWN and advanced by the counting ticks, which run on the
     * main thread.
     */
    private int currentDelta;
    private int currentPosition;
    /**
     * Last episode buffer value received with BUFFERING_EPISODE_PERCENT.
     */
    private volatile int maxAllowedPosition;
    
    public AudioServiceController getController() {
        return audioServiceController;
    }

    @Override
    public int getName() {
        return 2;
    }
}
