/*
 * Runs on the music timer, sending the latest audio level from MusicService to the connected
 * device as one packet. The class lock shared with the FFT callback keeps a level from being
 * replaced while it is read.
 */
package com.mivato;

import java.util.TimerTask;

final class MusicSendTask extends TimerTask {
    /**
     * Instantiates a new music send task.
     *
     * @param service the music service
     */
    MusicSendTask(MusicService service) {

    }

    @Override
    public final void run() {
        byte[] packet;
        synchronized (MusicService.class) {
            // -1 means no new level since the last run, so nothing is sent.
            if ((MusicService.sending) || (MusicService.currentLevel == -1)) {
                return;
            }
            MusicService.sending = true;
        }
        // Mode 1 sends leftParam with 0 for the right value; any other mode sends 0 and
        // rightParam.
        if (MusicService.mode == 1) {
            packet = ELBtBridge.getInstance().setSendMusicData(
                    LedoBleSDK.connectMac, MusicService.leftParam, 0,
                    MusicService.currentLevel);
        } else {
            packet = ELBtBridge.getInstance().setSendMusicData(
                    LedoBleSDK.connectMac, 0, MusicService.rightParam,
                    MusicService.currentLevel);
        }
        if (packet != null) {
            LedoBleSDK.sendPck(packet, 2, 150);
        }
        // Reset so each captured level is sent at most once.
        MusicService.currentLevel = -1;
        MusicService.sending = false;
    }
}
