package com.cynonex.duochang.phone.MyKme.KmeHome;

import static com.cynonex.duochang.phone.MyKme.Screens.host;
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
import android.widget.TextView;

import com.cynonex.Common.Ops;
import com.cynonex.Common.Operation.MyKmeAlbumOperation.MyKmeAlbumPhotoUploadOperation;
import com.cynonex.Common.utils.EvAppState;
import com.cynonex.CommonUI.ImagePicker.singlephoto.ImagePickerActivity;
import com.cynonex.CommonUI.view.BasePage;
import com.cynonex.CommonUI.view.BaseTabActivityTest;
import com.cynonex.EvSDK.CloudStandIn;
import com.cynonex.duochang.phone.R;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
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

    static void addPhoto(String userId) throws Exception
    {
        File photo = new File(RuntimeEnvironment.getApplication().getCacheDir(), "home.jpg");
        try (FileOutputStream out = new FileOutputStream(photo))
        {
            out.write("a photo".getBytes("UTF-8"));
        }
        MyKmeAlbumPhotoUploadOperation.MyKmeAlbumPhotoUploadOperationParam upload =
                new MyKmeAlbumPhotoUploadOperation.MyKmeAlbumPhotoUploadOperationParam();
        upload.userId = userId;
        upload.filePath = photo.getPath();
        Ops.run(MyKmeAlbumPhotoUploadOperation.getInstance(), upload);
    }

    @Test
    public void myTabShowsCountsAlbumAndDynamicsAndTakesANewAvatar() throws Exception
    {
        String me = logIn(newAccount("home", "secret1"), "secret1");
        addPhoto(me);
        BaseTabActivityTest.TabActivity activity = host();
        KmeHomePage page = (KmeHomePage) activity.startPage(KmeHomePage.class, new BasePage.BasePageParams(10));
        View root = page.getView();
        CloudStandIn.await(() -> "1".equals(((TextView) root.findViewById(R.id.pic_num)).getText().toString()));
        CloudStandIn.await(() -> ((ViewGroup) root.findViewById(R.id.image_slider)).getChildCount() == 1);
        CloudStandIn.await(() -> root.findViewById(R.id.kme_home_empty_view).getVisibility() == View.VISIBLE);
        assertEquals("home", ((TextView) root.findViewById(R.id.text_user_nickname)).getText().toString());
        assertEquals(View.GONE, root.findViewById(R.id.add_friend).getVisibility());
        save(activity, "kme_home.png");

        tap(root, R.id.image_user_portrait);
        ShadowActivity.IntentForResult picker = shadowOf(activity).getNextStartedActivityForResult();
        assertEquals(ImagePickerActivity.class.getName(), picker.intent.getComponent().getClassName());
        shadowOf(activity).receiveResult(picker.intent, Activity.RESULT_OK, pickedImage());
        toast("更新头像成功");
        CloudStandIn.await(() -> EvAppState.getInstance().getProfile().getAvatarUrl().contains("/files/"));
    }
}
