/*
 * Process-wide singleton that guards one MediaPlayer with its lock. play stops the current player
 * before it creates a new one. The end-of-media and error callbacks call finished, which stops
 * only if the callback's player is still the current one. A late callback from a replaced player
 * therefore leaves the newer sound playing.
 */
package com.pelviria.roastingintelligence.ui.audio;

import java.util.Objects;

import javafx.scene.media.Media;
import javafx.scene.media.MediaPlayer;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Plays one Sound at a time: a new sound stops the one playing. Each play repeats the sound's own
 * repetitions times the configured repetitions.
 */
public final class SoundManager {

    private static final Logger LOGGER = LoggerFactory.getLogger(SoundManager.class);
    private static final SoundManager INSTANCE = new SoundManager();

    private MediaPlayer player;
    private String identifier;
    /**
     * Multiplier kept at 1 or more: a sound with 2 repetitions and a setting of 3 gets a cycle
     * count of 6.
     */
    private int repetitions = 1;
    private double volume = 1.0;

    private SoundManager() {
    }

    public static SoundManager get() {
        return INSTANCE;
    }

    /**
     * @param identifier names what the sound is played for, so it can be stopped selectively; may
     *        be null
     */
    public synchronized void play(Sound sound, String identifier) {
        stop();
        try {
            // If creating the media throws, the earlier sound is already stopped and player stays
            // null, so isPlaying reports false.
            MediaPlayer mediaPlayer = new MediaPlayer(new Media(sound.getSoundFile()));
            mediaPlayer.setVolume(volume);
            mediaPlayer.setCycleCount(sound.getRepetitions() * repetitions);
            mediaPlayer.setOnEndOfMedia(() -> finished(mediaPlayer));
            mediaPlayer.setOnError(() -> {
                LOGGER.warn("Error playing sound {}", sound, mediaPlayer.getError());
                finished(mediaPlayer);
            });
            // Player and identifier are set together, so isPlaying(identifier) matches the sound
            // now playing.
            player = mediaPlayer;
            this.identifier = identifier;
            mediaPlayer.play();
        } catch (RuntimeException ex) {
            LOGGER.warn("Error playing sound {}", sound, ex);
        }
    }

    public synchronized boolean isPlaying() {
        return player != null;
    }

    public synchronized boolean isPlaying(String identifier) {
        return player != null && Objects.equals(this.identifier, identifier);
    }

    public synchronized String getCurrentlyPlayingIdentifier() {
        return player != null ? identifier : null;
    }

    public synchronized void stop() {
        if (player != null) {
            player.stop();
            // dispose releases the player's media resources, so a stopped player is never reused;
            // play always builds a new one.
            player.dispose();
            player = null;
            identifier = null;
        }
    }

    public synchronized void setRepetitions(int repetitions) {
        // Zero or negative values become 1; the change applies from the next play, not to the
        // sound already playing.
        this.repetitions = Math.max(1, repetitions);
    }

    public synchronized void setVolume(double volume) {
        // Applied only when the next sound starts; the current player keeps its volume.
        this.volume = volume;
    }

    private synchronized void finished(MediaPlayer mediaPlayer) {
        if (player == mediaPlayer) {
            stop();
        }
    }
}
