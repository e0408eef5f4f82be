package com.cynonex.duochang.phone.MyKme.KmeAlbum;

import static com.cynonex.duochang.phone.MyKme.Screens.find;
import static com.cynonex.duochang.phone.MyKme.Screens.front;
import static com.cynonex.duochang.phone.MyKme.Screens.host;
import static com.cynonex.duochang.phone.MyKme.Screens.logIn;
import static com.cynonex.duochang.phone.MyKme.Screens.newAccount;
import static com.cynonex.duochang.phone.MyKme.Screens.tap;
import static com.cynonex.duochang.phone.MyKme.Screens.tapText;
import static com.cynonex.duochang.phone.MyKme.Screens.toast;
import static com.cynonex.duochang.phone.MyKme.Screens.waitFor;
import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.cynonex.Common.Ops;
import com.cynonex.Common.Operation.MyKmeAlbumOperation.MyKmeAlbumListOperation;
import com.cynonex.CommonUI.view.BasePage;
import com.cynonex.CommonUI.view.BaseTabActivityTest;
import com.cynonex.CommonUI.view.FixedGridView;
import com.cynonex.EvSDK.CloudStandIn;
import com.cynonex.duochang.phone.MyKme.KmeHome.KmeHomePage;
import com.cynonex.duochang.phone.MyKme.KmeHome.KmeHomePageTest;
import com.cynonex.duochang.phone.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;

import java.io.File;
import java.io.FileOutputStream;

/** One's album, from one's member page: listed, a photo added and uploaded, a photo deleted. */
@RunWith(RobolectricTestRunner.class)
public class MyKmeAlbumPageTest
{
    private static int albumSize(String userId) throws Exception
    {
        MyKmeAlbumListOperation.MyKmeAlbumListOperationParam param = new MyKmeAlbumListOperation.MyKmeAlbumListOperationParam();
        param.userId = userId;
        MyKmeAlbumListOperation.MyKmeAlbumListOperationResult r = Ops.run(MyKmeAlbumListOperation.getInstance(), param);
        return r.totalCount;
    }

    /** The grid's cells in order ("+" first). */
    private static View cell(FixedGridView grid, int index)
    {
        ViewGroup row = (ViewGroup) grid.getChildAt(index / 3);
        return ((ViewGroup) ((ViewGroup) row.getChildAt(index % 3)).getChildAt(0)).getChildAt(0);
    }

    @Test
    public void listsAddsWithUploadProgressAndDeletes() throws Exception
    {
        CloudStandIn.start();
        String me = logIn(newAccount("album", "secret1"), "secret1");
        KmeHomePageTest.addPhoto(me);
        BaseTabActivityTest.TabActivity activity = host();
        KmeHomePage home = (KmeHomePage) activity.startPage(KmeHomePage.class, new BasePage.BasePageParams(10));
        TextView nickname = home.getView().findViewById(R.id.text_user_nickname);
        waitFor(() -> nickname.getText().length() > 0);
        tap(home.getView(), R.id.btn_pic);

        MyKmeAlbumPage album = front(activity, MyKmeAlbumPage.class);
        FixedGridView grid = album.getView().findViewById(R.id.photo_view);
        waitFor(() -> grid.getChildCount() == 1 && ((ViewGroup) ((ViewGroup) grid.getChildAt(0)).getChildAt(1)).getChildCount() == 1);

        int uploads = CloudStandIn.received("P552");
        cell(grid, 0).performClick();
        ShadowActivity.IntentForResult picker = shadowOf(activity).getNextStartedActivityForResult();
        File clip = new File(picker.intent.getStringExtra("ClipSaveFile"));
        clip.getParentFile().mkdirs();
        try (FileOutputStream out = new FileOutputStream(clip))
        {
            out.write("a new photo".getBytes("UTF-8"));
        }
        shadowOf(activity).receiveResult(picker.intent, Activity.RESULT_OK, new Intent().putExtra("resultFilePath", clip.getPath()));
        ProcessImageView progress = (ProcessImageView) cell(grid, 1);
        waitFor(() -> CloudStandIn.received("P552") > uploads && cell(grid, 1) != progress);
        assertEquals(2, albumSize(me));

        album.getTopView().getRightButton().performClick();
        cell(grid, 0).performClick();
        tap(album.getView(), R.id.delete);
        tapText(ShadowDialog.getLatestDialog().getWindow().getDecorView(), "确定");
        toast("删除成功");
        assertEquals(1, albumSize(me));
    }
}
