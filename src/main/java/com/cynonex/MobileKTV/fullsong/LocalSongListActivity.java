/*
 * Screen that lists songs found on the device and lets the user add each one or move it to the
 * top. onCreate builds the title bar, progress dialog and list, then loads the songs. A scan task
 * rebuilds songItems from MusicScanner's result and notifies the adapter, whose getView renders
 * each LocalSong and binds its two buttons to SongActionListener with a command string. A click
 * starts a SendSongTask only when no earlier send is still running, and the outcome appears as a
 * toast. Both tasks are kept in fields so that a rescan cancels the previous scan and onDestroy
 * cancels both.
 */
package com.cynonex.MobileKTV.fullsong;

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
import com.cynonex.EvUIKit.util.ToastUtil;
import com.cynonex.MobileKTV.activity.BaseActivity;
import com.cynonex.duochang.phone.R;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

public class LocalSongListActivity extends BaseActivity
{
    private static final String TAG = LocalSongListActivity.class.getSimpleName();
    private static final String PIPE_DELIMITER = "||";
    private static final String PIPE_SPLIT_REGEX = "\\|\\|";
    public static final String NO_COMMAND = "0";
    /** 点歌命令 */
    public static final String ADD_SONG_COMMAND = "1";
    /** 置顶命令 */
    public static final String TOP_SONG_COMMAND = "2";
    /** 默认命令 */
    public static final String DEFAULT_COMMAND = ADD_SONG_COMMAND;

    /**
     * Shared by scanning and sending: a scan shows it only when a full scan is requested, while
     * onSendResult dismisses it every time.
     */
    private ProgressDialog progressDialog;

    private ListView songListView;
    private BaseAdapter listAdapter;

    /**
     * The adapter's backing list. It is cleared and refilled in place rather than replaced, so
     * getCount and getView keep reading the same list object.
     */
    private List<SongItem> songItems = new ArrayList<SongItem>();

    /**
     * Held so that a new scan, or onDestroy, can cancel the one already in flight.
     */
    private AsyncTaskCompat scanTask;
    /**
     * Held so that a click can refuse to start a second send while this one has not reached
     * FINISHED.
     */
    private AsyncTaskCompat sendTask;

    private boolean autoRefresh = true;

    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);

        setContentLayout(R.layout.activity_local_song_list);

        initTitleBar();
        initProgressDialog();
        initListView();
        // Because autoRefresh is true, this passes false: the first load reads the song list
        // without a full storage scan and without showing the progress dialog.
        scanLocalSongs(!autoRefresh);
    }

    /**
     * Counters bumped by the full-scan listener and only logged. They belong to the activity and
     * are never reset, so repeated scans keep adding to the totals.
     */
    int mp3Count = 0;
    int filteredCount = 0;

    /**
     * 取音乐文件名中的扩展名
     * 
     * @param filename 音乐文件名
     * @return 该音乐文件名中的扩展名（包含"."）
     */
    private String getFileExtension(String filename)
    {
        // lastIndexOf takes the final dot, so "a.b.mp3" gives ".mp3". A name with no dot gives an
        // empty string.
        int pos = filename.lastIndexOf(".");
        return pos == -1 ? "" : filename.substring(pos);
    }

    private void scanLocalSongs(final boolean showProgress)
    {
        // Any earlier scan is cancelled before the field is overwritten, so at most one tracked
        // scan can repopulate songItems.
        if (scanTask != null)
        {
            scanTask.cancel(true);
        }
        if (showProgress)
        {
            progressDialog.setMessage("正在扫描...");
            progressDialog.show();
        }

        scanTask = new AsyncTaskCompat<Object, Object, List<LocalSong>>()
        {
            private long startTime;

            @Override
            protected void onPreExecute()
            {
                startTime = System.currentTimeMillis();
            }

            @Override
            protected List<LocalSong> doInBackground(Object... params) throws IOException
            {
                return scanInBackground(params);
            }

            // A full scan walks storage through MusicScanner.scan and reports each found or
            // filtered file to the listener. Both branches then return MusicScanner.getLocalSongs,
            // so the displayed list always comes from getLocalSongs; without showProgress the walk
            // is skipped.
            protected List<LocalSong> scanInBackground(Object... params) throws IOException
            {
                // 搜索扩展名为.MP3的文件
                if (showProgress)
                {
                    MusicScanner.scan(LocalSongListActivity.this, new MusicScanner.ScanListener()
                    {
                        @Override
                        public void onMusicScanned(String musicPath, int ret)
                        {
                        }

                        @Override
                        public void onMusicFiltered(String musicPath, int ret)
                        {
                            filteredCount++;
                            Log.e("XXX", "filterMP3 = " + musicPath + ", reason = " + ret);
                        }

                        @Override
                        public void onMusicFound(String musicPath)
                        {
                            mp3Count++;
                            Log.e("XXX", "search mp3 = " + musicPath);
                        }
                    });
                    Log.e("XXX", "mp3TotalNum = " + mp3Count + ", filterTotalNum = " + filteredCount);
                }
                else
                {
                    return MusicScanner.getLocalSongs(LocalSongListActivity.this);
                }
                return MusicScanner.getLocalSongs(LocalSongListActivity.this);
            }

            @Override
            protected void onPostExecute(List<LocalSong> result)
            {
                onScanResult(result);
            }

            protected void onScanResult(List<LocalSong> result)
            {
                // The dialog is dismissed only when this scan showed it. A null result leaves the
                // current list and display untouched.
                if (showProgress)
                {
                    progressDialog.dismiss();
                }

                if (result != null)
                {
                    // Rebuilt with one SongItem per song, each starting with sending false;
                    // notifyDataSetChanged then redraws the rows.
                    songItems.clear();
                    for (LocalSong song : result)
                    {
                        SongItem item = new SongItem();
                        item.song = song;
                        songItems.add(item);
                    }

                    listAdapter.notifyDataSetChanged();
                }
            }
        }.execute();
    }

    private void initTitleBar()
    {
        titleBar.getCenterButton().setText("本地歌曲");

        titleBar.getRightButton().setText("扫描");
        // The scan button asks for a full scan and shows the progress dialog, unlike the initial
        // load.
        titleBar.getRightButton().setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View v)
            {
                scanLocalSongs(true);
            }
        });
    }

    private void initProgressDialog()
    {
        progressDialog = new ProgressDialog(this);
        // Touches outside the dialog do not dismiss it, so it stays up until a scan or send result
        // dismisses it.
        progressDialog.setCanceledOnTouchOutside(false);
    }

    private void initListView()
    {
        this.songListView = (ListView) this.findViewById(R.id.list_view);

        this.listAdapter = new BaseAdapter()
        {

            @Override
            public int getCount()
            {
                return songItems == null ? 0 : songItems.size();
            }

            @Override
            public Object getItem(int position)
            {
                return null;
            }

            @Override
            public long getItemId(int position)
            {
                return 0;
            }

            @Override
            public View getView(int position, View convertView, ViewGroup parent)
            {
                SongViewHolder holder;
                // A recycled row already carries its SongViewHolder in the tag. A new row is
                // inflated without a parent and gets a fresh holder, so findViewById runs once per
                // row view.
                if (convertView != null)
                {
                    holder = (SongViewHolder) convertView.getTag();
                }
                else
                {
                    convertView = LayoutInflater.from(LocalSongListActivity.this).inflate(R.layout.local_song_list_item,
                            null);
                    holder = new SongViewHolder(convertView);
                    convertView.setTag(holder);
                }

                SongItem item = songItems.get(position);
                LocalSong song = item.song;

                StringBuilder songInfoString = new StringBuilder();
                songInfoString.append("歌名:").append(song.songName)
                        .append("\n歌手:").append(song.singerName)
                        .append("\n专辑:").append(song.albumName)
                        .append("\n时长(s):").append(song.duration / 1000)
                        .append("\n歌曲路径:").append(song.songPath)
                        .append("\n歌词路径:").append(song.lyricPath);
                holder.songInfo.setText(songInfoString.toString());
                // The listeners are recreated on every bind because a recycled row must act on the
                // song now at this position, not the song it showed before.
                holder.addButton.setOnClickListener(new SongActionListener(ADD_SONG_COMMAND, song));
                holder.topButton.setOnClickListener(new SongActionListener(TOP_SONG_COMMAND, song));

                // The status is reset explicitly in the else branch so that a recycled row never
                // keeps a previous row's "sending" text.
                if (item.sending)
                {
                    holder.statusText.setText("发送中");
                }
                else
                {
                    holder.statusText.setText("");
                }

                return convertView;
            }

        };

        songListView.setAdapter(this.listAdapter);
    }

    private class SongActionListener implements View.OnClickListener
    {
        private String command = ADD_SONG_COMMAND;
        private LocalSong song;

        public SongActionListener(String newCommand, LocalSong newSong)
        {
            this.command = newCommand;
            this.song = newSong;
        }

        @Override
        public void onClick(View v)
        {
            // Only one send can run at a time, whichever row or button started it. Clicks in the
            // meantime just show a wait toast.
            if (sendTask != null && sendTask.getStatus() != AsyncTaskCompat.Status.FINISHED)
            {
                ToastUtil.show(LocalSongListActivity.this, "请等待操作完成...");
            }
            else
            {
                sendTask = new SendSongTask(command, song);
                sendTask.executeParallely();
            }
        }
    }

    /**
     * Carries one command and one song into the background; the Boolean result chooses between the
     * error toast and the success toast.
     */
    private class SendSongTask extends AsyncTaskCompat<Object, Object, Boolean>
    {
        private long startTime;
        private String command;
        private LocalSong song;

        private boolean finished;
        private boolean canceled;
        private String errorMessage;

        public SendSongTask(String newCommand, LocalSong newSong)
        {
            this.command = newCommand;
            this.song = newSong;
        }

        @Override
        protected Boolean doInBackground(Object... params)
        {
            return sendInBackground(params);
        }

        protected Boolean sendInBackground(Object... params)
        {
            return true;
        }

        @Override
        protected void onPostExecute(Boolean result)
        {
            onSendResult(result);
        }

        protected void onSendResult(Boolean result)
        {
            progressDialog.dismiss();

            if (!result)
            {
                // On failure the toast shows errorMessage, whatever text that field holds at this
                // point.
                ToastUtil.show(LocalSongListActivity.this, errorMessage);
            }
            else
            {
                ToastUtil.show(LocalSongListActivity.this, "点歌成功");
            }
        }

    }

    /**
     * Caches a row's four child views so that getView binds them without repeated lookups.
     */
    private class SongViewHolder
    {
        public TextView songInfo;
        public TextView statusText;
        public Button addButton;
        public Button topButton;

        public SongViewHolder(View convertView)
        {
            songInfo = (TextView) convertView.findViewById(R.id.song_info);
            addButton = (Button) convertView.findViewById(R.id.add_song);
            topButton = (Button) convertView.findViewById(R.id.top_song);
            statusText = (TextView) convertView.findViewById(R.id.status_text);
        }
    }

    /**
     * Pairs a LocalSong with the per-row sending flag that getView reads to choose the status
     * text.
     */
    private class SongItem
    {
        public LocalSong song;
        public boolean sending = false;
    }

    @Override
    protected void onDestroy()
    {
        // Both tasks are asked to stop before the activity is torn down, since their result
        // handlers touch the dialog and the list adapter.
        if (scanTask != null)
        {
            scanTask.cancel(true);
        }

        if (sendTask != null)
        {
            sendTask.cancel(true);
        }

        super.onDestroy();
    }
}
