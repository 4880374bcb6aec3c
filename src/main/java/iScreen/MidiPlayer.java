/*
 * Loads MIDI tracks from application resources and plays them through Manager players.
 * setTrackNames copies the names, and loadTracks must run afterwards to build one player per name
 * from "/<name>.mid"; playTrack, stopTrack and isStopped then act on those players by index.
 * appClass, set by CommandMidlet's constructor, supplies the resource stream, so while it is null
 * every player stays null and playTrack does nothing.
 */
package iScreen;

import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.media.Manager;
import javax.microedition.media.Player;

/**
 * Static MIDI helper. At most one track plays at a time. Tracks are indexed by their position in
 * trackNames, and currentTrack holds the playing index, or -1 when none plays.
 */
public abstract class MidiPlayer {
    public static Class appClass = null;
    public static Display display = null;
    private static Player[] players = null;
    private static byte currentTrack = -1;
    public static String[] trackNames;

    protected static final void setTrackNames(String[] trackNames) {
        MidiPlayer.trackNames = new String[trackNames.length];
        for (int i = 0; i < trackNames.length; i++) {
            MidiPlayer.trackNames[i] = trackNames[i];
        }
    }

    protected static final void loadTracks() {
        if (trackNames == null) {
            return;
        }
        // createPlayer catches its own failures, so a missing or bad resource leaves only that
        // slot null.
        players = new Player[trackNames.length];
        try {
            for (int i = 0; i < trackNames.length; i++) {
                players[i] = createPlayer("/" + trackNames[i] + ".mid");
            }
        } catch (Throwable t) {
        }
    }

    protected static final void playTrack(byte trackId, int loop) {
        if (players == null || players[trackId] == null) {
            return;
        }
        // Stopping first keeps a single track playing; a failed rewind is ignored so start is
        // still tried, and currentTrack changes only once start succeeds.
        stopTrack();
        try {
            try {
                players[trackId].setMediaTime(0L);
            } catch (Throwable t1) {
            }
            players[trackId].setLoopCount(loop);
            players[trackId].start();
            currentTrack = trackId;
        } catch (Throwable t2) {
        }
    }

    protected static final void stopTrack() {
        try {
            // currentTrack resets to -1 only when stop returns normally.
            if (currentTrack != -1 && players[currentTrack] != null) {
                players[currentTrack].stop();
                currentTrack = -1;
            }
        } catch (Throwable t) {
        }
    }

    public static final boolean isStopped(byte trackId) {
        if (players[trackId] != null) {
            // Requires loadTracks to have run; any state other than STARTED counts as stopped.
            return players[trackId].getState() != Player.STARTED;
        } else {
            return true;
        }
    }

    private static final Player createPlayer(String filename) {
        Player player = null;
        try {
            if (appClass != null) {
                player = Manager.createPlayer(appClass.getResourceAsStream(filename), "audio/midi");
            }
        } catch (Throwable t) {
        }
        return player;
    }
    public static final void drawImageRegion(Graphics g, Image src, int x_src, int y_src, int width, int height, int transform, int x_dest, int y_dest, int anchor) {
        g.drawRegion(src, x_src, y_src, width, height, transform, x_dest, y_dest, anchor);
    }
}
