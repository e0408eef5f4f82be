/*
 * Runs one album photo through upload, listing and deletion for a freshly created user, so the
 * album starts empty and the counts are exact. The upload result's picId links the steps. The list
 * must return the same id, and the deletion is asked for by that id alone.
 */
package com.cynonex.Common.Operation.MyKmeAlbumOperation;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.cynonex.Common.Ops;
import com.cynonex.Common.model.DynamicItem;
import com.cynonex.EvSDK.CloudStandIn;
import com.cynonex.EvUtils.EvSDKRequest.OperationResult.ResultType;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.io.FileOutputStream;

/** The album: upload a photo (file server, upload, P552), list (P550), delete (P554). */
@RunWith(RobolectricTestRunner.class)
public class MyKmeAlbumOperationTest
{
    private static MyKmeAlbumListOperation.MyKmeAlbumListOperationResult album(String userId) throws Exception
    {
        MyKmeAlbumListOperation.MyKmeAlbumListOperationParam param = new MyKmeAlbumListOperation.MyKmeAlbumListOperationParam();
        param.userId = userId;
        // Up to 10 photos per page, enough to hold the single upload.
        param.rangeCount = 10;
        return Ops.run(MyKmeAlbumListOperation.getInstance(), param);
    }

    @Test
    public void uploadedPhotoIsListedUntilDeleted() throws Exception
    {
        CloudStandIn.start();
        String me = Ops.newUser("album-1");
        // The file only has to exist at filePath, and its bytes are plain text rather than image
        // data.
        File photo = new File(RuntimeEnvironment.getApplication().getCacheDir(), "photo.jpg");
        try (FileOutputStream out = new FileOutputStream(photo))
        {
            out.write("a photo of the room".getBytes("UTF-8"));
        }
        MyKmeAlbumPhotoUploadOperation.MyKmeAlbumPhotoUploadOperationParam upload =
                new MyKmeAlbumPhotoUploadOperation.MyKmeAlbumPhotoUploadOperationParam();
        upload.userId = me;
        upload.filePath = photo.getPath();
        MyKmeAlbumPhotoUploadOperation.MyKmeAlbumPhotoUploadOperationResult uploaded =
                Ops.run(MyKmeAlbumPhotoUploadOperation.getInstance(), upload);
        assertEquals(ResultType.Success, uploaded.resultType);
        assertTrue(uploaded.items.get(0).isOk);

        MyKmeAlbumListOperation.MyKmeAlbumListOperationResult list = album(me);
        assertEquals(1, list.totalCount);
        assertEquals(uploaded.items.get(0).picId, list.items.get(0).picId);

        MyKmeAlbumDeleteOperation.MyKmeAlbumDeleteOperationParam delete =
                new MyKmeAlbumDeleteOperation.MyKmeAlbumDeleteOperationParam();
        delete.userId = me;
        // Only picId is set on the item, and that is enough for the deletion to succeed.
        DynamicItem item = new DynamicItem();
        item.picId = list.items.get(0).picId;
        // delete.items is used without being assigned, so the param must create the list itself.
        delete.items.add(item);
        MyKmeAlbumDeleteOperation.MyKmeAlbumDeleteOperationResult deleted = Ops.run(MyKmeAlbumDeleteOperation.getInstance(), delete);
        assertTrue(deleted.items.get(0).isOk);
        // The album is listed again rather than reused, so the count reflects the deletion.
        assertEquals(0, album(me).totalCount);
    }
}
