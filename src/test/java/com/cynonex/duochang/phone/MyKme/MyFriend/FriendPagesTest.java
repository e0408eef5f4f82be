package com.cynonex.duochang.phone.MyKme.MyFriend;

import static com.cynonex.duochang.phone.MyKme.Screens.find;
import static com.cynonex.duochang.phone.MyKme.Screens.front;
import static com.cynonex.duochang.phone.MyKme.Screens.waitFor;
import static com.cynonex.duochang.phone.MyKme.Screens.closeHomes;
import static com.cynonex.duochang.phone.MyKme.Screens.myTab;
import static com.cynonex.duochang.phone.MyKme.Screens.save;
import static com.cynonex.duochang.phone.MyKme.Screens.logIn;
import static com.cynonex.duochang.phone.MyKme.Screens.newAccount;
import static com.cynonex.duochang.phone.MyKme.Screens.requested;
import static com.cynonex.duochang.phone.MyKme.Screens.tap;
import static com.cynonex.duochang.phone.MyKme.Screens.tapText;
import static com.cynonex.duochang.phone.MyKme.Screens.toast;
import static com.cynonex.duochang.phone.MyKme.Screens.type;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;
import android.view.KeyEvent;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import com.cynonex.Common.Ops;
import com.cynonex.Common.Operation.UserInfoOperation.FriendOperOperation;
import com.cynonex.CommonUI.view.CustomTextLabel;
import com.cynonex.CommonUI.view.EvSearchView;
import com.cynonex.EvSDK.CloudStandIn;
import com.cynonex.EvUIKit.view.TableCellView;
import com.cynonex.duochang.phone.Discover.AddFriendPage;
import com.cynonex.duochang.phone.MyKme.Detail.FriendPage;
import com.cynonex.duochang.phone.MyKme.KmeHome.KmeHomePage;
import com.cynonex.duochang.phone.R;
import com.cynonex.duochang.phone.activity.HomeActivity;
import com.cynonex.duochang.phone.friend.search.SearchFriendPage;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;

import java.time.Duration;

/** The friend pages, from one's member page: requests accepted, friends listed, friends asked for. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class FriendPagesTest
{
    private String me;
    private String other;
    private HomeActivity activity;

    @Before
    public void setUp() throws Exception
    {
        CloudStandIn.start();
        me = newAccount("me", "secret1");
        // newAccount appends its own nanoTime as well, so other's user name is "friend" plus two
        // numbers while its nickname is "friend" plus the first; the nickname is therefore a
        // prefix of the name, which the friend-row checks below rely on.
        other = newAccount("friend" + System.nanoTime(), "secret1");
    }

    /** Lets the user lookups still gathered for one request go out (their timer dies with the test). */
    @After
    public void tearDown()
    {
        closeHomes();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(300));
    }

    /** One's friend page, opened from one's member page. */
    private FriendPage openFriends() throws Exception
    {
        logIn(me, "secret1");
        activity = myTab();
        KmeHomePage home = front(activity, KmeHomePage.class);
        TextView nickname = home.getView().findViewById(R.id.text_user_nickname);
        // Waits until the member page shows a nickname, so the profile has answered before the
        // friend page is opened.
        waitFor(() -> nickname.getText().length() > 0);
        tap(home.getView(), R.id.btn_medal);
        return front(activity, FriendPage.class);
    }

    @Test
    public void acceptsARequestAndListsTheNewFriend() throws Exception
    {
        // Logging in as me only fetches my id; logging in as other next makes other the sender of
        // the request, and openFriends later logs back in as me to receive it.
        String meId = logIn(me, "secret1");
        logIn(other, "secret1");
        FriendOperOperation.FriendOperParam ask = new FriendOperOperation.FriendOperParam();
        ask.friendId = meId;
        // operType "0" is the value that requested and befriend use for asking, while befriend
        // accepts with "1".
        ask.operType = "0";
        ask.content = "一起唱歌吧";
        Ops.run(FriendOperOperation.getInstance(), ask);

        View page = openFriends().getView();
        tapText(page, "新的好友");
        // The "同意" button shows once the new-friends list holds the pending request, and the
        // request's message must show with it.
        waitFor(() -> find(page, TextView.class, v -> "同意".equals(((TextView) v).getText().toString())) != null);
        assertTrue(find(page, TextView.class, v -> "一起唱歌吧".equals(((TextView) v).getText().toString())) != null);
        tapText(page, "同意");
        // After the accept, the row's button turns to "已added"-state text "已添加", which is waited
        // for before switching tabs.
        waitFor(() -> find(page, TextView.class, v -> "已添加".equals(((TextView) v).getText().toString())) != null);

        tapText(page, "好友");
        // A row for other shows text that other's name starts with; the length check rejects empty
        // views, whose "" is a prefix of any name, and a bare "friend" of six letters, so the text
        // must carry the timestamp.
        waitFor(() -> find(page, TextView.class, v -> other.startsWith(((TextView) v).getText().toString())
                && ((TextView) v).getText().length() > 6) != null);
    }

    @Test
    public void asksARecommendedUserWithAMessage() throws Exception
    {
        View page = openAddFriend();
        // A user not looked up before shows once the batched lookup answers; then every row shows its user.
        waitFor(() -> find(page, TableCellView.class, row -> find(row, TextView.class, v -> "加为好友".equals(((TextView) v).getText().toString())) == null) == null);
        save(activity, "add_friend.png");
        // The row's name label must sit above its "推荐" source line: the label is looked up from
        // the source's grandparent, and its bottom must not pass the top of the source's parent.
        View source = find(page, TextView.class, v -> "推荐".equals(((TextView) v).getText().toString()));
        View name = find((View) source.getParent().getParent(), CustomTextLabel.class, v -> true);
        assertTrue(name.getBottom() <= ((View) source.getParent()).getTop());
        tapText(page, "加为好友");

        View request = front(activity, FriendValidPage.class).getView();
        type(request, R.id.friend_valid_content, "推荐的朋友你好");
        tap(request, R.id.friend_valid_sumbit);
        toast("提交成功");
        assertTrue(requested("推荐的朋友你好"));
    }

    @Test
    public void findsAUserBySearchAndAsksFriendship() throws Exception
    {
        View page = openSearch();
        EditText keyword = find(page, EditText.class, v -> true);
        keyword.setText(other);
        // A key-down Enter is dispatched in place of the keyboard's search action; the wait below
        // then needs a result with its "加为好友" button.
        keyword.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_ENTER));
        waitFor(() -> find(page, TextView.class, v -> "加为好友".equals(((TextView) v).getText().toString())) != null);
        tapText(page, "加为好友");

        View request = front(activity, FriendValidPage.class).getView();
        tap(request, R.id.friend_valid_sumbit);
        toast("提交成功");
        // Nothing was typed on the request page, so the request is looked up by the default text
        // "请求加为好友".
        assertTrue(requested("请求加为好友"));
    }

    /** From the friend list to the add-friend page, once it lists recommended users. */
    private View openAddFriend() throws Exception
    {
        View friends = openFriends().getView();
        // The friend page's entry to adding friends has to exist before it can be tapped; the wait
        // after opening then needs at least one recommended user with its button.
        waitFor(() -> friends.findViewById(R.id.friend_notice_layout) != null);
        tap(friends, R.id.friend_notice_layout);
        View page = front(activity, AddFriendPage.class).getView();
        waitFor(() -> find(page, TextView.class, v -> "加为好友".equals(((TextView) v).getText().toString())) != null);
        return page;
    }

    /** From the friend list through the add-friend page's search box to the search page. */
    private View openSearch() throws Exception
    {
        View addPage = openAddFriend();
        // The search box heads the list, above the recommended users.
        EvSearchView search = find(addPage, EvSearchView.class, v -> true);
        int[] searchAt = new int[2];
        int[] userAt = new int[2];
        search.getLocationOnScreen(searchAt);
        // getLocationOnScreen fills x then y, so index 1 compares heights on screen: the search
        // box must start above the first table cell found.
        find(addPage, TableCellView.class, v -> true).getLocationOnScreen(userAt);
        assertTrue(searchAt[1] < userAt[1]);
        // The search box is sent a touch with no MotionEvent; front then waits up to 10 s for the
        // search page to come to the front.
        search.dispatchTouchEvent(null);

        return front(activity, SearchFriendPage.class).getView();
    }

    @Test
    public void aNewSearchListsOnlyItsOwnUsers() throws Exception
    {
        // singer's nickname is the bare "singer", which the wait below looks for.
        String singer = newAccount("singer", "secret1");
        View page = openSearch();
        EditText keyword = find(page, EditText.class, v -> true);
        // The two searches go out back to back without waiting, so the first one's answer can
        // arrive after the second was sent.
        keyword.setText(other);
        keyword.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_ENTER));
        keyword.setText(singer);
        keyword.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_ENTER));
        waitFor(() -> find(page, TextView.class, v -> "singer".equals(((TextView) v).getText().toString())) != null);
        // After singer shows, the looper keeps running for 500 ms, giving a late answer to the
        // first search time to add rows. The null check then finds none of other's rows, using the
        // same prefix-and-length test as above.
        long settled = System.currentTimeMillis() + 500;
        waitFor(() -> System.currentTimeMillis() > settled);
        assertNull(find(page, TextView.class, v -> other.startsWith(((TextView) v).getText().toString())
                && ((TextView) v).getText().length() > 6));
    }
}
