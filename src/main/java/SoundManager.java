/*
 * Wraps the track player with a sound switch and remembers the last requested sound so it can be
 * replayed.
 */
import iScreen.MidiPlayer;

public class SoundManager
        extends MidiPlayer {
    public static boolean soundEnabled = true;
    public static boolean musicEnabled = true;
    private static byte lastSoundId = -1;

    public static void loadSounds(String[] names) {
        MidiPlayer.setTrackNames(names);
        MidiPlayer.loadTracks();
    }

    // An id of -1 replays the last requested sound.
    public static void playSound(byte soundId, int loops) {
        if (soundId == -1) {
            if (lastSoundId == -1) return;
            soundId = lastSoundId;
        } else {
            lastSoundId = soundId;
        }
        // The id is stored even while sound is off, so a later -1 replays it once sound is on
        // again.
        if (!soundEnabled) return;
        MidiPlayer.playTrack(soundId, loops);
    }

    public static void stopSounds() {
        MidiPlayer.stopTrack();
    }
}
