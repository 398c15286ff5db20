/*
 * Shows the device's songs with play, previous and next controls, all driven by MusicService. The
 * activity starts the service and binds to it. Once the binding arrives, it copies the song titles
 * into the list, sets the play icon and registers a listener that feeds each FFT capture into the
 * visualizer view. Unbinding in onDestroy leaves the started service, and so playback, running.
 */
package com.tormetec.smartHome.LightApp;

import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.graphics.Color;
import android.os.Bundle;
import android.os.IBinder;
import android.support.v7.app.AppCompatActivity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import com.tormetec.smartHome.R;
import com.tormetec.smartHome.Util.ToolbarFactory;
import com.tormetec.smartHome.VisulizerView;

import java.util.ArrayList;
import java.util.List;

public class MusicActivity extends AppCompatActivity {
    /**
     * Titles in the service's song order, so a row position is also the index passed to
     * MusicService.play(int).
     */
    List<String> songNameList = new ArrayList<String>();
    ListView musicList;
    SongListAdapter adapter;
    private ImageView btnPre;
    private ImageView btnNext;
    private ImageView btnPlay;
    private MusicService.MusicBinder musicBinder;
    private MusicService musicService;
    int nowPlayerSong = -1;
    VisulizerView visulizerView;
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_music);
        btnPre = (ImageView) findViewById(R.id.btn_music_pre);
        btnNext = (ImageView) findViewById(R.id.btn_music_next);
        btnPlay = (ImageView) findViewById(R.id.btn_music_play);
        musicList = (ListView) findViewById(R.id.music_list);
        adapter = new SongListAdapter(this);
        musicList.setAdapter(adapter);
        ToolbarFactory.setupWithBack(
                MusicActivity.this,
                getString(R.string.music_title));
        // Calling startService before bindService keeps the service alive after this activity
        // unbinds, so music can continue after the screen is closed.
        startService(new Intent(this, MusicService.class));
        bindService(new Intent(this, MusicService.class), mConnection, BIND_AUTO_CREATE);
        // musicService is set only in onServiceConnected; the buttons do nothing before it. The list
        // has no rows before it either.
        musicList.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                // Tapping the row that is already loaded toggles pause, because play(int) treats
                // an unchanged index as a toggle.
                adapter.setSelectItem(position);
                musicService.play(position);
                setPlayIcon(musicService.isPlaying());
            }
        });
        setupBtnListener();
        LinearLayout linearLayout = (LinearLayout) findViewById(R.id.test);
        visulizerView = new VisulizerView(this);
        linearLayout.addView(visulizerView);
    }

    private ServiceConnection mConnection = new ServiceConnection() {
        public void onServiceConnected(ComponentName className,
                                       IBinder service) {
            // Runs on the main thread once binding completes. The title list is cleared first, so
            // a repeated connection does not duplicate rows.
            musicBinder = (MusicService.MusicBinder) service;
            musicService = musicBinder.getService();
            songNameList.clear();
            for (Song s : musicService.getSonglist()) {
                songNameList.add(s.getTitle());
            }
            adapter.notifyDataSetChanged();
            setPlayIcon(musicService.isPlaying());
            // The service calls this from the worker thread it starts for each FFT capture,
            // passing the raw capture bytes.
            musicService.listener = new MusicService.MusicVisualizerListener() {
                @Override
                public void onChange(byte[] fft) {
                    visulizerView.updateVisulizer(fft);
                }
            };

        }

        public void onServiceDisconnected(ComponentName className) {

        }

    };

    public void setupBtnListener() {
        btnPlay.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (musicService == null) {
                    return;
                }
                // play() pauses when the player is playing and otherwise resumes or starts the
                // next song, so the icon is read back afterwards.
                musicService.play();
                setPlayIcon(musicService.isPlaying());
            }
        });
        btnNext.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (musicService == null) {
                    return;
                }
                musicService.playNext();
            }
        });
        btnPre.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (musicService == null) {
                    return;
                }
                musicService.playPre();
            }
        });
    }

    /**
     * Shows the pause image while playing and the play image otherwise, so the button shows what a
     * tap will do.
     */
    public void setPlayIcon(boolean isPlaying) {
        if (isPlaying) {
            btnPlay.setImageDrawable(getResources().getDrawable(R.drawable.btn_music_pause));
        } else {
            btnPlay.setImageDrawable(getResources().getDrawable(R.drawable.btn_music_play));
        }

    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        unbindService(mConnection);
    }


    /**
     * selectItem marks the highlighted row, or -1 for none.
     */
    public class SongListAdapter extends BaseAdapter {
        private LayoutInflater mInflater;
        private int selectItem = -1;

        public SongListAdapter(Context context) {
            mInflater = LayoutInflater.from(context);
        }

        @Override
        public int getCount() {
            return songNameList.size();
        }

        @Override
        public Object getItem(int position) {
            return songNameList.get(position);
        }

        @Override
        public long getItemId(int position) {
            return position;
        }

        @Override
        public View getView(final int position, View convertView, ViewGroup parent) {
            // 页面
            if (convertView == null) {
                convertView = mInflater.inflate(R.layout.list_music_item, null);
            }

            // Views are recycled, so the background is set on both branches; otherwise a reused
            // row would keep another row's red highlight.
            if (position == selectItem) {
                convertView.setBackgroundColor(Color.RED);
            } else {
                convertView.setBackgroundColor(Color.TRANSPARENT);
            }

            // 歌
            TextView songName = (TextView) convertView
                    .findViewById(R.id.name_music);
            songName.setText(songNameList.get(position));
            return convertView;
        }

        /**
         * Only stores the index; the highlight appears when rows are next drawn.
         */
        public void setSelectItem(int selectItem) {
            this.selectItem = selectItem;
        }
    }

}
