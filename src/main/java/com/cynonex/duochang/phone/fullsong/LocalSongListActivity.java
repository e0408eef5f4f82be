/*
 * Lists the songs known on the device and offers an add action and a top action for each one. On
 * creation the title bar, progress dialog and list adapter are set up, and then the stored song
 * list is loaded in the background. The title bar's right button runs a full scan under a progress
 * dialog before reloading that list. Each row's buttons start a song action task, only one of
 * which may run at a time, and both kinds of background task are cancelled when the activity is
 * destroyed.
 */
package com.cynonex.duochang.phone.fullsong;

import android.app.ProgressDialog;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.ListView;
import android.widget.TextView;

import com.cynonex.EvSDK.common.os.AsyncTaskCompat;
import com.cynonex.EvUIKit.ui.EvToast;
import com.cynonex.duochang.phone.activity.BaseActivity;
import com.cynonex.duochang.phone.R;

import java.util.ArrayList;
import java.util.List;

public class LocalSongListActivity extends BaseActivity {

    /**
     * Regex form of SPLIT_DELIMITER, with each pipe escaped because a bare pipe means alternation.
     * With it, "a||b".split gives "a" and "b".
     */
    private static final String SPLIT_REGEX = "\\|\\|";

    private static final String SPLIT_DELIMITER = "||";

    private static final boolean DEBUG = false;

    private static final String TAG = LocalSongListActivity.class.getSimpleName();

    /**
     * Action codes handed to SongActionTask. ACTION_ADD and ACTION_ADD_LEGACY carry the same
     * value, "1".
     */
    public static final String ACTION_NONE = "0";

    public static final String ACTION_ADD = "1";

    public static final String ACTION_ADD_LEGACY = "1";

    public static final String ACTION_TOP = "2";

    private ListView listView;

    private BaseAdapter adapter;

    private AsyncTaskCompat scanTask;

    private AsyncTaskCompat actionTask;

    private ProgressDialog progressDialog;

    /**
     * Rows backing the adapter; the list is rebuilt as a whole on the UI thread each time a scan
     * finishes.
     */
    private List<SongItem> songs = new ArrayList<SongItem>();

    private boolean initialized = true;
    /**
     * Counters bumped by the scan callbacks and only logged. They are fields that no scan resets,
     * so the logged totals add up across repeated scans.
     */
    int mp3TotalNum = 0;
    int filterTotalNum = 0;

    /**
     * Any earlier scan task is cancelled first. With showProgress true, LocalSongScanner.scan runs
     * before the list is read, and its callbacks count found and filtered files. In both cases the
     * rows come from LocalSongScanner.getLocalSongs.
     */
    private void scanSongs(final boolean showProgress) {
        if (scanTask != null) {
            scanTask.cancel(true);
        }
        if (showProgress) {
            progressDialog.setMessage("正在扫描...");
            progressDialog.show();
        }
        scanTask = new AsyncTaskCompat<Object, Object, List<LocalSongInfo>>() {
            private long startTime;

            @Override
            protected List<LocalSongInfo> doInBackground(Object... params) {
                if (showProgress) {
                    LocalSongScanner.scan(LocalSongListActivity.this, new LocalSongScanner.ScanCallback() {
                        @Override
                        public void onFiltered(String mp3, int reason) {
                            filterTotalNum++;
                            Log.e("XXX","filterMP3 = " + mp3 + ", reason = " + reason);
                        }

                        @Override
                        public void onFound(String mp3) {
                            mp3TotalNum++;
                            Log.e("XXX","search mp3 = " + mp3);
                        }

                        @Override
                        public void onScanned(String mp3, int reason) {

                        }
                    });
                    Log.e("XXX","mp3TotalNum = " + mp3TotalNum + ", filterTotalNum = " + filterTotalNum);
                }
                List<LocalSongInfo> songList = LocalSongScanner.getLocalSongs(LocalSongListActivity.this);
                return songList;
            }

            @Override
            protected void onPostExecute(List<LocalSongInfo> list) {
                if (showProgress) {
                    progressDialog.dismiss();
                }
                // A null result leaves the current rows in place. Otherwise every song is wrapped
                // in a new SongItem, so any sending flags start out false again.
                if (list != null) {
                    songs.clear();
                    for (LocalSongInfo song : list) {
                        SongItem item = new SongItem();
                        item.song = song;
                        songs.add(item);
                    }
                    adapter.notifyDataSetChanged();
                }

            }

            @Override
            protected void onPreExecute() {
                startTime = System.currentTimeMillis();
            }
        }.executeParallely();
    }

    private void initList() {
        listView = (ListView)findViewById(R.id.list_view);
        adapter = new BaseAdapter() {
            @Override
            public int getCount() {
                if (songs == null) {
                    return 0;
                }
                return songs.size();
            }

            @Override
            public Object getItem(int position) {
                return null;
            }

            @Override
            public long getItemId(int position) {
                return 0;
            }

            @Override
            public View getView(int position, View convertView, ViewGroup parent) {
                // Rows are recycled: a new row is inflated only when there is no convertView, and
                // its holder is stored in the view tag for later binds.
                ListItemHolder holder = null;
                if (convertView != null) {
                    holder = (ListItemHolder)convertView.getTag();
                } else {
                    convertView = LayoutInflater.from(LocalSongListActivity.this).inflate(R.layout.local_song_list_item, null);
                    holder = new ListItemHolder(convertView);
                    convertView.setTag(holder);
                }

                SongItem item = songs.get(position);
                LocalSongInfo song = item.song;
                String name = song.name;
                String artist = song.artist;
                String album = song.album;
                // The duration is divided by 1000 with integer division, so 215900 becomes 215.
                long duration = song.duration / 1000;
                String audioPath = song.audioPath;
                String lyricPath = song.lyricPath;

                holder.songName.setText("歌名:" + name + "\n歌手:" + artist + "\n专辑:" + album + "\n时长(s):" + duration + "\n歌曲路径:" + audioPath  + "\n歌词路径:" + lyricPath);

                // New listeners are created on every bind, so a recycled row acts on the song it
                // now shows rather than the one it showed before.
                holder.addButton.setOnClickListener(new SongActionClickListener(ACTION_ADD, song));
                holder.topButton.setOnClickListener(new SongActionClickListener(ACTION_TOP, song));

                if (item.sending) {
                    holder.statusText.setText("发送中");
                } else {
                    holder.statusText.setText("");
                }

                return convertView;
            }
        };
        listView.setAdapter(adapter);
    }

    /**
     * The dialog cannot be dismissed by a touch outside it, so a full scan keeps it up until
     * onPostExecute dismisses it.
     */
    private void initProgressDialog() {
        progressDialog = new ProgressDialog(this);
        progressDialog.setCanceledOnTouchOutside(false);
    }

    private void initTitleBar() {
        titleBar.getCenterButton().setText("本地歌曲");
        titleBar.getRightButton().setText("扫描");
        titleBar.getRightButton().setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                scanSongs(true);
            }
        });
    }

    /**
     * Per-row state: the song, plus a flag that makes the row show the sending status text.
     */
    private class SongItem {
        public LocalSongInfo song;

        public boolean sending = false;
    }

    /**
     * Holds the row's views, looked up once at inflation, so binding does not search the view tree
     * again.
     */
    private class ListItemHolder {

        public TextView songName;

        public Button addButton;

        public Button topButton;

        public TextView statusText;

        public ListItemHolder(View parent) {
            songName = (TextView)parent.findViewById(R.id.song_info);
            addButton = (Button)parent.findViewById(R.id.add_song);
            topButton = (Button)parent.findViewById(R.id.top_song);
            statusText = (TextView)parent.findViewById(R.id.status_text);
        }
    }

    /**
     * Background task for one action on one song. Its Boolean result chooses between a toast
     * showing message and a success toast.
     */
    private class SongActionTask extends AsyncTaskCompat<Object, Object, Boolean> {

        private String action;

        private LocalSongInfo song;

        private long startTime;

        private boolean cancelled;

        private boolean running;

        private String message;

        public SongActionTask(String action, LocalSongInfo song) {
            this.action = action;
            this.song = song;
        }

        @Override
        protected Boolean doInBackground(Object... params) {
            return true;
        }

        @Override
        protected void onPostExecute(Boolean result) {
            progressDialog.dismiss();
            if (!result) {
                EvToast.show(LocalSongListActivity.this, message);
            } else {
                EvToast.show(LocalSongListActivity.this, "点歌成功");
            }
        }

    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The title bar, dialog and adapter must exist before the first scan, because that scan's
        // onPostExecute uses the adapter. This first scan skips both the full scan and the dialog.
        setContentLayout(R.layout.activity_local_song_list);

        initTitleBar();
        initProgressDialog();
        initList();

        scanSongs(false);
    }

    private class SongActionClickListener implements View.OnClickListener {
        private String action = ACTION_ADD;
        private LocalSongInfo song;

        public SongActionClickListener(String action, LocalSongInfo song) {
            this.action = action;
            this.song = song;
        }

        @Override
        public void onClick(View view) {
            // A new action starts only if none has been started yet or the last one has finished.
            // A pending or running task makes the click show a wait toast instead.
            if (actionTask == null || actionTask.getStatus() == AsyncTaskCompat.Status.FINISHED) {
                actionTask = new SongActionTask(action, song);
                actionTask.executeParallely();
            } else {
                EvToast.show(LocalSongListActivity.this, "请等待操作完成...");
            }
        }
    }

    @Override
    protected void onDestroy() {
        // Both background tasks are cancelled, with interruption allowed, before the activity is
        // torn down.
        if (scanTask != null) {
            scanTask.cancel(true);
        }
        if (actionTask != null) {
            actionTask.cancel(true);
        }
        super.onDestroy();
    }

    /**
     * Returns the part of the path from its last dot onward, dot included: "/music/a.mp3" gives
     * ".mp3", and a path with no dot gives "".
     */
    private String getExtension(String path) {
        int index = path.lastIndexOf(".");
        if (index == -1) {
            return "";
        }
        return path.substring(index);
    }



}
