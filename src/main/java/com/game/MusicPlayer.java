package com.game;

import java.io.InputStream;

import javax.microedition.media.Controllable;
import javax.microedition.media.Manager;
import javax.microedition.media.MediaException;
import javax.microedition.media.Player;
import javax.microedition.media.control.VolumeControl;

public final class MusicPlayer
{
    private String[] trackNames;
    private Player player;
    public int autoStart;
    public int currentTrack;
    private int volumeLevel;
    
    public MusicPlayer() {
        // Track indexes match these entries; an index outside the array throws before any player
        // is created.
        this.trackNames = new String[] { "cover.mid", "bg0.mid", "dian.mid", "win.mid", "lose.mid", "sound1.mid" };
        final String[] unusedTracks = { "bg0.mid", "bg1.mid", "bg2.mid", "man_mid.wav" };
        this.autoStart = 0;
        this.volumeLevel = 50;
    }
    
    public final void play(final int track) {
        this.currentTrack = track;
        System.out.println(new StringBuffer("\u64ad\u653e\u97f3\u4e50\uff1a").append(track).toString());
        // The previous player is released first. On the first call player is null, and close
        // swallows the resulting exception.
        this.close();
        final int index = track;
        final MusicPlayer musicPlayer = this;
        final InputStream resourceAsStream = "".getClass().getResourceAsStream(new StringBuffer("/music/").append(musicPlayer.trackNames[index]).toString());
        try {
            musicPlayer.player = Manager.createPlayer(resourceAsStream, "audio/midi");
            musicPlayer.player.realize();
            musicPlayer.player.prefetch();
            // Track 5 plays once; all others loop until stopped.
            if (index == 5) {
                musicPlayer.player.setLoopCount(1);
            }
            else {
                musicPlayer.player.setLoopCount(-1);
            }
            ((VolumeControl)((Controllable)musicPlayer.player).getControl("VolumeControl")).setLevel(musicPlayer.volumeLevel);
        }
        catch (Exception ex) {
            ((Throwable)ex).printStackTrace();
        }
        // Unless autoStart is nonzero, the track is only prefetched and waits for resume.
        if (this.autoStart != 0) {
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
            ((Throwable)ex).printStackTrace();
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
            ((Throwable)ex).printStackTrace();
        }
    }
    
    /**
     * Any failure, including a null player, is ignored. The field is not cleared, so stop and
     * resume still act on the closed player.
     */
    public final void close() {
        try {
            this.player.stop();
            this.player.deallocate();
            this.player.close();
        }
        catch (Exception ex) {}
    }
}
