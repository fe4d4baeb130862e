/*
 * Lists the application's alert sounds, each pairing an audio file with a display name and a
 * repeat count. Playing is delegated to SoundManager, passing the enum constant and an optional
 * identifier.
 */
package com.pelviria.roastingintelligence.ui.audio;

import java.util.Objects;

import org.pelviria.roastingintelligence.util.Messages;

public enum Sound {

    /**
     * LEGACY is the only constant given two repetitions; the others use the two-argument
     * constructor and get one.
     */
    INFORMATIVE1("informative-01.mp3",
        Messages.m_("Informative 1")), INFORMATIVE2("informative-02.mp3",
        Messages.m_("Informative 2")), INFORMATIVE3("informative-03.mp3",
        Messages.m_("Informative 3")), INFORMATIVE4("informative-04.mp3",
        Messages.m_("Informative 4")), INFORMATIVE5("informative-05.mp3",
        Messages.m_("Informative 5")), INFORMATIVE6("informative-06.mp3",
        Messages.m_("Informative 6")), LEGACY("legacy.mp3", 2, Messages.m_("Warning 1")), WARNING1(
        "warning-01.mp3",
        Messages.m_("Warning 2")), WARNING2("warning-02.mp3", Messages.m_("Warning 3")), WARNING3
        ("warning-03.mp3", Messages.m_("Warning 4")), WARNING4("warning-04.mp3", Messages
        .m_("Warning 5")), WARNING5("warning-05.mp3", Messages.m_("Warning 6"));
    private final int repetitions;
    private final String soundFile;
    private final String soundName;

    Sound(String soundFileName, String soundName) {
        this(soundFileName, 1, soundName);
    }

    /**
     * The file URL is resolved once, when the enum class is initialised, so each file must be
     * present under /audio on the classpath at that time.
     */
    Sound(String soundFileName, int repetitions, String soundName) {
        Objects.requireNonNull(soundFileName, "Null 'soundFileName' parameter.");
        soundFile = Sound.class.getResource("/audio/" + soundFileName).toExternalForm();
        // Clamps the count to at least one; for example, 0 or -3 becomes 1.
        this.repetitions = Math.max(1, repetitions);
        this.soundName = soundName;
    }

    public int getRepetitions() {
        return repetitions;
    }

    String getSoundFile() {
        return soundFile;
    }

    public String getSoundName() {
        return soundName;
    }

    public void play() {
        // Delegates with a null identifier.
        play(null);
    }

    public void play(String identifier) {
        SoundManager.get().play(this, identifier);
    }

}
