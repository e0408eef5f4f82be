package com.cynonex.Common.Operation.selected;

import android.database.Cursor;

import com.cynonex.EvSDK.EvSDKNetImpl.Net.mstb.net.protocol.SelectedSongTable;
import com.cynonex.EvUtils.ContextHolder;

import java.util.ArrayList;
import java.util.List;

/**
 * The box's queue of ordered songs as the LAN link keeps it (SelectedSongTable, in the box's order): the song
 * numbers, the first one being sung.
 */
public final class SongIdListProvider
{
    private SongIdListProvider()
    {
    }

    public static List<Integer> getSongIdList()
    {
        List<Integer> ids = new ArrayList<Integer>();
        // The LAN link replaces the rows under the table's lock (MSTBDataParser): the list is read whole.
        synchronized (SelectedSongTable.class)
        {
            Cursor c = ContextHolder.getContext().getContentResolver().query(SelectedSongTable.CONTENT_URI,
                    new String[]{"songSerialNum"}, null, null, "id");
            if (c != null)
            {
                while (c.moveToNext())
                {
                    ids.add(c.getInt(0));
                }
                c.close();
            }
        }
        return ids;
    }

    /** The song's place in the queue, or -1. */
    public static int indexOf(int songId)
    {
        return getSongIdList().indexOf(songId);
    }
}
