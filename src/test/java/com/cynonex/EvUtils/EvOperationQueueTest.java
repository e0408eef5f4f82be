/*
 * Checks EvOperationQueue, which runs its items one after another with a shared ManualOp child and
 * reports a single result that lists each item's event in orderedEvents. The test moves the queue
 * forward by calling notifyFinish on the child. JUnit builds a new instance for each test, so the
 * child and Recorder fields start empty every time.
 */
package com.cynonex.EvUtils;

import static org.junit.Assert.assertEquals;

import com.cynonex.EvUtils.EvOperationQueue.EvOperationQueueParam;
import com.cynonex.EvUtils.EvOperationQueue.EvOperationQueueResult;
import com.cynonex.EvUtils.EvOperationQueue.QueueItem;
import com.cynonex.EvUtils.EvSDKRequest.OperationResult.ResultType;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class EvOperationQueueTest
{
    private final EvSDKRequestTest.ManualOp child = new EvSDKRequestTest.ManualOp();
    private final EvSDKRequestTest.Recorder done = new EvSDKRequestTest.Recorder();

    /**
     * Each item gets its own key (k0, k1, …), so the child sees a distinct param for every task.
     */
    private EvOperationQueueParam queueOf(int count)
    {
        EvOperationQueueParam param = new EvOperationQueueParam();
        for (int i = 0; i < count; i++)
        {
            QueueItem item = new QueueItem();
            item.setTask(child);
            item.getData().param = new EvSDKRequestTest.ManualOp.ManualParam("k" + i);
            param.tasks.add(item);
        }
        return param;
    }

    @Test
    public void queueRunsInOrderAndStopsOnFailure()
    {
        EvOperationQueue queue = new EvOperationQueue();
        queue.start(queueOf(3), done.observer(queue, null));
        // Only the first item has started; the next one waits for it to finish.
        assertEquals(1, child.started.size());

        child.notifyFinish(child.started.get(0).taskId, child.successResult());
        assertEquals(2, child.started.size());
        child.notifyFinish(child.started.get(1).taskId, child.failedResult());

        // After the failure the third item is never started.
        assertEquals(2, child.started.size());
        EvOperationQueueResult result = (EvOperationQueueResult)done.events.get(0).result;
        assertEquals(ResultType.Failed, result.resultType);
        assertEquals(ResultType.Success, result.orderedEvents.get(0).result.resultType);
        assertEquals(ResultType.Failed, result.orderedEvents.get(1).result.resultType);
        // The item that never ran is reported as Canceled with requestId -1.
        assertEquals(ResultType.Canceled, result.orderedEvents.get(2).result.resultType);
        assertEquals(-1, result.orderedEvents.get(2).requestId);
    }

    @Test
    public void emptyOrInvalidQueueFinishesAtOnce()
    {
        EvOperationQueue queue = new EvOperationQueue();
        queue.start(queueOf(0), done.observer(queue, null));
        // A queue with no items finishes at once with Success.
        assertEquals(ResultType.Success, done.last());

        EvOperationQueueParam invalid = queueOf(2);
        // A null task makes the queue Failed before any child starts, so started stays at 0.
        invalid.tasks.get(1).setTask(null);
        queue.start(invalid, done.observer(queue, null));
        assertEquals(ResultType.Failed, done.last());
        assertEquals(0, child.started.size());
    }
}
