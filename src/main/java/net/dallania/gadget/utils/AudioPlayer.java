/*
 * Keeps one MediaPlayer in a static field, plays local audio files through it and reports
 * readiness, completion and errors to a MediaStatusListner. playAudio swaps in a fresh player
 * under the class lock, releasing the previous one, then loads and prepares it on a background
 * thread. The remaining methods forward to the current player and do nothing, or return 0, when
 * none is held. releasePlayer takes the same lock, so a pending load for a player that was
 * replaced or released sees the mismatch and skips.
 */
package net.dallania.gadget.utils;

import android.media.MediaPlayer;
import android.os.Handler;

import java.io.FileInputStream;
import java.io.IOException;

import net.dallania.gadget.listeners.MediaStatusListner;

public class AudioPlayer {
    private static AudioPlayer audioPlayer = null;
    private static MediaPlayer mPlayer = null;
    private MediaStatusListner listner = null;
    /**
     * Creates a new instance whenever no player is held, so calls made while idle can return
     * different objects; the player itself is static.
     */
    public static AudioPlayer getInstance(){
        if(mPlayer == null){
            audioPlayer = new AudioPlayer();
        }
        return audioPlayer;
    }

    public void playAudio(final String audioUrl, Handler handler, Runnable durationRunnable, MediaStatusListner listner1){
        if(audioUrl!=null){
            final MediaPlayer player = new MediaPlayer();
            synchronized (AudioPlayer.class) {
            // The previous playback is stopped and released before the new player is installed, so
            // only one player holds resources at a time.
            if(mPlayer!=null){
                mPlayer.stop();
                mPlayer.reset();
                mPlayer.release();
                mPlayer=null;
            }
            listner=listner1;
            mPlayer=player;
            }
            new Thread(new Runnable() {
                @Override
                public void run() {
                    synchronized (AudioPlayer.class) {
                    // A later playAudio or releasePlayer has replaced this player, so loading it
                    // would touch a discarded object.
                    if(mPlayer!=player)
                        return;
                    try {
                        FileInputStream fIStream = new FileInputStream(audioUrl);
                        try {
                            mPlayer.setDataSource(fIStream.getFD());
                        } finally {
                            // MediaPlayer may have the descriptor closed once setDataSource
                            // returns, so the stream is closed straight away.
                            fIStream.close();
                        }
                        mPlayer.setOnPreparedListener(new MediaPlayer.OnPreparedListener() {
                            @Override
                            public void onPrepared(MediaPlayer mp) {
                                // Playback starts on its own once asynchronous preparation
                                // finishes.
                                mp.start();
                                if(listner!=null)
                                    listner.onMediaReadyListner();
                            }
                        });

                        mPlayer.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {
                            @Override
                            public void onCompletion(MediaPlayer mp) {
                                if(listner!=null)
                                    listner.onCompleteListner();
                                // After completion the player is reset to idle, so playing again
                                // needs a new playAudio call.
                                mp.stop();
                                mp.reset();
                            }
                        });
                        mPlayer.prepareAsync();
                    } catch (IllegalArgumentException | SecurityException | IOException | IllegalStateException e) {
                        // Any failure while loading is reported through onMediaErrorListner, and
                        // the player stays installed but unprepared.
                        if(listner!=null)
                            listner.onMediaErrorListner();
                        e.printStackTrace();
                    }
                    }
                }
            }).start();
        }
    }

    public boolean isPlaying(){
        return mPlayer!=null && mPlayer.isPlaying();
    }

    public int getAudioCurrentPosition(){
        return mPlayer!=null?mPlayer.getCurrentPosition():0;
    }

    public void startAudio(){
        if(mPlayer!=null){
            mPlayer.start();
        }
    }

    public void pauseAudio(){
        if(mPlayer!=null&&mPlayer.isPlaying()){
            mPlayer.pause();
        }
    }

    public void setSeekTo(int mSecond){
        if(mPlayer!=null){
            mPlayer.seekTo(mSecond);
        }
    }

    public void stopAudioPlay(){
        if(mPlayer!=null){
            mPlayer.stop();
        }
    }

    public int getTotalDuration(){
        return mPlayer!=null? mPlayer.getDuration():0;
    }

    public void releasePlayer(){
        synchronized (AudioPlayer.class) {
        if(listner!=null){
            listner=null;
        }
        if(mPlayer!=null){
            mPlayer.stop();
            mPlayer.reset();
            mPlayer.release();
            mPlayer=null;
        }
        }
    }


}
