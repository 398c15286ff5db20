/*
 * A started and bound service that plays the device's audio files and drives lights from the
 * music. onCreate reads every external audio track from the media store into songlist and restores
 * the saved play mode. The play methods pick an index and either load it into one MediaPlayer or
 * toggle it, with nowSong tracking what is loaded. A Visualizer on the player's audio session
 * delivers FFT captures; each one is reduced to a 0–100 level that sets brightness, and a loud
 * peak steps the colour, written to WIFI devices or the BLE mesh. For BLE, starting and pausing
 * also send musicStart or musicStop to each current mesh address.
 */
package com.tormetec.smartHome.LightApp;

import android.app.Service;
import android.content.ContentResolver;
import android.content.Intent;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.media.MediaPlayer;
import android.media.audiofx.Visualizer;
import android.net.Uri;
import android.os.Binder;
import android.os.IBinder;
import android.provider.MediaStore;
import android.util.Log;

import com.gizwits.gizwifisdk.api.GizWifiDevice;
import com.tormetec.smartHome.LightApp.BLE.BLELightService;
import com.tormetec.smartHome.LightApp.Equipment.Config.Constant;
import com.tormetec.smartHome.LightApp.Equipment.Config.LightType;
import com.tormetec.smartHome.LightApp.Equipment.Config.LightWifiData;

import java.util.ArrayList;
import java.util.List;
import java.util.Random;

public class MusicService extends Service {
    /**
     * Filled once in onCreate and indexed by nowSong and by the positions the activity passes to
     * play(int).
     */
    private List<com.tormetec.smartHome.LightApp.Song> songlist = new ArrayList<com.tormetec.smartHome.LightApp.Song>();
    private MediaPlayer mediaPlayer = new MediaPlayer();
    Visualizer mVisualizer;
    /**
     * Index of the loaded song. It is -1 before any load or after a failed one, and play() then
     * starts from nextSongPostion.
     */
    int nowSong = -1;
    /**
     * Set by the play methods and cleared by pausePlay; pause() and stop() leave it unchanged.
     */
    private boolean isPlaying = false;
    private SharedPreferences sharedPreferences;
    /**
     * Replaced in onCreate by the mode saved under "playMode".
     */
    private PlayMode playMode = PlayMode.LIST;

    /**
     * Set by the bound activity and called with each FFT capture from a worker thread; it stays
     * null when nothing listens.
     */
    public MusicVisualizerListener listener;

    public interface MusicVisualizerListener {
        void onChange(byte[] fft);
    }

    private final IBinder mBinder = new MusicBinder();

    public class MusicBinder extends Binder {
        public MusicService getService() {
            return MusicService.this;
        }
    }

    /**
     * BLE lights get musicStart before the player is touched, even when this call ends up pausing
     * the same song.
     */
    public void play(int position) {
        if(Constant.getLightType() == LightType.BLE) {
            for(int meshAddr:Constant.getCurrentMeshAddrs()) {
                BLELightService.Instance().musicStart(meshAddr);
            }
        }
        isPlaying = true;
        // A new index reloads the player, while the same index toggles between pause and resume.
        if (nowSong != position) {
            nowSong = position;

            // The visualizer is created once, on the first load, and afterwards only re-enabled.
            if (mVisualizer == null) {
                createVisualizer();
            } else {
                mVisualizer.setEnabled(true);
            }

            // PreparedListener starts playback once prepare returns. On a failure nothing is loaded
            // and playback is shown paused.
            try {
                mediaPlayer.reset();
                // The source is the file path from the media store's DATA column. An empty list or
                // a bad index throws here and is handled by the catch.
                mediaPlayer.setDataSource(String.valueOf(songlist.get(position).getUri()));
                mediaPlayer.setOnPreparedListener(new PreparedListener());
                mediaPlayer.prepare();
            } catch (Exception e) {
                e.printStackTrace();
                nowSong = -1;
                pausePlay();
            }
        } else {
            if (mediaPlayer.isPlaying()) {
                pausePlay();
            } else {
                continutePlay();
            }
        }

    }

    /**
     * Does not set isPlaying, so callers set it first. It needs mVisualizer, which play(int)
     * creates before nowSong first becomes valid.
     */
    public void continutePlay() {
        if(Constant.getLightType() == LightType.BLE) {
            for(int meshAddr:Constant.getCurrentMeshAddrs()) {
                BLELightService.Instance().musicStart(meshAddr);
            }
        }
        mediaPlayer.start();
        mVisualizer.setEnabled(true);
    }

    /**
     * Disabling the visualizer stops captures, so the lights get no updates while paused.
     */
    public void pausePlay() {
        if(Constant.getLightType() == LightType.BLE) {
            for(int meshAddr:Constant.getCurrentMeshAddrs()) {
                BLELightService.Instance().musicStop(meshAddr);
            }
        }
        isPlaying = false;
        pause();
        mVisualizer.setEnabled(false);
    }

    /**
     * Toggle for the play button. When starting with nothing loaded, the next position is loaded,
     * e.g. index 0 in list mode.
     */
    public void play() {
        if (mediaPlayer.isPlaying()) {
            pausePlay();
        } else {
            isPlaying = true;
            if (nowSong < 0) {
                play(nextSongPostion());
            } else {
                continutePlay();
            }
            // WIFI lights are restored to the last level and colour that the FFT handler wrote.
            if(Constant.getLightType()==LightType.WIFI) {
                for (GizWifiDevice dev : Constant.getCurrentDevices()) {
                    LightWifiData.writeColor(dev, lastLevel, color);
                }
            }
        }
    }

    public void playNext() {
        play(nextSongPostion());
    }

    public void playPre() {
        play(preSongPostion());
    }

    /**
     * Cycles LIST, ONE, RADOM and back to LIST, saving the new mode at once with commit.
     */
    public void changePlayMode() {
        switch (playMode) {
            case LIST:
                playMode = PlayMode.ONE;
                break;
            case ONE:
                playMode = PlayMode.RADOM;
                break;
            case RADOM:
                playMode = PlayMode.LIST;
                break;
        }
        SharedPreferences.Editor editor = sharedPreferences.edit();
        editor.putString("playMode", playMode.toString());
        editor.commit();
    }

    public PlayMode getPlayMode() {
        return playMode;
    }

    /**
     * Sequential modes step forward and wrap, e.g. with 5 songs index 4 gives 0 and index 2 gives
     * 3. ONE advances here too, because repeating happens only on completion. RADOM picks any
     * index, the current one included, and needs a non-empty list because nextInt requires a
     * positive bound.
     */
    public int nextSongPostion() {
        int next = 0;
        switch (playMode) {
            case LIST:
            case ONE:
                // With nowSong -1 and an empty list this also matches and returns 0, which
                // play(int) then fails to load.
                if (nowSong == songlist.size() - 1) {
                    next = 0;
                } else {
                    next = nowSong + 1;
                    if (next < 0) next = 0;
                }

                break;
            case RADOM:
                Random random = new Random();
                next = random.nextInt(songlist.size());
                break;
        }
        return next;
    }

    /**
     * Wraps from 0 to the last index, e.g. with 5 songs this gives 4. -1 gives 0, as in
     * nextSongPostion.
     */
    public int preSongPostion() {
        int pre = 0;
        switch (playMode) {
            case LIST:
            case ONE:
                if (nowSong == 0) {
                    pre = songlist.size() - 1;
                } else {
                    pre = nowSong - 1;
                    if (pre < 0) pre = 0;
                }

                break;
            case RADOM:
                Random random = new Random();
                pre = random.nextInt(songlist.size());
                break;
        }
        return pre;
    }

    @Override
    public IBinder onBind(Intent intent) {
        return mBinder;
    }

    /**
     * When a track ends, ONE passes the same index to play(int), which resumes the completed
     * player; MediaPlayer's start() after completion plays from the beginning. Other modes load
     * the next position.
     */
    private MediaPlayer.OnCompletionListener onCompletionListener = new MediaPlayer.OnCompletionListener() {
        @Override
        public void onCompletion(MediaPlayer mp) {
            if (playMode == PlayMode.ONE) {
                play(nowSong);
            } else {
                play(nextSongPostion());
            }
        }
    };

    @Override
    public void onCreate() {
        super.onCreate();

        ContentResolver cr = this.getContentResolver();
        // Rows come sorted by the media store's title_key column, so list order follows titles.
        Cursor cursor = cr.query(MediaStore.Audio.Media.EXTERNAL_CONTENT_URI, null, null, null, "title_key");
        cursor.moveToFirst();
        while (!cursor.isAfterLast()) {
            Song st = new Song();
            String name = cursor.getString(cursor
                    .getColumnIndex(MediaStore.Audio.Media.TITLE));
            String songer = cursor.getString(cursor
                    .getColumnIndex(MediaStore.Audio.Media.ARTIST));
            Uri uri = Uri.parse(cursor.getString(cursor
                    .getColumnIndex(MediaStore.Audio.Media.DATA)));
            st.setUri(uri);
            st.setTitle(name);
            st.setArtist(songer);
            songlist.add(st);
            cursor.moveToNext();
        }
        sharedPreferences = getSharedPreferences("setting", MODE_PRIVATE);
        // A missing key falls back to LIST.
        playMode = PlayMode.myValueOf(sharedPreferences.getString("playMode", PlayMode.LIST.toString()));
        mediaPlayer.setOnCompletionListener(onCompletionListener);
    }

    /**
     * Pauses only when the player is actually playing, so a call while stopped or idle does
     * nothing.
     */
    public void pause() {
        if (mediaPlayer != null && mediaPlayer.isPlaying()) {
            if(Constant.getLightType() == LightType.BLE) {
                for(int meshAddr:Constant.getCurrentMeshAddrs()) {
                    BLELightService.Instance().musicStop(meshAddr);
                }
            }
            mediaPlayer.pause();
        }
    }

    public void stop() {

        if (mediaPlayer != null && mediaPlayer.isPlaying()) {
            if(Constant.getLightType() == LightType.BLE) {
                for(int meshAddr:Constant.getCurrentMeshAddrs()) {
                    BLELightService.Instance().musicStop(meshAddr);
                }
            }
            mediaPlayer.stop();
            try {
                mediaPlayer.prepare(); // 在调用stop后如果需要再次通过start进行播放,需要之前调用prepare函数
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }

    @Override
    public void onDestroy() {
        if (mVisualizer != null) {
            mVisualizer.release();
        }
        if (mediaPlayer != null) {
            mediaPlayer.stop();
            mediaPlayer.release();
        }
    }

    private final class PreparedListener implements MediaPlayer.OnPreparedListener {

        @Override
        public void onPrepared(MediaPlayer mp) {
            mediaPlayer.start(); // 开始播放
        }

    }

    private void createVisualizer() {
        // Captures from this player's own audio session, using the smallest capture size the
        // device supports, e.g. 128 FFT bytes.
        mVisualizer = new Visualizer(mediaPlayer.getAudioSessionId());
        mVisualizer.setCaptureSize(Visualizer.getCaptureSizeRange()[0]);
        // The rate 3000 is in milliHertz, about three captures a second. Waveform capture is off
        // and FFT is on, so only onFftDataCapture receives data.
        mVisualizer.setDataCaptureListener(
                new Visualizer.OnDataCaptureListener() {
                    public void onWaveFormDataCapture(Visualizer visualizer,
                                                      byte[] bytes, int samplingRate) {
                        String str = "waveform:  ";
                        for (byte n : bytes) {
                            str += n + ";";
                        }
                        Log.d("visualizer", str);
                    }

                    public void onFftDataCapture(Visualizer visualizer,
                                                 final byte[] fft, int samplingRate) {
                        // Each capture is handled on a new thread, keeping logging and light
                        // writes off the visualizer callback.
                        new Thread(new Runnable() {
                            @Override
                            public void run() {
                                // Magnitude of each FFT bin; level tracks the loudest one
                                int[] magnitudes = new int[fft.length / 2 + 1];
                                // Visualizer FFT bytes start with the real parts of DC and
                                // Nyquist, then real/imaginary pairs. With 128 bytes, the loop
                                // runs i = 2 to 62 and fills magnitudes[1..31]. The remaining entries
                                // stay 0.
                                magnitudes[0] = (byte) Math.abs(fft[1]);
                                int j = 1, level = magnitudes[0];
                                for (int i = 2; i < fft.length / 2; ) {
                                    magnitudes[j] = (int) Math.hypot(fft[i], fft[i + 1]);
                                    if (magnitudes[j] > level) level = magnitudes[j];
                                    j++;
                                    i += 2;
                                }
                                String str = magnitudes.length + ";";
                                for (int n : magnitudes) {
                                    str += n + ":";
                                }
                                Log.d("fft", str);
                                if (listener != null) {
                                    listener.onChange(fft);
                                }
                                // Scale the peak to 0–100: above 150 it saturates at 100,
                                // otherwise it becomes two thirds, e.g. 120 gives 80 and 150 gives
                                // 100.
                                if (level > 150) {
                                    level = 100;
                                } else {
                                    level = level * 2 / 3;
                                }
                                Log.e("fft", level + ";  old:" + lastLevel);
                                // A rise past 95 steps the colour by 7 around the palette, which
                                // has 48 entries for WIFI and 24 otherwise, e.g. 20 becomes 3 with
                                // 24 colours. The colour does not step again until the level falls
                                // below 95.
                                if (level > 95 && lastLevel < 95) {
                                    if(Constant.getLightType() == LightType.WIFI) {
                                        color = (color+7)%48;
                                    }else {
                                        color = (color+7)%24;
                                    }
                                }

                                // Lights are written only when the level changes. lastLevel keeps the
                                // value before the BLE floor of 10.
                                if (lastLevel != level) {
                                    lastLevel = level;

                                    if (Constant.getLightType() == LightType.WIFI) {
                                        for (GizWifiDevice dev:Constant.getCurrentDevices()) {
                                            LightWifiData.writeColor(dev,level,color);
                                        }
                                    } else {
                                        // Non-WIFI lights get the palette RGB from
                                        // LightMainActivity.color24 and a brightness of at least
                                        // 10, both sent to the current mesh address.
                                        BLELightService.Instance().setRGB(Constant.getCurrentMeshAddress(), LightMainActivity.color24[color]);
                                        if (level<10) level=10;
                                        BLELightService.Instance().setBrightness(Constant.getCurrentMeshAddress(), level);
                                    }

                                }
                            }
                        }).start();
                    }
                }, 3000, false, true);
        mVisualizer.setEnabled(true);
    }

    private int brightness = 100;
    /**
     * Palette index, stepped on loud peaks and read by play() for WIFI lights.
     */
    private int color = 0;
    /**
     * The last scaled level written to the lights, 0–100, compared with each new level to decide
     * whether to write.
     */
    private int lastLevel = 0;

    /**
     * Returns the service's own list, not a copy.
     */
    public List<Song> getSonglist() {
        return songlist;
    }

    /**
     * Reports the flag rather than MediaPlayer.isPlaying, so it reflects the last play or pause
     * request.
     */
    public boolean isPlaying() {
        return isPlaying;
    }
}
