/*
 * Holds the shared song-type operation: getInstance creates the online implementation on first
 * use, and setInstance swaps in another subclass such as SongTypeOfflineOperation.
 */
package com.cynonex.Common.Operation.SongTypeOperation;

import com.cynonex.Common.Operation.SongTypeOperation.SongTypeOnLine.SongTypeOnlineOperation;
import com.cynonex.EvUtils.EvSDKRequest;

/**
 * 歌曲类型操作 
 * 
 *
 */
public class SongTypeOperation extends EvSDKRequest
{  
    private static SongTypeOperation instance = null;
    
    public static SongTypeOperation getInstance()
    {
        if (null == instance)
        {
            instance = new SongTypeOnlineOperation();
        }
        return instance;
    }
    
    /**
     * Setting null makes the next getInstance call create a new online instance.
     */
    static public void setInstance(SongTypeOperation operation)
    {
        instance = operation;
    }

}
