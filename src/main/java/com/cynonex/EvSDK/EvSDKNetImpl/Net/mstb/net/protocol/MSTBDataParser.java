/*
 * Decodes UDP packets from the MSTB master into rows of content-provider tables, and answers
 * discovery and keep-alive packets. The constructor maps each protocol id to an IProcessUDPData
 * handler. Parse looks up the id, runs that handler on the packet body and then tells the listener
 * that MSTBDBTable changed. Each handler wraps the body in a PackageReader that reads fields
 * strictly in sequence, so the shared parse* helpers must be called in the packet's field order
 * and each must consume exactly its own section. The selected-song list lives in a static Vector
 * shared by every instance, and each new report is compared with it to decide whether a
 * SelectedSongTable event is raised.
 */
package com.cynonex.EvSDK.EvSDKNetImpl.Net.mstb.net.protocol;

import android.content.ContentResolver;
import android.content.ContentValues;

import com.cynonex.EvSDK.EvSDKNetImpl.Net.mstb.net.INetEventListener;
import com.cynonex.EvSDK.EvSDKNetImpl.Net.mstb.net.MSTBState;
import com.cynonex.EvSDK.EvSDKNetImpl.Net.mstb.net.db.PackageReader;
import com.cynonex.EvSDK.EvSDKNetImpl.Net.mstb.net.udp.IProcessUDPData;
import com.cynonex.EvSDK.EvSDKNetImpl.Net.mstb.net.udp.UDPDataParser;
import com.cynonex.EvSDK.EvSDKNetImpl.Net.mstb.service.UDPService;

import java.io.UnsupportedEncodingException;
import java.util.Vector;

/**
 * Handlers are anonymous instance fields; the PackageReader cursor is local to each call, so
 * handlers share no parsing position between packets.
 */
public class MSTBDataParser extends UDPDataParser {
    /**
     * Read and written only through the two static synchronized accessors, so every access takes
     * the class lock.
     */
    private static boolean mSelectedChanged = false;             // 点歌列表是否变化
    /**
     * Static, so every parser instance compares against the same list; each valid report swaps in
     * a new Vector rather than editing this one, and 150 is only the initial capacity.
     */
    private static Vector<Integer> mSelectedNum = new Vector<>(150);    // 点歌列表歌曲编号

    public MSTBDataParser(ContentResolver resolver) {
        super(resolver);

        // 设置头解析器
        mParseHeader = new MSTBHeaderParser();

        // 编号对应方法
        mProcessMap.put(MSTBProtocolDef.M2S_HOST_BROADCAST_R, processHostBroadcastData);
        // Instance field initializers run before this constructor body, so every handler field
        // referenced here is already non-null when it is put into the map.
        mProcessMap.put(MSTBProtocolDef.M2S_STATUSSYNC_FB, processStatusSyncData);
        mProcessMap.put(MSTBProtocolDef.M2S_SELECTED_LIST, processSelectedListData);
        mProcessMap.put(MSTBProtocolDef.M2S_ROOM_STATUS, processRoomStatusData);
        mProcessMap.put(MSTBProtocolDef.PLAY_STATUS, processPalyStatusData);
        mProcessMap.put(MSTBProtocolDef.VOLUMN_STATUS, processVolumnData);
        mProcessMap.put(MSTBProtocolDef.M2S_SLAVE_ALIVE_R, processSlaveAliveData);
        mProcessMap.put(MSTBProtocolDef.SELECTED_DISTURB_STATUS, processSelectedDisturbData);
        mProcessMap.put(MSTBProtocolDef.PLAY_STOP_STATUS, processPlayStopData);
        mProcessMap.put(MSTBProtocolDef.MUTE_STATUS, processMuteData);
        mProcessMap.put(MSTBProtocolDef.ORI_OR_ACC_STATUS, processOriOrAccData);
        mProcessMap.put(MSTBProtocolDef.STB_VOLUMN, processSTBVolumnData);
        mProcessMap.put(MSTBProtocolDef.MIC_VOLUMNN, processMICVolumnData);
        mProcessMap.put(MSTBProtocolDef.AMP_VOLUMN, processAMPVolumnData);
        mProcessMap.put(MSTBProtocolDef.TONE_VOLUMN, processToneData);
        mProcessMap.put(MSTBProtocolDef.LIGHT_CTRL, processLightCtrlData);
        // Keyed by a numeric literal rather than an MSTBProtocolDef constant, so searching for
        // constant names will not find this entry.
        mProcessMap.put(12288, processCenterCtrlData);
        mProcessMap.put(MSTBProtocolDef.SERVICE_STATUS, processServiceCallData);
    }

    /**
     * Takes the class lock, the same one setSelectedListStatus uses.
     */
    public static synchronized boolean getSelectedListStatus()
    {
        return mSelectedChanged;
    }

    private IProcessUDPData processHostBroadcastData = new IProcessUDPData() {
        @Override
        public boolean Process(byte[] data, int length, INetEventListener listener) {
            // Discovery reply: a host broadcast triggers registration with the service; returning
            // false still lets Parse send the generic MSTBDBTable event.
            UDPService.getInstance().registerMSTB();
            return false;
        }
    };

    /**
     * Single-field handlers like this one read one value from the start of the body and update
     * only that column; the update has no selection, so it applies to every row of MSTBDBTable.
     */
    private IProcessUDPData processPlayStopData = new IProcessUDPData() {
        @Override
        public boolean Process(byte[] data, int length, INetEventListener listener) {
            ContentValues values = new ContentValues();
            PackageReader pkg = new PackageReader(data, length);
            values.put("playstopStatus", pkg.getByte());
            if (mResolver != null) {
                mResolver.update(MSTBDBTable.CONTENT_URI, values, null, null);
            }
            return false;
        }
    };

    private IProcessUDPData processMuteData = new IProcessUDPData() {
        @Override
        public boolean Process(byte[] data, int length, INetEventListener listener) {
            ContentValues values = new ContentValues();
            PackageReader pkg = new PackageReader(data, length);
            values.put("muteStatus", pkg.getByte());
            if (mResolver != null) {
                mResolver.update(MSTBDBTable.CONTENT_URI, values, null, null);
            }
            return false;
        }
    };

    private IProcessUDPData processOriOrAccData = new IProcessUDPData() {
        @Override
        public boolean Process(byte[] data, int length, INetEventListener listener) {
            ContentValues values = new ContentValues();
            PackageReader pkg = new PackageReader(data, length);
            values.put("oriOrAccStatus", pkg.getByte());
            if (mResolver != null) {
                mResolver.update(MSTBDBTable.CONTENT_URI, values, null, null);
            }
            return false;
        }
    };

    /**
     * The volume and tone handlers read a short, while the play, mute, track and order handlers
     * read a single byte; the width must match what the master sends for that id.
     */
    private IProcessUDPData processSTBVolumnData = new IProcessUDPData() {
        @Override
        public boolean Process(byte[] data, int length, INetEventListener listener) {
            ContentValues values = new ContentValues();
            PackageReader pkg = new PackageReader(data, length);
            values.put("stbVolumn", pkg.getShort());
            if (mResolver != null) {
                mResolver.update(MSTBDBTable.CONTENT_URI, values, null, null);
            }
            return false;
        }
    };

    private IProcessUDPData processMICVolumnData = new IProcessUDPData() {
        @Override
        public boolean Process(byte[] data, int length, INetEventListener listener) {
            ContentValues values = new ContentValues();
            PackageReader pkg = new PackageReader(data, length);
            values.put("microphoneVolumn", pkg.getShort());
            if (mResolver != null) {
                mResolver.update(MSTBDBTable.CONTENT_URI, values, null, null);
            }
            return false;
        }
    };

    private IProcessUDPData processAMPVolumnData = new IProcessUDPData() {
        @Override
        public boolean Process(byte[] data, int length, INetEventListener listener) {
            ContentValues values = new ContentValues();
            PackageReader pkg = new PackageReader(data, length);
            values.put("amplifierVolumn", pkg.getShort());
            if (mResolver != null) {
                mResolver.update(MSTBDBTable.CONTENT_URI, values, null, null);
            }
            return false;
        }
    };

    private IProcessUDPData processToneData = new IProcessUDPData() {
        @Override
        public boolean Process(byte[] data, int length, INetEventListener listener) {
            ContentValues values = new ContentValues();
            PackageReader pkg = new PackageReader(data, length);
            values.put("tone", pkg.getShort());
            if (mResolver != null) {
                mResolver.update(MSTBDBTable.CONTENT_URI, values, null, null);
            }
            return false;
        }
    };

    private IProcessUDPData processSelectedDisturbData = new IProcessUDPData() {
        @Override
        public boolean Process(byte[] data, int length, INetEventListener listener) {
            ContentValues values = new ContentValues();
            PackageReader pkg = new PackageReader(data, length);
            // Here the order is one byte, but in the status-sync packet the same column is read as
            // a short, so the two layouts are not interchangeable.
            values.put("selectedSongOrder", pkg.getByte());
            if (mResolver != null) {
                mResolver.update(MSTBDBTable.CONTENT_URI, values, null, null);
            }
            return false;
        }
    };

    private IProcessUDPData processSlaveAliveData = new IProcessUDPData() {
        @Override
        public boolean Process(byte[] data, int length, INetEventListener listener) {
            // Keep-alive: each probe from the master is answered at once with a fresh slave-alive
            // packet.
            UDPService.getInstance().sendPacket(MSTBRequestPackage.getSlaveAlivePacket());
            return false;
        }
    };

    private IProcessUDPData processRoomStatusData = new IProcessUDPData() {
        @Override
        public boolean Process(byte[] data, int length, INetEventListener listener) {
            PackageReader parser = new PackageReader(data, length);
            parseRoomStatusPack(parser);
            return false;
        }
    };

    private IProcessUDPData processSelectedListData = new IProcessUDPData() {
        @Override
        public boolean Process(byte[] data, int length, INetEventListener listener) {
            PackageReader parser = new PackageReader(data, length);
            boolean bChanged = parseSelectedListPack(parser);
            // The event goes out only when the list really differs; Parse skips its generic event
            // for this protocol id, so the listener sees at most this one notification per packet.
            if (bChanged && (null != listener)) {
                listener.onEvent(4, new Object[] {SelectedSongTable.CONTENT_URI,
                        "SelectedSongTable", 2, MSTBProtocolDef.M2S_SELECTED_LIST});
            }

            // Returning the change flag has no effect on Parse's generic event, because that event
            // is already excluded for M2S_SELECTED_LIST by id.
            return bChanged;
        }
    };

    private IProcessUDPData processVolumnData = new IProcessUDPData() {
        @Override
        public boolean Process(byte[] data, int length, INetEventListener listener) {
            PackageReader parser = new PackageReader(data, length);
            parseVolumnStatusPack(parser);
            return false;
        }
    };

    private IProcessUDPData processPalyStatusData = new IProcessUDPData() {
        @Override
        public boolean Process(byte[] data, int length, INetEventListener listener) {
            PackageReader parser = new PackageReader(data, length); 
        	parsePlayStatusPack(parser);
            return false;
        }  	
    };
    
    /**
     * Full state sync: one body holds the marquee, room, selected-list, play and volume sections
     * back to back, followed by loose fields. Each helper advances the shared reader, so
     * reordering these calls misaligns every later field. The result of parseSelectedListPack is
     * ignored here, so a change arriving through sync raises only the generic MSTBDBTable event.
     */
    private IProcessUDPData processStatusSyncData = new IProcessUDPData() {

		@Override
		public boolean Process(byte[] data, int length, INetEventListener listener) {
            PackageReader parser = new PackageReader(data, length);
            ContentValues valuesMSTB = new ContentValues();
            ContentValues valuesctrl = new ContentValues();

        	//parse marquee data
            parseMarqueePack(parser);

            //parse roomstatus pack
            parseRoomStatusPack(parser);
            
            //parse selectlist Pack
            parseSelectedListPack(parser);

            // parse play pack
        	parsePlayStatusPack(parser);
        	
        	
        	//parse volumn data
        	parseVolumnStatusPack(parser);
        	
        	// parse others
        	valuesMSTB.put("soundEffect", parser.getShort());
        	// The loose fields are split between two tables: CCStatus goes to ControllerTable and
        	// the rest to MSTBDBTable.
        	valuesMSTB.put("BBEStatus", parser.getShort());
        	valuesMSTB.put("selectedSongOrder", parser.getShort());
            valuesctrl.put("CCStatus", parser.getShort());
   	
        	// Bytes left after CCStatus mark the extended layout: master type 0, and the extended
        	// fields are read. A body that ends exactly at CCStatus is the short layout and sets
        	// master type 1.
        	if (parser.getCurrentPos() < length)
        	{
        	    //Set master type
                MSTBState.getInstance().setMstbMasterType(0);

                //parse extended fields
        	    valuesctrl.put("CCBMode", parser.getShort());
        		valuesMSTB.put("showTVSongList", parser.getShort());
        		// Exactly 16 raw bytes are stored as a blob, not decoded as text.
        		valuesMSTB.put("VIPSongBank", parser.getBytes(16));
        		// The light section writes its own ControllerTable update right away, before the
        		// valuesctrl update below.
        		parseLightCtrlPack(parser);
        	}
        	else
        	{
        	    //Set master type
                MSTBState.getInstance().setMstbMasterType(1);
        	}

            // There are two separate updates, MSTBDBTable first and then ControllerTable; nothing
            // makes them atomic, so a reader can briefly see one without the other.
            if (mResolver != null) {
                mResolver.update(MSTBDBTable.CONTENT_URI, valuesMSTB, null, null);
                mResolver.update(ControllerTable.CONTENT_URI, valuesctrl, null, null);
            }
			return false;
		}    	
    };

    private IProcessUDPData processServiceCallData = new IProcessUDPData() {

        @Override
        public boolean Process(byte[] data, int length, INetEventListener listener) {
            PackageReader parser = new PackageReader(data, length);
            ContentValues values = new ContentValues();

            // The body is a single short.
            values.put("serviceCall", parser.getShort());

            if (mResolver != null) {
                mResolver.update(MSTBDBTable.CONTENT_URI, values, null, null);
            }
            return false;
        }
    };

    private IProcessUDPData processSmokeLightData = new IProcessUDPData() {

        @Override
        public boolean Process(byte[] data, int length, INetEventListener listener) {
            PackageReader parser = new PackageReader(data, length);
            // values are read but not used
            parser.getByte();
            parser.getByte();
            return false;
        }
    };

    private IProcessUDPData processLightCtrlData = new IProcessUDPData() {

        @Override
        public boolean Process(byte[] data, int length, INetEventListener listener) {
            PackageReader parser = new PackageReader(data, length);
            // The standalone body has the same five-short layout as the light section at the end
            // of an extended status sync.
            parseLightCtrlPack(parser);
            return false;
        }
    };

    private IProcessUDPData processCenterCtrlData = new IProcessUDPData() {
        @Override
        public boolean Process(byte[] data, int length, INetEventListener listener) {
            
            PackageReader parser = new PackageReader(data, length);
            parseCenterCtrlPack(parser);
            return false;
        }
    };

    // 中控参数更新消息
    final void parseCenterCtrlPack(PackageReader parser)
    {
        ContentValues values = new ContentValues();
        // The value is read as a char and widened to its numeric code; the status-sync packet
        // fills the same CCBMode column from a short instead.
        values.put("CCBMode", Integer.valueOf(parser.getChar()));
        if (mResolver != null) {
            mResolver.update(ControllerTable.CONTENT_URI, values, null, null);
        }
    }
    
    // 灯光控制更新消息
    final void parseLightCtrlPack(PackageReader parser)
    {
        ContentValues values = new ContentValues();
        // Five shorts in fixed order; the extended status sync relies on this helper consuming
        // exactly these five so that parsing ends cleanly.
        values.put("newLightStatus", parser.getShort());
        values.put("newLightTurnon", parser.getShort());
        values.put("newLightBrightness", parser.getShort());
        values.put("airconditionerStatus", parser.getShort());
        values.put("airexhaustStatus", parser.getShort());
        if (mResolver != null) {
            mResolver.update(ControllerTable.CONTENT_URI, values, null, null);
        }

    }

    // 跑马灯消息
    final void parseMarqueePack(PackageReader parser)
    {
    	// skip the four marquee header fields
    	parser.getInt();
    	parser.getInt();
    	parser.getInt();
    	parser.getInt();
    	
    	// A length-prefixed GBK text follows the four header ints; reading all nStrLen bytes
    	// advances the cursor past it, and this keeps the room-status section that follows
    	// aligned.
    	int nStrLen = parser.getInt();
    	byte[] data =  parser.getBytes(nStrLen);
		try {
            if (data != null)
            {
                new String(data, "GBK");
            }
		} catch (UnsupportedEncodingException e) {
			e.printStackTrace();
		}
    }

    final void parseVolumnStatusPack(PackageReader parser)
    {
        ContentValues values = new ContentValues();
        // Same four columns that the single-field volume and tone handlers write, here read
        // together in this order.
        values.put("stbVolumn", parser.getShort());
        values.put("microphoneVolumn", parser.getShort());
        values.put("amplifierVolumn", parser.getShort());
        values.put("tone", parser.getShort());
        if (mResolver != null) {
            mResolver.update(MSTBDBTable.CONTENT_URI, values, null, null);
        }
    }

    final void parsePlayStatusPack(PackageReader parser)
    {	
        ContentValues values = new ContentValues();
        // Four single bytes: original/accompaniment, mute, play/stop, lead.
        values.put("oriOrAccStatus", parser.getByte());
        values.put("muteStatus", parser.getByte());
        values.put("playstopStatus", parser.getByte());
        values.put("leadStatus", parser.getByte());
        if (mResolver != null) {
            mResolver.update(MSTBDBTable.CONTENT_URI, values, null, null);
        }
    }

    // 房间状态数据包
    final void parseRoomStatusPack(PackageReader parser)
    {
        ContentValues values = new ContentValues();
        // The room status is kept in two places, the provider column and the MSTBState singleton,
        // so both stay in step on every report.
        short nValue = parser.getShort();
        values.put("roomStatus", nValue);
        MSTBState.getInstance().setRoomState(nValue);
        
        // Six bytes: a two-digit year that gets a "20" prefix, then month, day, hour, minute and
        // second, each zero-padded to two digits.
        String strCurDate = String.format("20%02d-%02d-%02d %02d:%02d:%02d", parser.getByte(),
                parser.getByte(), parser.getByte(), parser.getByte(), parser.getByte(), parser.getByte());
        values.put("currentTime", strCurDate);

        // 房间名
        byte[] roomNameData = parser.getBytes(100);
        // The room name is a fixed 100-byte GBK field; if getBytes returns null the roomName
        // column is left out of the update and keeps its old value.
        if (roomNameData != null) {
            try {
                String strRoomName = new String(roomNameData, "GBK");
                values.put("roomName", strRoomName);
            } catch (UnsupportedEncodingException e) {
                e.printStackTrace();
            }
        }

        // 强制公告消息数据包
        byte[] data = parser.getBytes(parser.getShort());
        // The announcement is prefixed by a short byte count; a null result leaves
        // fullscreenMsgData unchanged, just as for the room name.
        if (data != null) {
            try {
                String msg = new String(data, "GBK");
                values.put("fullscreenMsgData", msg);
            } catch (UnsupportedEncodingException e) {
                e.printStackTrace();
            }
        }

        if (mResolver != null) {
            mResolver.update(MSTBDBTable.CONTENT_URI, values, null, null);
        }
    }

    // 点歌列表数据包
    final boolean parseSelectedListPack(PackageReader parser)
    {
        int nCount = parser.getInt();
        // This bound keeps nCount * 4 from overflowing: Integer.MAX_VALUE / 4 is 536870911, and a
        // count of 536870912 would give 2147483648, which wraps negative. A rejected count returns
        // false before the stored list or the table is touched.
        if (nCount < 0 || nCount > Integer.MAX_VALUE / 4) {
            return false;
        }
        PackageReader listReader = parser;
        if (nCount > 0) {
            // 歌曲编号必须完整包含在数据包中
            byte[] listData = parser.getBytes(nCount * 4);
            // A truncated list is dropped entirely rather than stored in part, and the previous
            // list and table rows stay as they were.
            if (listData == null || listData.length < nCount * 4) {
                return false;
            }
            // IDs are read from this checked slice; with a count of zero the loop never runs, so
            // the original reader being reused does not matter.
            listReader = new PackageReader(listData, 0);
        }
        boolean bChanged = false;
        // Change detection: a different length is a change at once; otherwise entries are compared
        // in order.
        int count = mSelectedNum.size();
        if (nCount != count) {
            bChanged = true;
        }

        Integer selectedNum;
        Vector<Integer> newlist = new Vector<>(nCount);
        for (int i = 0; i < nCount; ++i) {
            selectedNum = listReader.getInt();
            newlist.add(selectedNum);
            if (bChanged) {
                continue;
            }
            // For example, a stored [5, 9] against a new [5, 7] matches at index 0 and differs at
            // index 1, so bChanged becomes true; once set, the rest of the IDs are still collected
            // but no longer compared.
            if ((i < count) && (mSelectedNum.get(i).intValue() != selectedNum.intValue())) {
                bChanged = true;
            }
        }
        // The provider's rows follow every report, changed or not (a provider made since the last change starts
        // empty); they are replaced under the table's lock, so that a reader never gets half a list.
        mSelectedNum = newlist;
        synchronized (SelectedSongTable.class) {
            mResolver.delete(SelectedSongTable.CONTENT_URI, null, null);
            if (nCount > 0) {
                ContentValues[] array = new ContentValues[nCount];
                for (int i = 0; i < nCount; ++i) {
                    ContentValues value = new ContentValues();
                    value.put("songSerialNum", mSelectedNum.get(i));
                    array[i] = value;
                }
                // Rows are inserted in report order, so the table order is the play-list order the
                // master sent.
                mResolver.bulkInsert(SelectedSongTable.CONTENT_URI, array);
            }
        }
        // True only when the length or some entry differs from the previous report, even though
        // the table was rewritten either way.
        return bChanged;
    }

    public static synchronized void setSelectedListStatus(boolean bStatus)
    {
        mSelectedChanged = bStatus;
    }

    /**
     * Parse the packet. All packets are parsed here
     *
     * @param iSocketId Socket Id, not used here
     * @param iProtocolId Protocol Id
     * @param data Packet data
     * @param length Body length
     * @param objParam objParam[0] is the event listener
     * @return Whether a handler exists for the protocol
     */
    @Override
    protected boolean Parse(int iSocketId, int iProtocolId, byte[] data, int length,
            Object[] objParam) {
        // The connection state is set to 1 for every packet that reaches here, including ids that
        // have no handler.
        MSTBState.getInstance().setMstbState(1);
        boolean bSuccess = false;

        IProcessUDPData method = mProcessMap.get(iProtocolId);
        if (method != null) {
            // objParam must hold at least one element; a null listener only suppresses events, and
            // the handler still runs.
            INetEventListener listener = (INetEventListener) objParam[0];
            boolean bHandled = method.Process(data, length, listener);
            // Every handled packet except the selected list raises a generic MSTBDBTable change
            // event, since every other handler here returns false.
            if ((null != listener)
                    && !bHandled
                    && (iProtocolId != MSTBProtocolDef.M2S_SELECTED_LIST)) {
                listener.onEvent(4,
                        new Object[] {MSTBDBTable.CONTENT_URI, "MSTBDBTable",
                        2, iProtocolId});
            }
            bSuccess = true;
        }

        return bSuccess;
    }

    @Override
    protected boolean PreParse(int nSocketId, int nProtocolId, byte[] data, int length,
            Object[] objParam){
        // Returns false for every packet.
        return false;
    }
    @Override
    public boolean PostParse(int iSocketId, int iProtocolId, int iResult, byte[] data, int length,
            Object[] objParam) {
        // Returns false for every packet.
        return false;
    }
}
