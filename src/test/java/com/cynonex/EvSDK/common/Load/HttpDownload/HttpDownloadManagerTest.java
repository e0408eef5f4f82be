/*
 * Checks that HttpDownloadManager resumes a partial download. A 300000-byte random file is stored
 * on the server, and its first 100000 bytes are written to the local path. downloadSync then
 * fetches the rest. The test expects the complete file on disk, a final LoadStatus_Complete result
 * with the full size, and a server log entry for a range starting at byte 100000.
 */
package com.cynonex.EvSDK.common.Load.HttpDownload;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.os.Environment;

import com.cynonex.EvSDK.CloudStandIn;
import com.cynonex.EvSDK.common.Load.Core.BaseLoadResult;
import com.cynonex.EvSDK.common.Load.Core.Download.BaseDownloadParam;
import com.cynonex.EvSDK.common.Load.Core.LoadStatus;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowStatFs;

import java.io.File;
import java.io.FileOutputStream;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Random;

import standin.cloud.CloudServer;

@RunWith(RobolectricTestRunner.class)
public class HttpDownloadManagerTest
{
    @Test
    public void aPartlyDownloadedFileIsResumed() throws Exception
    {
        CloudServer server = CloudStandIn.start();
        // Robolectric shadows make external storage report as mounted and register StatFs figures
        // for its directory.
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        ShadowStatFs.registerStats(Environment.getExternalStorageDirectory(), 1000, 1000, 1000);
        byte[] bytes = new byte[300000];
        // The fixed seed 3 gives the same content on every run, and the whole array is later
        // compared byte for byte.
        new Random(3).nextBytes(bytes);
        String stored = CloudStandIn.storeFile("bin", bytes);
        File local = new File(RuntimeEnvironment.getApplication().getCacheDir(), "song.bin");
        try (FileOutputStream out = new FileOutputStream(local))
        {
            // Writes only the first 100000 bytes, so the local file is one third of the stored
            // one.
            out.write(Arrays.copyOf(bytes, 100000));
        }

        final List<BaseLoadResult> results = new ArrayList<BaseLoadResult>();
        BaseDownloadParam param = new BaseDownloadParam();
        param.url = server.url() + "/files/" + stored + ".bin?v=1";
        param.localPath = local.getPath();
        // Every status update is collected, and only the last one is checked below.
        param.listener = results::add;
        assertEquals(local.getPath(), HttpDownloadManager.getInstance().downloadSync(param));

        assertArrayEquals(bytes, Files.readAllBytes(local.toPath()));
        BaseLoadResult last = results.get(results.size() - 1);
        assertEquals(LoadStatus.LoadStatus_Complete, last.status);
        assertEquals(bytes.length, last.totalSize);
        // bytes=100000- asks for everything from byte 100000 to the end, which matches the length
        // of the local part written above.
        assertTrue(server.log().contains("download " + stored + ".bin bytes=100000-"));
    }
}
