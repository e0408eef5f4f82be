package com.cynonex.duochang.phone.utils.notice;

import android.content.Context;
import android.content.SharedPreferences;

import java.util.ArrayList;
import java.util.List;

/**
 * The notice store behind the unread badge of the "my" tab: what waits for the user (new friend
 * requests…), kept in the shared preferences "notice". Listeners hear of each change.
 */
public final class PreferenceUtils {

    private static final String PREFS = "notice";
    private static final String KEY_UNREAD = "unread_count";
    private static final String KEY_MESSAGES = "message_count";
    private static final String KEY_FLAG = "notice_flag";

    /** What waits for the user; a count is text, null or "0" when there is none. */
    public static class NoticeInfo {
        /** Friend requests not handled yet. */
        public String unreadCount = null;
        public String messageCount = null;
        public int noticeFlag = 0;
    }

    public interface NoticeListener {
        void onNoticeChanged(NoticeInfo info);
    }

    private static final List<NoticeListener> listeners = new ArrayList<NoticeListener>();

    private PreferenceUtils() {
    }

    private static SharedPreferences prefs(Context context) {
        return context.getApplicationContext().getSharedPreferences(PREFS, Context.MODE_PRIVATE);
    }

    public static NoticeInfo getNoticeInfo(Context context) {
        SharedPreferences prefs = prefs(context);
        NoticeInfo info = new NoticeInfo();
        info.unreadCount = prefs.getString(KEY_UNREAD, null);
        info.messageCount = prefs.getString(KEY_MESSAGES, null);
        info.noticeFlag = prefs.getInt(KEY_FLAG, 0);
        return info;
    }

    /** The count of friend requests not handled yet; null when there are none. */
    public static void setNewFriendNotice(Context context, String count) {
        prefs(context).edit().putString(KEY_UNREAD, count).apply();
        NoticeInfo info = getNoticeInfo(context);
        for (NoticeListener l : new ArrayList<NoticeListener>(listeners)) {
            l.onNoticeChanged(info);
        }
    }

    public static void addNoticeListener(NoticeListener listener) {
        if (!listeners.contains(listener)) {
            listeners.add(listener);
        }
    }

    public static void removeNoticeListener(NoticeListener listener) {
        listeners.remove(listener);
    }
}
