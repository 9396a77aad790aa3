package app.game;

/**
 * The background music: play names the track to play (the board plays the one its settings
 * name), stop ends it. It keeps which track plays; the sound output comes with the start
 * (the Activity), which a later issue brings.
 */
public final class SoundPlayer {

    /** The track playing, or -1. */
    private static int track = -1;

    private SoundPlayer() {
    }

    public static void play(int id) {
        track = id;
    }

    public static void stop() {
        track = -1;
    }
}
