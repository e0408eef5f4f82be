package com.cynonex.duochang.phone.Discover;

import android.view.View;

import com.cynonex.duochang.phone.friend.search.SearchFriendPage;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

import cn.sharesdk.framework.Platform;
import cn.sharesdk.framework.PlatformActionListener;
import cn.sharesdk.framework.ShareSDK;

/**
 * The users of the app among the signed-in Weibo account's friends: each friend's name is looked
 * up.
 */
public class SinaFriendPage extends SearchFriendPage {

    @Override
    protected void onCreate(PageEnterParams params) {
        super.onCreate(params);
        getSearchView().setVisibility(View.GONE);
        Platform weibo = ShareSDK.getPlatform("SinaWeibo");
        weibo.setPlatformActionListener(new PlatformActionListener() {
            @Override
            @SuppressWarnings("unchecked")
            public void onComplete(Platform platform, int action, HashMap<String, Object> result) {
                List<String> names = new ArrayList<String>();
                Object users = result.get("users");
                if (users instanceof List) {
                    for (Object user : (List<Object>) users) {
                        names.add(String.valueOf(((HashMap<String, Object>) user).get("name")));
                    }
                }
                search(names);
            }

            @Override
            public void onError(Platform platform, int action, Throwable error) {
                search(new ArrayList<String>());
            }

            @Override
            public void onCancel(Platform platform, int action) {
                search(new ArrayList<String>());
            }
        });
        weibo.listFriend(MAX_FRIENDS, 0, null);
    }

    private static final int MAX_FRIENDS = 50;

    @Override
    protected String getPageTitle() {
        return "微博好友";
    }
}
