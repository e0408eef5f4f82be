package com.cynonex.duochang.phone.MyKme.KmeHome;

import static com.cynonex.duochang.phone.MyKme.Screens.waitFor;
import static com.cynonex.duochang.phone.MyKme.Screens.befriend;
import static com.cynonex.duochang.phone.MyKme.Screens.front;
import static com.cynonex.duochang.phone.MyKme.Screens.closeHomes;
import static com.cynonex.duochang.phone.MyKme.Screens.myTab;
import static com.cynonex.duochang.phone.MyKme.Screens.requested;
import static com.cynonex.duochang.phone.MyKme.Screens.tapText;
import static com.cynonex.duochang.phone.MyKme.Screens.type;
import static com.cynonex.duochang.phone.MyKme.Screens.logIn;
import static com.cynonex.duochang.phone.MyKme.Screens.newAccount;
import static com.cynonex.duochang.phone.MyKme.Screens.pickedImage;
import static com.cynonex.duochang.phone.MyKme.Screens.save;
import static com.cynonex.duochang.phone.MyKme.Screens.tap;
import static com.cynonex.duochang.phone.MyKme.Screens.toast;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.TextView;

import com.cynonex.Common.Ops;
import com.cynonex.Common.Operation.MyKmeAlbumOperation.MyKmeAlbumPhotoUploadOperation;
import com.cynonex.Common.utils.EvAppState;
import com.cynonex.CommonUI.ImagePicker.singlephoto.ImagePickerActivity;
import com.cynonex.Common.Operation.StbRecordOperation.StbRecordEditOperation;
import com.cynonex.EvSDK.CloudStandIn;
import com.cynonex.duochang.phone.MyKme.Member.UserLoginPage;
import com.cynonex.duochang.phone.MyKme.MyFriend.FriendValidPage;
import com.cynonex.duochang.phone.R;
import com.cynonex.duochang.phone.activity.HomeActivity;
import com.cynonex.duochang.phone.activity.KmeHomeActivity;
import com.cynonex.duochang.phone.activity.UserLoginActivity;
import com.handmark.pulltorefresh.library.PullToRefreshListView;

import org.junit.Before;
import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowActivity;

import java.io.File;
import java.io.FileOutputStream;

/** The member home page: one's own on the "my" tab, and another user's. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class KmeHomePageTest
{
    @Before
    public void setUp() throws Exception
    {
        CloudStandIn.start();
    }

    @After
    public void tearDown()
    {
        closeHomes();
    }

    public static void addPhoto(String userId) throws Exception
    {
        // Writes the same cache file on every call; its contents are a few text bytes, not image
        // data.
        File photo = new File(RuntimeEnvironment.getApplication().getCacheDir(), "home.jpg");
        try (FileOutputStream out = new FileOutputStream(photo))
        {
            out.write("a photo".getBytes("UTF-8"));
        }
        MyKmeAlbumPhotoUploadOperation.MyKmeAlbumPhotoUploadOperationParam upload =
                new MyKmeAlbumPhotoUploadOperation.MyKmeAlbumPhotoUploadOperationParam();
        upload.userId = userId;
        upload.filePath = photo.getPath();
        // Runs the upload operation directly for the given user, with no screen involved.
        Ops.run(MyKmeAlbumPhotoUploadOperation.getInstance(), upload);
    }

    @Test
    public void myTabShowsCountsAlbumAndDynamicsAndTakesANewAvatar() throws Exception
    {
        String me = logIn(newAccount("home", "secret1"), "secret1");
        addPhoto(me);
        // Six public records, all scored "92", published for the logged-in user.
        for (String songId : new String[]{"1013", "1014", "1015", "1016", "1017", "1018"})
        {
            StbRecordEditOperation.StbRecordEditOperationParam publish = new StbRecordEditOperation.StbRecordEditOperationParam();
            publish.songId = songId;
            publish.score = "92";
            Ops.run(StbRecordEditOperation.getInstance(), publish);
        }
        // A seventh record, marked not public, that must be left out of the dynamics count and
        // list.
        StbRecordEditOperation.StbRecordEditOperationParam kept = new StbRecordEditOperation.StbRecordEditOperationParam();
        kept.songId = "1019";
        kept.isPublic = false;
        Ops.run(StbRecordEditOperation.getInstance(), kept);
        HomeActivity activity = myTab();
        View root = front(activity, KmeHomePage.class).getView();
        // The photo count reads "1", from the single addPhoto call.
        waitFor(() -> "1".equals(((TextView) root.findViewById(R.id.pic_num)).getText().toString()));
        waitFor(() -> ((ViewGroup) root.findViewById(R.id.image_slider)).getChildCount() == 1);
        ListView list = ((PullToRefreshListView) root.findViewById(R.id.pull_list_view)).getRefreshableView();
        // 7 is the header plus the six public records; the private record is not listed.
        waitFor(() -> list.getCount() == 7);     // the header, and the public dynamics that the count counts
        // "6", not "7", shows the private record is left out of the count too.
        assertEquals("6", ((TextView) root.findViewById(R.id.dynamic_num)).getText().toString());
        assertEquals("0", ((TextView) root.findViewById(R.id.experience)).getText().toString());
        assertEquals("home", ((TextView) root.findViewById(R.id.text_user_nickname)).getText().toString());
        // The add-friend button is hidden on one's own page.
        assertEquals(View.GONE, root.findViewById(R.id.add_friend).getVisibility());
        tap(root, R.id.btn_dynamic);
        // The dynamics button scrolls the list past the header, so position 1 is the first item
        // shown.
        waitFor(() -> list.getFirstVisiblePosition() == 1);
        assertTrue(((TextView) list.getChildAt(0).findViewById(R.id.dynamic_song)).getText().toString().contains("月亮代表我的心"));
        save(activity, "kme_home.png");

        tap(root, R.id.image_user_portrait);
        ShadowActivity.IntentForResult picker = shadowOf(activity).getNextStartedActivityForResult();
        // Tapping the portrait must start ImagePickerActivity for result.
        assertEquals(ImagePickerActivity.class.getName(), picker.intent.getComponent().getClassName());
        // The picker's answer is faked with pickedImage, without running the picker.
        shadowOf(activity).receiveResult(picker.intent, Activity.RESULT_OK, pickedImage());
        toast("更新头像成功");
        waitFor(() -> EvAppState.getInstance().getProfile().getAvatarUrl().contains("/files/"));
    }

    @Test
    public void aGuestOnTheMyTabIsAskedToLogInAndThenSeesTheirPage() throws Exception
    {
        String name = newAccount("guest", "secret1");
        // Leaves the account on the server but no one logged in on the device.
        EvAppState.getInstance().getProfile().logout();     // as the account page's logout does
        HomeActivity home = myTab();
        // With no one logged in, opening the "my" tab starts the login activity.
        Intent next = shadowOf(home).getNextStartedActivity();
        assertEquals(UserLoginActivity.class.getName(), next.getComponent().getClassName());
        // The login activity is built from the intent the tab started, so its result belongs to
        // that request.
        UserLoginActivity login = Robolectric.buildActivity(UserLoginActivity.class, next).setup().get();
        View form = front(login, UserLoginPage.class).getView();
        type(form, R.id.login_username, name);
        type(form, R.id.login_password, "secret1");
        tap(form, R.id.login);
        // The login activity finishing means the login went through.
        waitFor(login::isFinishing);

        View root = front(home, KmeHomePage.class).getView();
        // The same home screen, not reopened, now shows the logged-in user's nickname.
        waitFor(() -> "guest".equals(((TextView) root.findViewById(R.id.text_user_nickname)).getText().toString()));
        save(home, "kme_home_guest.png");
    }

    /** Another user's page, as a friend list or a link opens it (KmeHomeActivity with the user's id). */
    private static KmeHomePage visit(String userId) throws Exception
    {
        // CUSTOMER_ID_KEY names the user whose page is shown.
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), KmeHomeActivity.class)
                .putExtra(KmeHomeActivity.CUSTOMER_ID_KEY, userId);
        KmeHomeActivity activity = Robolectric.buildActivity(KmeHomeActivity.class, intent).setup().get();
        KmeHomePage page = front(activity, KmeHomePage.class);
        TextView nickname = page.getView().findViewById(R.id.text_user_nickname);
        // Returns only once the nickname is filled in, that is, after the visited user's data has
        // loaded.
        waitFor(() -> nickname.getText().length() > 0);
        return page;
    }

    @Test
    public void anotherUsersPageSendsAFriendRequestWithAMessage() throws Exception
    {
        // The visited account is logged in only to get its id; the visitor's login then makes the
        // visitor the current user.
        String other = logIn(newAccount("visited", "secret1"), "secret1");
        logIn(newAccount("visitor", "secret1"), "secret1");
        KmeHomePage page = visit(other);
        // Not yet friends, so the add-friend button is shown.
        assertEquals(View.VISIBLE, page.getView().findViewById(R.id.add_friend).getVisibility());
        tap(page.getView(), R.id.add_friend);

        // The request page opens in the same activity as the visited page.
        View request = front(page.getActivity(), FriendValidPage.class).getView();
        type(request, R.id.friend_valid_content, "我是你的歌迷");
        tap(request, R.id.friend_valid_sumbit);
        toast("提交成功");
        assertTrue(requested("我是你的歌迷"));
    }

    @Test
    public void anotherUsersMenuDeletesTheFriendAndReportsTheUser() throws Exception
    {
        String friend = newAccount("friendly", "secret1");
        String me = newAccount("me", "secret1");
        // Makes the two accounts friends on the server before either page opens.
        befriend(me, "secret1", friend, "secret1");
        // The friend logs in only to get an id; the later login of me makes me the current user.
        String friendId = logIn(friend, "secret1");
        logIn(me, "secret1");
        KmeHomePage page = visit(friendId);
        // Already friends, so the add-friend button is hidden.
        assertEquals(View.GONE, page.getView().findViewById(R.id.add_friend).getVisibility());

        // The top bar's right button opens a popup menu; its "删除好友" entry deletes the friend.
        page.getTopView().getRightButton().performClick();
        tapText(shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow().getContentView(), "删除好友");
        toast("删除成功");
        // After the delete, the add-friend button is shown again.
        assertEquals(View.VISIBLE, page.getView().findViewById(R.id.add_friend).getVisibility());

        // D020 count taken before the report, so exactly one new message can be checked.
        int reports = CloudStandIn.received("D020");
        page.getTopView().getRightButton().performClick();
        tapText(shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow().getContentView(), "举报此人");
        toast("举报成功!");
        assertEquals(reports + 1, CloudStandIn.received("D020"));
    }
}
