/*
 * Starts and pauses music playback for a MusicService in response to two broadcast actions. On
 * music_init_and_play it replaces any earlier player with a new one for MusicService.musicPath,
 * adds an equalizer and, if possible, a visualizer whose FFT captures feed the service, then
 * starts a timer that runs MusicSendTask every 150 ms. On music_pause it disables the effects,
 * pauses the player and stops that timer. The player and flags are static fields of MusicService
 * shared with MusicSendTask, while the effects and timer belong to the service instance; results
 * go to musicCallback as 4, 5 or 6.
 */
package com.mivato;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.media.MediaPlayer;
import android.media.audiofx.Equalizer;
import android.media.audiofx.Visualizer;
import android.util.Log;

import java.util.Timer;

final class MusicActionReceiver extends BroadcastReceiver {
    /**
     * The service.
     */
    private MusicService service;

    /**
     * Instantiates a new music action receiver.
     *
     * @param service the service
     */
    MusicActionReceiver(MusicService service) {
        this.service = service;
    }

    @Override
    public final void onReceive(Context context, Intent intent) {
        String action = intent.getAction();

        if (action.equals("music_init_and_play")) {
            Log.e("LedoBleSDK", "-------------------initMusic");
            Log.e("LedoBleSDK", "-------------come in-my initMusic");
            // Any earlier player is released before a new one is made, and its level sending is
            // stopped. The effects are released only if that player was still playing.
            if (MusicService.mp != null) {
                service.stopPlayback();
                if (MusicService.mp.isPlaying()) {
                    MusicService.mp.stop();
                    if (service.visualizer != null) {
                        service.visualizer.setEnabled(false);
                        service.visualizer.release();
                        service.visualizer = null;
                    }
                    if (service.equalizer != null) {
                        service.equalizer.setEnabled(false);
                        service.equalizer.release();
                        service.equalizer = null;
                    }
                }
                MusicService.mp.release();
                MusicService.mp = null;
            }
            Log.e("LedoBleSDK", "music url:" + MusicService.mode
                    + ","
                    + MusicService.leftParam + ","
                    + MusicService.rightParam + ","
                    + MusicService.musicPath);
            try {
                MusicService.mp = new MediaPlayer();
                MusicService.mp.reset();
                // Stream type 3 is AudioManager.STREAM_MUSIC.
                MusicService.mp.setAudioStreamType(3);
                MusicService.mp
                        .setDataSource(MusicService.musicPath);
                // The service is the listener, so reaching the end of the song reports 6 and stops
                // level sending.
                MusicService.mp.setOnErrorListener(service);
                MusicService.mp
                        .setOnCompletionListener(service);
                MusicService.mp.setScreenOnWhilePlaying(true);
                // prepare() runs synchronously and throws here when the data source cannot be
                // played.
                MusicService.mp.prepare();
            } catch (Exception e) {
                e.printStackTrace();
                // A song that cannot be opened is not played, and is reported as stopped (6).
                MusicService.mp.release();
                MusicService.mp = null;
                LedoBleSDK.getInstance().ledoCb.musicCallback(6);
                return;
            }
            // The equalizer is attached to this player's audio session and is created outside the
            // try, so its exceptions are not caught here.
            service.equalizer = new Equalizer(0,
                    MusicService.mp.getAudioSessionId());
            try {
                // Session 0 is the global output mix. The visualizer is disabled before
                // setCaptureSize because Visualizer accepts a new capture size only while
                // disabled; the largest size is used, and only FFT data is requested, at the
                // highest rate.
                service.visualizer = new Visualizer(0);
                service.visualizer.setEnabled(false);
                service.visualizer.setCaptureSize(Visualizer
                        .getCaptureSizeRange()[1]);
                service.visualizer.setDataCaptureListener(service,
                        Visualizer.getMaxCaptureRate(), false, true);
                service.visualizer.setEnabled(true);

                if (service.visualizer == null) {
                    Log.e("LedoBleSDK", "create visualizer error");
                }
            } catch (UnsupportedOperationException e) {
                e.printStackTrace();
                service.visualizer = null;
            } catch (RuntimeException e) {
                e.printStackTrace();
                service.visualizer = null;
            }
            service.equalizer.setEnabled(true);
            // The visualizer is null when it could not be created above
            if (service.visualizer != null) {
                service.visualizer.setEnabled(true);
            }

            Log.e("LedoBleSDK", "---------------play() mp"
                    + MusicService.mp);
            Log.e("LedoBleSDK", "LedoBleSDK.getInstance"
                    + LedoBleSDK.getInstance());
            MusicService.mp.start();
            LedoBleSDK.getInstance().ledoCb.musicCallback(4);

            // A daemon timer does not keep the process alive; the first run is immediate, then
            // every 150 ms.
            service.sendTimer = new Timer(true);
            service.sendTask = new MusicSendTask(service);
            service.sendTimer.schedule(service.sendTask, 0, 150);
            // Set last: stopPlayback cancels the timer only while this is true.
            MusicService.playing = true;

        } else if (action.equals("music_pause")) {

            Log.e("LedoBleSDK", "-------------------SERVICE_MUSIC_PAUSE");
            // With no player there is nothing to pause, yet 5 is still reported.
            if (MusicService.mp != null) {
                if (service.visualizer != null) {
                    service.visualizer.setEnabled(false);
                }
                service.equalizer.setEnabled(false);
                Log.e("LedoBleSDK", "---------------come in pause");
                MusicService.mp.pause();
                LedoBleSDK.getInstance().ledoCb.musicCallback(5);
                // The timer is cancelled and the level reset to -1; playing again goes through
                // music_init_and_play, which makes a new player.
                service.stopPlayback();
            } else {
                LedoBleSDK.getInstance().ledoCb.musicCallback(5);
            }
        }
    }
}
