package com.cynonex.Common.Operation.SpecialOperation;

import static org.junit.Assert.assertEquals;

import com.cynonex.Common.Ops;
import com.cynonex.EvSDK.CloudStandIn;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class SpecialOperationTest
{
    @Test
    public void listsTopicsAndSubTopics() throws Exception
    {
        CloudStandIn.start();
        SpecialTypeOperation.SpecialTypeOperationParam topics = new SpecialTypeOperation.SpecialTypeOperationParam();
        topics.startPos = 1;
        topics.requestNum = 10;
        SpecialTypeOperation.SpecialTypeOperationResult t = Ops.run(SpecialTypeOperation.getInstance(), topics);
        // total is the cloud's topic count, 2; the first topic comes with both a name and a
        // description.
        assertEquals(2, t.total);
        assertEquals("经典永流传", t.items.get(0).name);
        assertEquals("那些年我们一起唱过的歌", t.items.get(0).description);

        // The sub-topic request is sent with an empty parameter, yet the result names topic 1, so
        // the topic id is read from the reply and not from anything set here.
        SpecialSubTypeOperation.SpecialSubTypeOperationResult s = Ops.run(SpecialSubTypeOperation.getInstance(),
                new SpecialSubTypeOperation.SpecialSubTypeOperationParam());
        assertEquals("1", s.topicId);
        assertEquals("粤语经典", s.items.get(1).groupName);
    }
}
