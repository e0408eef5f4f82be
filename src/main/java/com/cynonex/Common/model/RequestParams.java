package com.cynonex.Common.model;

/**
 * The query holders that the song, singer and song-type operations take.
 */
public class RequestParams {

    /** A song list query: filters, paging (startPos/requestNum, or offset/pageSize for a search) and packet caching. */
    public static class HotSongRequestParams {
        public String songId = null;
        public String songName = null;
        public String songPy = null;
        public String songsterId = null;
        public String languageTypeId = null;
        public String songTypeId = null;
        public String typeCode = null;
        public String searchKey = null;
        public String keyword = null;
        public String companyCode = null;
        public String customerId = null;
        public String tid = null;
        public String topicId = null;
        public String groupId = null;
        public String matchId = null;
        public int startPos = 0;
        public int requestNum = 20;
        public int offset = 0;
        public int pageSize = 20;
        public boolean cacheEnable = false;
        public long cacheDuration = 0;
        /** What the pick-song screens note beside a query (the session, a ranking's period, a refresh); not sent. */
        public String sessionId = null;
        public String sessionToken = null;
        public String rankPeriod = null;
        public boolean forceUpdate = false;
    }

    /** A singer list query by type, letter or name. */
    public static class SingerQueryParam {
        public String songsterTypeId = null;
        public String songsterId = null;
        public String songsterName = null;
        public String songsterPy = null;
        public String letterIndex = null;
        public String searchKey = null;
        public String extraKey = null;
        public int startPos = 0;
        public int requestNum = 20;
        public boolean cacheEnable = false;
        public long cacheDuration = 0;
        public Object extraData = null;
        /** Noted by the screens beside the query (the venue, a named singer category); not sent. */
        public String companyCode = null;
        public String typeName = null;
    }

    /** Paging of a list that is not filtered. */
    public static class PageInfo {
        public String companyCode = null;
        /** Whose list it is (the session's token); not sent. */
        public String userKey = null;
        public int startPos = 0;
        public int requestNum = 20;
    }

    /** A song in the ordered history: id, name, singer, where it was picked from (type) and when it was last ordered. */
    public static class HistorySong {
        public String id = null;
        public String name = null;
        public String singer = null;
        public int type = 0;
        public long orderTime = 0;

        public HistorySong() {
        }

        public HistorySong(HistorySong other) {
            id = other.id;
            name = other.name;
            singer = other.singer;
            type = other.type;
            orderTime = other.orderTime;
        }
    }

    /** A song the user ordered, as it is reported to the cloud. */
    public static class ReportInfo {
        public String songId = null;
        public String songName = null;
        public String artist = null;
        public String pic = null;
        public String userId = null;
        public String userName = null;
        public String extraData = null;
        public long timestamp = 0;
    }
}
