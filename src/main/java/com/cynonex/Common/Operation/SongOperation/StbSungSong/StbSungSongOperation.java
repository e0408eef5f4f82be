/*
 * Declares the request and result types for fetching a page of song records. It also holds one
 * shared instance, which setInstance can replace. If none has been set, getInstance creates the
 * network-backed StbSungSongOnlineOperation on first use.
 */
package com.cynonex.Common.Operation.SongOperation.StbSungSong;

import com.cynonex.Common.Operation.SongOperation.StbSungSong.online.StbSungSongOnlineOperation;
import com.cynonex.Common.model.SongInfo;
import com.cynonex.EvUtils.EvSDKRequest;

import java.util.ArrayList;

public class StbSungSongOperation extends EvSDKRequest
{
    public static class StbSungSongOperationResult extends OperationResult
    {
        public String messageId = null;
        /**
         * Stays -1 until a network reply sets it.
         */
        public int errorCode = -1;
        public String errorMessage = null;
        public String innerErrorCode = null;

        //列表项开始的位置
        public int startPos = 0;
        //列表项所有的数量
        public int totalNum = 0;
        
        public String timestamp = null;
        
        public boolean downable = false;
        
        //列表项，可空
        public final ArrayList<SongInfo> songs = new ArrayList<SongInfo>();
        
        @Override
        public String toString()
        {
            StringBuilder buf = new StringBuilder();
            buf.append("num: ");
            buf.append(songs.size());
            buf.append(", content: ");
            for (int i = 0;i < songs.size();i++)
            {
                buf.append('<');
                buf.append(songs.get(i).toString());
                buf.append("> ");
            }
            return buf.toString();
        }
    }

    public static class StbSungSongOperationParam extends OperationParam
    {
        public String keyword = null;

        public String timestamp = null;

        //起始位置和取的项数
        public int startPos = 0;
        /**
         * The online subclass sends startPos, num, type and timestamp as request attributes, with
         * the numbers as decimal strings.
         */
        public int num = 0;
        
        //列表类型
        public String type = null;
    }
    
    /**
     * setInstance changes the implementation that all later getInstance callers get. Passing null
     * makes the next call create a new online instance.
     */
    private static StbSungSongOperation instance;
    
    public static StbSungSongOperation getInstance()
    {
        if (instance == null)
        {
            instance = new StbSungSongOnlineOperation();
        }
        
        return instance;
    }

    public static void setInstance(StbSungSongOperation instance_)
    {
        instance = instance_;
    }
}
