/*
 * Exercises the file upload path against a local CloudServer. A user is registered, and
 * EvFileServerGetter supplies the upload address. EvSDKFileUploadDC then sends a file built from
 * seeded random bytes, and the bytes the server stored under the returned file id are compared
 * with the originals. The first test also attaches that id to the user through EvFileIdUploadDC
 * and reads the resulting avatar URL back. The second test sends the first two chunks directly
 * through UploadUtil, then checks that the full upload completes without sending chunk 1 a second
 * time.
 */
package com.cynonex.EvSDK.operation.pri;

import static com.cynonex.EvSDK.CloudStandIn.run;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;

import com.cynonex.EvSDK.CloudStandIn;
import com.cynonex.EvSDK.EvSDKNetImpl.Utils.MD5Util;
import com.cynonex.EvSDK.common.Load.Core.Upload.UploadUtil;
import com.cynonex.EvSDK.data.User.EvSDKUserDetailInfo;
import com.cynonex.EvSDK.operation.User.EvSDKUserDetailInfoGetter;
import com.cynonex.EvSDK.operation.User.EvSDKUserRegisterByName;
import com.cynonex.EvUtils.EvSDKRequest.OperationResult.ResultType;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.io.FileOutputStream;
import java.util.Arrays;
import java.util.Random;

import standin.cloud.CloudServer;

/** The file server address, the chunked upload and the file id, against the cloud stand-in. */
@RunWith(RobolectricTestRunner.class)
public class FileUploadTest
{
    /**
     * Chunk size in bytes that the data is cut into. The resume test sends chunks cut at this size
     * and expects the later upload to reuse them. For example, 2 * 204800 + 1000 = 410600 bytes
     * makes three chunks: 204800, 204800 and 1000.
     */
    private static final int CHUNK = 204800;
    private CloudServer server;

    @Before
    public void setUp() throws Exception
    {
        // A fresh server for each test, kept in a field so the tests can read server.data.files
        // and server.log() after uploading.
        server = CloudStandIn.start();
    }

    private static File file(String name, byte[] bytes) throws Exception
    {
        // The file goes into the Robolectric application's cache directory, and a file with the
        // same name there is overwritten.
        File file = new File(RuntimeEnvironment.getApplication().getCacheDir(), name);
        try (FileOutputStream out = new FileOutputStream(file))
        {
            out.write(bytes);
        }
        return file;
    }

    private static byte[] randomBytes(int size, long seed)
    {
        byte[] bytes = new byte[size];
        // A fixed seed gives the same bytes on every run. Seeds 1 and 2 give the two tests
        // different content, and so different MD5 values.
        new Random(seed).nextBytes(bytes);
        return bytes;
    }

    private static EvSDKFileUploadDC.EvSDKFileUploadDCResult upload(File file, String serverUrl) throws Exception
    {
        EvSDKFileUploadDC.EvSDKFileUploadDCParam p = new EvSDKFileUploadDC.EvSDKFileUploadDCParam();
        p.filePath = file.getPath();
        // The first test's expected avatar URL ends in ".jpg", so it depends on this type.
        p.fileType = "jpg";
        p.fileServerURL = serverUrl;
        return run(EvSDKFileUploadDC.getInstance(), p);
    }

    private String serverUrl(String userId) throws Exception
    {
        EvFileServerGetter.EvFileServerGetterParam p = new EvFileServerGetter.EvFileServerGetterParam();
        p.userId = userId;
        EvFileServerGetter.EvFileServerGetterResult r = run(EvFileServerGetter.getInstance(), p);
        // If the address lookup fails, the test stops here rather than uploading to a null URL.
        assertEquals(ResultType.Success, r.resultType);
        return r.serverUrl;
    }

    @Test
    public void uploadAFileInChunksAndRegisterItsId() throws Exception
    {
        EvSDKUserRegisterByName.EvSDKUserRegisterByNameParam reg = new EvSDKUserRegisterByName.EvSDKUserRegisterByNameParam();
        reg.userDetailInfo = new EvSDKUserDetailInfo();
        reg.userDetailInfo.userInfo.userName = "uploader";
        reg.userPassword = "md5";
        String userId = ((EvSDKUserRegisterByName.EvSDKUserRegisterByNameResult) run(EvSDKUserRegisterByName.getInstance(), reg)).userId;
        // 410600 bytes, so the upload needs three chunks and the last one is partial.
        byte[] bytes = randomBytes(2 * CHUNK + 1000, 1);

        String url = serverUrl(userId);
        EvSDKFileUploadDC.EvSDKFileUploadDCResult uploaded = upload(file("photo.jpg", bytes), url);
        assertEquals(ResultType.Success, uploaded.resultType);
        // Checks byte for byte that the server's reassembled file matches what was written.
        assertArrayEquals(bytes, server.data.files.get(uploaded.fileId).bytes);

        EvFileIdUploadDC.EvFileIdUploadDCParam p = new EvFileIdUploadDC.EvFileIdUploadDCParam();
        p.userId = userId;
        p.fileId = uploaded.fileId;
        p.serverUrl = url;
        // Attaches the uploaded file id to the user, using the same address the upload went to.
        assertEquals(ResultType.Success, run(EvFileIdUploadDC.getInstance(), p).resultType);
        EvSDKUserDetailInfoGetter.EvSDKUserDetailInfoGetterParam get = new EvSDKUserDetailInfoGetter.EvSDKUserDetailInfoGetterParam();
        get.userIdList.add(userId);
        EvSDKUserDetailInfoGetter.EvSDKUserDetailInfoGetterResult detail = run(EvSDKUserDetailInfoGetter.getInstance(), get);
        // The expected avatar URL is built from the server's base URL, "/files/", the file id and
        // the ".jpg" type given to the upload.
        assertEquals(server.url() + "/files/" + uploaded.fileId + ".jpg", detail.userDetailInfoList.get(0).userInfo.userAvatarURL);
    }

    @Test
    public void anInterruptedUploadResumesWhereTheServerStopped() throws Exception
    {
        byte[] bytes = randomBytes(2 * CHUNK + 500, 2);
        // The MD5 of the whole file is sent with each early chunk, so the server can tie those
        // chunks to the later upload of the same bytes.
        String md5 = MD5Util.getMD5String(bytes);
        // An earlier attempt got two chunks of three through.
        for (int chunk = 0; chunk < 2; chunk++)
        {
            UploadUtil.HttpUloadRequestParam p = new UploadUtil.HttpUloadRequestParam();
            p.serverAddr = server.url() + "/upload";
            p.data = Arrays.copyOfRange(bytes, chunk * CHUNK, (chunk + 1) * CHUNK);
            p.arg = "jpg";
            // Only chunk 0 is marked as the first chunk.
            p.isFirst = chunk == 0;
            p.chunk = chunk;
            // 2 * 204800 + 500 bytes needs a third chunk of 500 bytes, so the file is declared as
            // three chunks even though only two are sent here.
            p.chunks = 3;
            p.fileMD5 = md5;
            assertNotNull(UploadUtil.HttpPostRequest(p));
        }

        // The address is built from server.url() directly, the same one the early chunks went to,
        // rather than looked up through EvFileServerGetter.
        EvSDKFileUploadDC.EvSDKFileUploadDCResult r = upload(file("resumed.jpg", bytes), server.url() + "/upload");

        assertEquals(ResultType.Success, r.resultType);
        assertArrayEquals(bytes, server.data.files.get(r.fileId).bytes);
        // Exactly one log line for chunk 1 of 3 means only the early send reached the server, and
        // the resumed upload did not repeat it.
        assertEquals(1, server.log().stream().filter(l -> l.startsWith("upload chunk 1/3 of " + md5)).count());
    }
}
