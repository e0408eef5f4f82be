package com.cynonex.Common.emoticon;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.os.Environment;
import android.os.Looper;

import com.cynonex.Common.Ops;
import com.cynonex.Common.Operation.MagicBrowOperation.MagicBrowBuyOperation;
import com.cynonex.Common.Operation.MagicBrowOperation.MagicBrowDetailOperation;
import com.cynonex.Common.Operation.MagicBrowOperation.MagicBrowOperation;
import com.cynonex.EvSDK.CloudStandIn;
import com.cynonex.EvSDK.common.Load.Core.LoadStatus;
import com.cynonex.EvUtils.EvSDKRequest.OperationResult.ResultType;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowStatFs;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.nio.charset.StandardCharsets;
import java.util.concurrent.atomic.AtomicReference;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import standin.cloud.CloudServer;

/** The magic-emoticon store: packages (P300), detail (P302), buying (P304); EmoticonManager downloads and unpacks one. */
@RunWith(RobolectricTestRunner.class)
public class EmoticonStoreTest
{
    /**
     * buy runs one purchase of package pid through Ops.run and returns its result.
     */
    private static MagicBrowBuyOperation.MagicBrowBuyResult buy(String pid) throws Exception
    {
        MagicBrowBuyOperation.MagicBrowBuyParam param = new MagicBrowBuyOperation.MagicBrowBuyParam();
        param.pid = pid;
        return Ops.run(MagicBrowBuyOperation.getInstance(), param);
    }

    @Test
    public void paidPackageIsUnpaidWithoutCoinsAndFreeOneIsBought() throws Exception
    {
        CloudStandIn.start();
        MagicBrowOperation.MagicBrowResult list = Ops.run(MagicBrowOperation.getInstance(), new MagicBrowOperation.MagicBrowParam());
        assertEquals(3, list.entries.size());
        assertEquals("gold", list.entries.get(2).zipFolder);
        // The third entry unpacks to folder gold and is not yet owned.
        assertEquals(0, list.entries.get(2).owned);

        MagicBrowDetailOperation.MagicBrowDetailParam detail = new MagicBrowDetailOperation.MagicBrowDetailParam();
        detail.pid = "3";
        MagicBrowDetailOperation.MagicBrowDetailResult gold = Ops.run(MagicBrowDetailOperation.getInstance(), detail);
        // Package 3 costs 30 and has one preview.
        assertEquals("30", gold.detail.cost);
        assertEquals(1, gold.detail.previews.size());

        // The paid package fails with the cloud's text saying there are not enough coins; package
        // 2 is bought successfully.
        MagicBrowBuyOperation.MagicBrowBuyResult unpaid = buy("3");
        assertEquals(ResultType.Failed, unpaid.resultType);
        assertEquals("金币不足，未支付", unpaid.errorMsg);
        assertEquals(ResultType.Success, buy("2").resultType);
    }

    @Test
    public void managerListsPackagesAndDownloadsAndUnpacksOne() throws Exception
    {
        CloudStandIn.start();
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);   // a phone with free storage
        // registerStats gives the storage root 1000 blocks, all of them free and available, so it
        // reads as having room.
        ShadowStatFs.registerStats(Environment.getExternalStorageDirectory(), 1000, 1000, 1000);
        File root = new File(RuntimeEnvironment.getApplication().getFilesDir(), "emoticons");
        EmoticonManager.init(RuntimeEnvironment.getApplication(), root.getPath());
        EmoticonManager manager = EmoticonManager.getInstance();
        manager.requestData();
        // requestData runs asynchronously, so isIdle is polled until the manager has loaded the
        // package list.
        CloudStandIn.await(manager::isIdle);
        assertEquals(3, manager.getTabDataList().size());
        // The tabs follow the store list: three tabs, the second named 欢乐派对.
        assertEquals("欢乐派对", manager.getTabDataList().get(1).getName());

        MagicBrowDetailOperation.MagicBrowDetailParam detail = new MagicBrowDetailOperation.MagicBrowDetailParam();
        detail.pid = "2";
        // The zip URL comes from the detail of package 2, so the download uses the address the
        // cloud returns.
        MagicBrowDetailOperation.MagicBrowDetailResult party = Ops.run(MagicBrowDetailOperation.getInstance(), detail);
        final AtomicReference<LoadStatus> status = new AtomicReference<LoadStatus>();
        final AtomicReference<Boolean> tabsChangedOnMain = new AtomicReference<Boolean>();     // the panel's listener touches its views
        // The listener records whether it ran on the main looper; the assertion at the end needs
        // this to be true.
        manager.addOnTabDataChangeListener(() -> tabsChangedOnMain.set(Looper.myLooper() == Looper.getMainLooper()));
        // Download listeners are keyed by the same name given to downloadPackage, here party.
        manager.addDownloadListener("party", (s, progress, message) -> status.set(s));
        manager.downloadPackage(party.detail.zipUrl, "party");
        // Waiting for either final status means a failed download ends the wait too; the next
        // assertion shows which status came.
        CloudStandIn.await(() -> status.get() == LoadStatus.LoadStatus_Complete || status.get() == LoadStatus.LoadStatus_Error);

        assertEquals(LoadStatus.LoadStatus_Complete, status.get());
        assertEquals(EmoticonManager.STATE_READY, manager.getPackageState("party"));
        // Once unpacking is done the state is STATE_READY, and getPackagePath resolves a.png to a
        // file that exists.
        assertTrue(new File(manager.getPackagePath("party", "a.png")).isFile());
        assertEquals(Boolean.TRUE, tabsChangedOnMain.get());
        EmoticonManager.release();
    }

    @Test
    public void aFolderInsideAPackageIsUnpackedWithIt() throws Exception
    {
        CloudServer server = CloudStandIn.start();
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        ShadowStatFs.registerStats(Environment.getExternalStorageDirectory(), 1000, 1000, 1000);
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        // The zip is built in memory: a config that names folder deep, plus a nested sounds/a.mp3,
        // to check that subfolders are unpacked.
        try (ZipOutputStream zip = new ZipOutputStream(bytes))
        {
            zip.putNextEntry(new ZipEntry("deep/config.json"));
            zip.write("{\"packagename\":\"深\",\"version\":\"1\",\"zipfolder\":\"deep\",\"emojis\":[]}".getBytes(StandardCharsets.UTF_8));
            zip.putNextEntry(new ZipEntry("deep/sounds/a.mp3"));
            zip.write(new byte[]{1, 2, 3});
            // putNextEntry closes the previous entry itself, so only the last entry is closed
            // here, and closing the stream finishes the archive.
            zip.closeEntry();
        }
        String stored = CloudStandIn.storeFile("zip", bytes.toByteArray());
        EmoticonManager.init(RuntimeEnvironment.getApplication(), new File(RuntimeEnvironment.getApplication().getFilesDir(), "emoticons").getPath());
        EmoticonManager manager = EmoticonManager.getInstance();
        final AtomicReference<LoadStatus> status = new AtomicReference<LoadStatus>();
        // The package is keyed 9 although its config names folder deep; the path check below uses
        // the key.
        manager.addDownloadListener("9", (s, progress, message) -> status.set(s));
        manager.downloadPackage(server.url() + "/files/" + stored + ".zip", "9");
        CloudStandIn.await(() -> status.get() == LoadStatus.LoadStatus_Complete || status.get() == LoadStatus.LoadStatus_Error);

        assertEquals(LoadStatus.LoadStatus_Complete, status.get());
        // sounds resolves to a folder inside the package, and a.mp3 must be a file in it.
        assertTrue(new File(manager.getPackagePath("9", "sounds"), "a.mp3").isFile());
        EmoticonManager.release();
    }
}
