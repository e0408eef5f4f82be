/*
 * Declares the request and result types for fetching a page of the song list. It also holds one
 * shared instance, which setInstance can replace. If nothing has been set, getInstance creates the
 * network-backed StbSongOnlineOperation on first use.
 */
package com.cynonex.Common.Operation.SongOperation.StbSong;

import com.cynonex.Common.Operation.SongOperation.StbSong.online.StbSongOnlineOperation;
import com.cynonex.Common.model.SongInfo;
import com.cynonex.EvUtils.EvSDKRequest;

import java.util.ArrayList;

/**
 * 点歌列表的操作
 */
public class StbSongOperation extends EvSDKRequest
{
    public static final String MODULE_CODE = "1";

    public static class StbSongOperationResult extends OperationResult
    {
        public String messageId = null;
        /**
         * Stays -1 when a result is built without a network reply, as the local MSTB task builds
         * it, even on success.
         */
        public int errorCode = -1;
        public String errorMessage = null;
        public String innerErrorCode = null;

        //列表项开始的位置
        public int startPos = 0;
        //列表项所有的数量
        public int totalNum = 0;
        
        public String timestamp = null;

        //列表项，可空
        public final static int  SIZE_LIMIT = 3;
        public final ArrayList<SongInfo> songs = new ArrayList<SongInfo>();
        
        public boolean downable = false;
        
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

    public enum SungState
    {
        StbSongType_Unsung,
        StbSongType_Sung,
        StbSongType_None
    }

    public static class StbSongOperationParam extends OperationParam
    {
        public SungState sungState = SungState.StbSongType_None;

        public String keyword = null;

        public String timestamp = null;
        
        //列表类型
        public String type = null;
        
        /**
         * The online subclass copies this unchanged into the outgoing packet's extraData.
         */
        public Object extraData = null;

        //起始位置和取的项数
        public int startPos = 0;
        /**
         * Number of items wanted. A negative value makes the local MSTB task return no songs.
         */
        public int num = 0;
    }

    /**
     * setInstance changes the implementation that all later getInstance callers get, for example
     * StbSongOperation_MSTB. Passing null makes the next getInstance create a new online instance.
     */
    private static StbSongOperation instance;
    
    public static void setInstance(StbSongOperation instnace_)
    {
        instance = instnace_;
    }
    
    public static StbSongOperation getInstance()
    {
        if (instance == null)
        {
            instance = new StbSongOnlineOperation();
        }

        return instance; 
    }
}
