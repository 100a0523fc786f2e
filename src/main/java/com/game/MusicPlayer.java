/*
 * Plays one MIDI resource from /music/ at a time, chosen by an index into trackNames. play
 * releases the previous player, then creates, realizes and prefetches a new one and sets looping
 * and volume. stop and resume pause and continue that same player, and close releases it.
 */
package com.game;

import java.io.InputStream;

import javax.microedition.media.Manager;
import javax.microedition.media.MediaException;
import javax.microedition.media.Player;
import javax.microedition.media.control.VolumeControl;

public final class MusicPlayer
{
    /**
     * Index 5 plays once and every other index loops indefinitely. An index outside 0 to 5 throws
     * before the try block is reached.
     */
    private String[] trackNames;
    private Player player;
    public int soundOn;
    public int currentTrack;
    /**
     * Applied through VolumeControl, whose scale runs from 0 to 100.
     */
    private int volumeLevel;
    
    public MusicPlayer() {
        this.trackNames = new String[] { "cover.mid", "bg0.mid", "dian.mid", "win.mid", "lose.mid", "sound1.mid" };
        final String[] unusedTracks = { "bg0.mid", "bg1.mid", "bg2.mid", "man_mid.wav" };
        this.soundOn = 0;
        this.volumeLevel = 50;
    }
    
    public final void play(final int track) {
        this.currentTrack = track;
        System.out.println("\u64ad\u653e\u97f3\u4e50\uff1a" + track);
        // Releasing first keeps a single player alive. On the first call there is no player yet,
        // and the exception this causes is swallowed inside close.
        this.close();
        final InputStream resourceAsStream = "".getClass().getResourceAsStream("/music/" + this.trackNames[track]);
        try {
            this.player = Manager.createPlayer(resourceAsStream, "audio/midi");
            this.player.realize();
            this.player.prefetch();
            if (track == 5) {
                this.player.setLoopCount(1);
            }
            else {
                this.player.setLoopCount(-1);
            }
            ((VolumeControl)this.player.getControl("VolumeControl")).setLevel(this.volumeLevel);
        }
        catch (Exception ex) {
            ex.printStackTrace();
        }
        // Unless soundOn is nonzero, the track is only prefetched and waits for resume.
        if (this.soundOn != 0) {
            try {
                this.player.start();
            }
            catch (MediaException ex) {}
            catch (Exception ex) {}
        }
    }
    
    public final void stop() {
        try {
            if (this.player == null) {
                return;
            }
            this.player.stop();
        }
        catch (MediaException ex) {
            ex.printStackTrace();
        }
    }
    
    public final void resume() {
        try {
            if (this.player == null) {
                return;
            }
            this.player.start();
        }
        catch (MediaException ex) {
            ex.printStackTrace();
        }
    }
    
    public final void close() {
        try {
            // Stops, deallocates, then closes, in that order. Any exception, including one caused
            // by a missing player, is ignored.
            this.player.stop();
            this.player.deallocate();
            this.player.close();
        }
        catch (Exception ex) {}
    }
}
