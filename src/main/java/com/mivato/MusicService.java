package com.mivato;

import android.app.Service;
import android.content.ContentResolver;
import android.content.Intent;
import android.content.IntentFilter;
import android.database.Cursor;
import android.media.MediaPlayer;
import android.media.audiofx.Equalizer;
import android.media.audiofx.Visualizer;
import android.os.IBinder;
import android.provider.MediaStore;
import android.util.Log;

import java.util.ArrayList;
import java.util.Timer;

/**
 * Plays music and turns its FFT into a single level in the range 0..255. The static fields are
 * shared with MusicActionReceiver and MusicSendTask.
 */
public class MusicService extends Service implements
        MediaPlayer.OnCompletionListener, MediaPlayer.OnErrorListener,
        Visualizer.OnDataCaptureListener {
    /**
     * The receiver.
     */
    private MusicActionReceiver receiver;

    /**
     * The player.
     */
    public static MediaPlayer mp = null;

    /**
     * The equalizer.
     */
    Equalizer equalizer;

    /**
     * The visualizer.
     */
    Visualizer visualizer;

    /**
     * The bar count.
     */
    private int barCount = 20;

    /**
     * The send timer.
     */
    Timer sendTimer;

    /**
     * The mode.
     */
    static int mode;

    /**
     * The left param.
     */
    static int leftParam;

    /**
     * The right param.
     */
    static int rightParam;

    /**
     * The music path.
     */
    static String musicPath;

    /**
     * The send task.
     */
    MusicSendTask sendTask = null;

    /**
     * The current level.
     */
    static volatile int currentLevel = -1;

    /**
     * The sending.
     */
    static volatile boolean sending = false;

    /**
     * The playing.
     */
    static boolean playing = false;

    /**
     * The songs.
     */
    private static ArrayList songs = new ArrayList();

    /**
     * Stop.
     */
    final void stopPlayback() {
        // Guarded by playing, so repeated calls do nothing. Setting currentLevel to -1 stops the
        // send task from sending a stale level.
        if (playing) {
            if (sendTimer != null) {
                sendTimer.cancel();
                sendTimer = null;
            }
            if (sendTask != null) {
                sendTask.cancel();
                sendTask = null;
            }
            playing = false;
            currentLevel = -1;
        }
    }

    /*
     * Reports completion and stops sending levels when MediaPlayer has finished.
     */
    @Override
    public void onCompletion(MediaPlayer player) {
        Log.e("LedoBleSDK", "---------------MediaPlayer onCompletion");
        LedoBleSDK.getInstance().ledoCb.musicCallback(6);
        stopPlayback();
    }

    /**
     * OnError.
     *
     * @param player the media player
     * @param what   what
     * @param extra  the extra
     */
    @Override
    public boolean onError(MediaPlayer player, int what, int extra) {
        Log.e("LedoBleSDK", "-----------onError----what:" + what);
        // Returning false makes MediaPlayer call onCompletion next, which stops level sending.
        return false;
    }

    /**
     * On create.
     */
    @Override
    public void onCreate() {
        super.onCreate();
    }

    /**
     * On destroy.
     */
    @Override
    public void onDestroy() {
        super.onDestroy();
        // The receiver is created in onStartCommand, so it is null if the service was never
        // started.
        if (receiver != null) {
            unregisterReceiver(receiver);
        }
        stopPlayback();
        Log.e("LedoBleSDK", "--------------my service destroy");
    }

    /**
     * On bind.
     *
     * @param intent the intent
     * @return the i binder
     */
    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }

    /**
     * On fft data capture.
     *
     * @param visualizer the visualizer
     * @param fft        the fft
     * @param samplingRate the samplingRate
     */
    @Override
    public void onFftDataCapture(Visualizer visualizer, byte[] fft,
                                 int samplingRate) {

        byte[] model = new byte[barCount];
        model[0] = (byte) Math.abs(fft[1]);

        for (int k = 1, j = 2; k < barCount; k++) {
            model[k] = (byte) Math.hypot(fft[j], fft[j + 1]);
            j += 2;
        }
        int level = 0;
        // Adds up the magnitudes of adjacent byte pairs over the first (minimum capture size - 1)
        // entries, overwriting fft in place.
        for (int i = 0; i < Visualizer.getCaptureSizeRange()[0] - 1; i++) {
            fft[i] = (byte) Math.hypot(fft[i], fft[i + 1]);
            level += fft[i];
        }

        // Quiet input is scaled up less. If the divisor is 128, a sum of 640 averages 5 and gives
        // 640 * 5 / 128 = 25. A sum of 1280 averages 10 and gives 100.
        if (level / Visualizer.getCaptureSizeRange()[0] < 6) {
            level = level * 5 / Visualizer.getCaptureSizeRange()[0];
        } else if (level / Visualizer.getCaptureSizeRange()[0] < 10) {
            level = level * 8 / Visualizer.getCaptureSizeRange()[0];
        } else {
            level = level * 10 / Visualizer.getCaptureSizeRange()[0];
        }
        // The level is clamped to 255 so it fits the 0..255 range sent to the device.
        if (level > 255) {
            level = 255;
        }
        // A level is stored only while the send task is not reading. Otherwise this capture is
        // dropped. The check and set hold the same lock as the send task's.
        synchronized (MusicService.class) {
            if (!sending) {
                sending = true;
                currentLevel = -1;
                currentLevel = level;
                sending = false;
            }
        }
    }

    /**
     * On start.
     *
     * @param startId the start id
     * @param intent  the intent
     */
    @Override
    public void onStart(Intent intent, int startId) {
        super.onStart(intent, startId);
    }

    /**
     * On start command.
     *
     * @param intent  the intent
     * @param flags   the flags
     * @param startId the start id
     * @return the int
     */
    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        receiver = new MusicActionReceiver(this);
        IntentFilter filter = new IntentFilter();
        filter.addAction("music_init_and_play");
        filter.addAction("music_play_now");
        filter.addAction("music_pause");
        this.registerReceiver(receiver, filter);
        return super.onStartCommand(intent, flags, startId);
    }

    /**
     * On wave form data capture.
     *
     * @param visualizer the visualizer
     * @param bytes      the bytes
     * @param samplingRate the samplingRate
     */
    @Override
    public void onWaveFormDataCapture(Visualizer visualizer, byte[] bytes,
                                      int samplingRate) {
    }

    /**
     * Gets the song list.
     *
     * @param resolver the resolver
     * @return the song list
     */
    public static String getSongList(ContentResolver resolver) {
        // The list is rebuilt on every call.
        if (!songs.isEmpty()) {
            songs.clear();
        }
        Cursor cursor = resolver
                .query(MediaStore.Audio.Media.EXTERNAL_CONTENT_URI, null, null,
                        null, MediaStore.Audio.AudioColumns.TITLE_KEY);

        if (null != cursor) {
            if (cursor.moveToFirst()) {
                songs = new ArrayList();

                do {
                    SongRecord s = new SongRecord();
                    int id = cursor.getInt(cursor
                            .getColumnIndex(MediaStore.Audio.Media._ID));
                    String title = cursor.getString(cursor
                            .getColumnIndex(MediaStore.Audio.Media.TITLE));
                    long size = cursor.getLong(cursor
                            .getColumnIndex(MediaStore.Audio.Media.SIZE));
                    long duration = cursor.getLong(cursor
                            .getColumnIndex(MediaStore.Audio.Media.DURATION));
                    String filePath = cursor.getString(cursor
                            .getColumnIndex(MediaStore.Audio.Media.DATA));
                    s.title = title;
                    s.path = filePath;
                    s.size = size;
                    s.duration = duration;
                    // A track is skipped only if it is both under 0.8 × 1048576 bytes and under
                    // 60000 ms. continue jumps to moveToNext(), so the loop still advances.
                    if (size < 838860.8 && duration < 60000L) {
                        continue;
                    }
                    songs.add(s);
                } while (cursor.moveToNext());
                cursor.close();
            } else {
                Log.e("LedoBleSDK", "cursor=null");
            }
        }
        if (!songs.isEmpty()) {
            return BtHelper.toJsonArray(songs);
        }
        // Returns null when the query fails or no track is kept.
        return null;
    }
}
