/*
 * Tests the EvSDKRequest engine: how it builds param and result types, how it routes notifyFinish
 * to the observer of one task, and how it stops tasks, caches results and merges equal requests.
 * ManualOp never finishes on its own; the test calls notifyFinish, and its started and stopped
 * lists record each onStart and onStop event. Recorder wraps an OperationListener in an observer
 * through createObserver and keeps every event it receives, so the tests can assert on counts and
 * on the last result type.
 */
package com.cynonex.EvUtils;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import com.cynonex.EvSDK.operation.common.EvSDKOperation;
import com.cynonex.EvSDK.operation.common.EvSDKOperationResult;
import com.cynonex.EvUtils.EvSDKRequest.OperationResult.ResultType;

import java.util.ArrayList;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class EvSDKRequestTest
{
    /** An operation that finishes only when the test says so; it records what the engine calls. */
    static class ManualOp extends EvSDKRequest
    {
        /**
         * The test checks that createParam returns a ManualParam.
         */
        static class ManualParam extends OperationParam
        {
            String key;

            ManualParam()
            {
            }

            ManualParam(String key)
            {
                this.key = key;
            }
        }

        static class ManualResult extends OperationResult
        {
        }

        /**
         * Filled in the order onStart is called, so index n is the nth task that really started.
         * The tests take its param, taskId and callback from here.
         */
        final List<OperationEvent> started = new ArrayList<OperationEvent>();
        final List<OperationEvent> stopped = new ArrayList<OperationEvent>();

        @Override
        protected void onStart(OperationEvent event)
        {
            started.add(event);
        }

        @Override
        protected void onStop(OperationEvent event)
        {
            stopped.add(event);
        }
    }

    /** Collects what an observer receives. */
    static class Recorder implements EvSDKRequest.OperationListener
    {
        final List<EvSDKRequest.OperationEvent> events = new ArrayList<EvSDKRequest.OperationEvent>();

        public void onEvent(EvSDKRequest.OperationEvent event)
        {
            events.add(event);
        }

        EvSDKRequest.OperationObserver observer(EvSDKRequest op, Object owner)
        {
            // The owner passed here is what stop(owner) matches on later.
            return op.createObserver(owner, null, this);
        }

        ResultType last()
        {
            // Throws if no event has arrived yet.
            return events.get(events.size() - 1).result.resultType;
        }
    }

    @Test
    public void createResultAndParamBuildTheOperationsOwnTypes()
    {
        ManualOp op = new ManualOp();
        // Types are resolved in this order: the operation's own nested types, then a parent's
        // nested types for a subclass without its own, then the top-level type named after the
        // operation with "Result" appended.
        assertTrue(op.createResult() instanceof ManualOp.ManualResult);
        assertTrue(op.createParam() instanceof ManualOp.ManualParam);
        // a subclass without its own types gets its parent's nested ones
        assertTrue(new ManualOp() { }.createResult() instanceof ManualOp.ManualResult);
        // no nested type: the top-level <Name>Result beside the operation
        assertTrue(new EvSDKOperation().createResult() instanceof EvSDKOperationResult);
        assertEquals(ResultType.Failed, op.failedResult().resultType);
    }

    @Test
    public void notifyFinishMatchesByParamByIdAndByCallback()
    {
        ManualOp op = new ManualOp();
        Recorder r1 = new Recorder(), r2 = new Recorder(), r3 = new Recorder();
        ManualOp.ManualParam p1 = new ManualOp.ManualParam("a");
        op.start(p1, r1.observer(op, null));
        long id2 = op.start(new ManualOp.ManualParam("b"), r2.observer(op, null));
        op.start(new ManualOp.ManualParam("c"), r3.observer(op, null));
        assertEquals(3, op.started.size());

        // Finishing by the param object. The next two lines finish by the id that start returned
        // and by the callback in the started event.
        op.notifyFinish(p1, op.successResult());
        op.notifyFinish(id2, op.failedResult());
        op.notifyFinish(op.started.get(2).callback, op.successResult());
        // r1 still has one event, so a second finish for the same param is ignored.
        op.notifyFinish(p1, op.failedResult()); // already finished: ignored

        assertEquals(1, r1.events.size());
        assertEquals(ResultType.Success, r1.last());
        assertEquals(ResultType.Failed, r2.last());
        assertEquals(id2, r2.events.get(0).taskId);
        assertEquals(ResultType.Success, r3.last());
        // Each finished task got exactly one onStop.
        assertEquals(3, op.stopped.size());
    }

    @Test
    public void finishInsideOnStartIsDeliveredBeforeStartReturns()
    {
        final List<String> order = new ArrayList<String>();
        EvSDKRequest op = new ManualOp()
        {
            @Override
            protected void onStart(OperationEvent event)
            {
                // Finishes synchronously while start is still running.
                notifyFinish(event.taskId, successResult());
            }
        };
        EvSDKRequest.OperationObserver observer = new EvSDKRequest.OperationObserver();
        observer.onFinishListener = e -> order.add("finished");
        op.start(new ManualOp.ManualParam("a"), observer);
        order.add("returned");
        // The finish listener ran before start returned.
        assertEquals("[finished, returned]", order.toString());
    }

    @Test
    public void stopByIdByOwnerAndAllCancels()
    {
        ManualOp op = new ManualOp();
        Recorder mine = new Recorder(), other = new Recorder();
        long id = op.start(new ManualOp.ManualParam("a"), other.observer(op, "other"));
        op.start(new ManualOp.ManualParam("b"), mine.observer(op, "page"));
        op.start(new ManualOp.ManualParam("c"), mine.observer(op, "page"));

        // stop(owner) cancels both "page" tasks and leaves the "other" task alone.
        op.stop("page");
        assertEquals(2, mine.events.size());
        assertEquals(ResultType.Canceled, mine.last());
        assertTrue(other.events.isEmpty());

        op.stop(id);
        assertEquals(ResultType.Canceled, other.last());
        // stopped[0] and stopped[1] are the two "page" tasks, so index 2 is task "a", stopped by
        // id.
        assertEquals(ResultType.Canceled, op.stopped.get(2).result.resultType);

        op.start(new ManualOp.ManualParam("d"), other.observer(op, null));
        // stopAll cancels task "d", giving "other" its second event.
        op.stopAll();
        assertEquals(2, other.events.size());
        // started[3] is task "d".
        op.notifyFinish(op.started.get(3).param, op.successResult()); // stopped: ignored
        assertEquals(2, other.events.size());
    }

    @Test
    public void cacheAnswersEqualParamsUntilExpiry()
    {
        final long[] age = {0};
        ManualOp op = new ManualOp()
        {
            @Override
            protected void onAddCache(CacheEntry entry)
            {
                // Moves the entry's time back by age[0] milliseconds. With age 0 the first entry
                // stays fresh.
                entry.time -= age[0];
                super.onAddCache(entry);
            }
        };
        op.autoAddToCache = true;
        op.cacheExpireTime = 60;
        Recorder r = new Recorder();

        op.start(new ManualOp.ManualParam("a"), r.observer(op, null));
        EvSDKRequest.OperationResult first = op.successResult();
        op.notifyFinish(op.started.get(0).param, first);

        EvSDKRequest.OperationObserver cached = r.observer(op, null);
        Recorder hit = new Recorder();
        cached.onCacheMatchedListener = hit;
        // A new ManualParam with the same key counts as equal. The cache answers without onStart,
        // and the listener gets the very same result object.
        op.start(new ManualOp.ManualParam("a"), cached);
        assertEquals(1, op.started.size());
        assertSame(first, hit.events.get(0).result);

        op.start(new ManualOp.ManualParam("b"), r.observer(op, null)); // another param: no hit
        assertEquals(2, op.started.size());

        // 61 × 1000 ms back is past the expiry of 60, so the cached result for "b" is not used and
        // "b" starts again.
        age[0] = 61 * 1000L; // the next entry is added already expired
        op.notifyFinish(op.started.get(1).param, op.successResult());
        op.start(new ManualOp.ManualParam("b"), r.observer(op, null));
        assertEquals(3, op.started.size());

        // With the cache cleared, "a" has to start again.
        op.clearCache();
        op.start(new ManualOp.ManualParam("a"), r.observer(op, null));
        assertEquals(4, op.started.size());
    }

    @Test
    public void equalRequestsMergeWhileOneRuns()
    {
        ManualOp op = new ManualOp();
        op.duplicateTaskAction = EvSDKRequest.DuplicateTaskAction.ActionMerge;
        Recorder r1 = new Recorder(), r2 = new Recorder(), stops = new Recorder();
        // Gets one event for every task that ends, including merged ones.
        op.taskOnStopListeners.add(stops);

        op.start(new ManualOp.ManualParam("a"), r1.observer(op, null));
        long id2 = op.start(new ManualOp.ManualParam("a"), r2.observer(op, null));
        op.start(new ManualOp.ManualParam("b"), r2.observer(op, null));
        // The second "a" merges into the running one without calling onStart; "b" starts, making
        // 2.
        assertEquals(2, op.started.size());

        EvSDKRequest.OperationResult result = op.successResult();
        op.notifyFinish(op.started.get(0).param, result);
        assertSame(result, r1.events.get(0).result);
        assertSame(result, r2.events.get(0).result);
        // The merged task shares the result object but its event carries its own id.
        assertEquals(id2, r2.events.get(0).taskId);
        assertEquals(2, stops.events.size());
        // onStop ran only for the task that actually started, while the listener above saw both
        // the started and the merged "a" task end.
        assertEquals(1, op.stopped.size());
    }
}
