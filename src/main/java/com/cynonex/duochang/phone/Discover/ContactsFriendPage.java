package com.cynonex.duochang.phone.Discover;

import android.database.Cursor;
import android.provider.ContactsContract;
import android.view.View;

import com.cynonex.EvUtils.Logger;
import com.cynonex.duochang.phone.friend.search.SearchFriendPage;

import java.util.ArrayList;
import java.util.List;

/**
 * The users of the app among the phone's contacts: each contact's number is looked up.
 */
public class ContactsFriendPage extends SearchFriendPage {

    @Override
    protected void onCreate(PageEnterParams params) {
        super.onCreate(params);
        getSearchView().setVisibility(View.GONE);
        List<String> phones = new ArrayList<String>();
        try (Cursor cursor = getContext().getContentResolver().query(ContactsContract.CommonDataKinds.Phone.CONTENT_URI,
                new String[]{ContactsContract.CommonDataKinds.Phone.NUMBER}, null, null, null)) {
            while (null != cursor && cursor.moveToNext()) {
                phones.add(cursor.getString(0).replaceAll("[^0-9]", ""));
            }
        } catch (RuntimeException e) {
            Logger.warn("ContactsFriendPage", "cannot read the contacts: " + e);
        }
        search(phones);
    }

    @Override
    protected String getPageTitle() {
        return "通讯录好友";
    }
}
