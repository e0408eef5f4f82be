/*
 * Checks that InnerErrorReporter.report hands each code to InnerErrCodeReportService through a
 * started-service intent, and that the service sends no D040 to CloudStandIn for the first two
 * codes but one for the third. It also checks that the report_content table is empty afterwards.
 */
package com.cynonex.Common.innererror;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.database.DatabaseUtils;

import com.cynonex.EvSDK.CloudStandIn;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** Inner error codes are queued by the service and uploaded together once three are stored. */
@RunWith(RobolectricTestRunner.class)
public class InnerErrCodeReportServiceTest
{
    @Test
    public void storedCodesAreUploadedInOneReportAndDropped() throws Exception
    {
        CloudStandIn.start();
        final InnerErrCodeReportService service = Robolectric.setupService(InnerErrCodeReportService.class);
        // The count is compared relative to this starting value, so D040 messages received earlier
        // in the same process do not matter.
        int before = CloudStandIn.received("D040");
        for (String code : new String[]{"0008A0", "0008A1", "0008A2"})
        {
            InnerErrorReporter.report(code);
            final Intent intent = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService();
            Thread worker = new Thread(() -> service.onHandleIntent(intent));   // the service's own worker thread
            worker.start();
            // The join waits at most ten seconds, so a hung worker fails the count check below
            // instead of blocking the test.
            worker.join(10000);
            // For 0008A0 and 0008A1 the expected count stays at before; only 0008A2, the third
            // code, raises it to before + 1.
            assertEquals(code.equals("0008A2") ? before + 1 : before, CloudStandIn.received("D040"));
        }
        long left = DatabaseUtils.queryNumEntries(new ReportDbHelper(RuntimeEnvironment.getApplication())
                .getReadableDatabase(), "report_content");
        assertEquals(0, left);
    }
}
