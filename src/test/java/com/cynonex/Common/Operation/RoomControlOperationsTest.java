/*
 * Sends light, microphone and service commands to a bound box and reads each result from its Room
 * fields, and asks the box for its MV effects list. Each test binds afresh through
 * BoxStandIn.bound() and the @After step unbinds the session, so no test sees another's binding.
 * Each param is built from an enum value, and that value chooses the command the operation sends.
 */
package com.cynonex.Common.Operation;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.cynonex.Common.Operation.LightCtrlOperation.LightCtrlOperation;
import com.cynonex.Common.Operation.LightCtrlOperation.LightCtrlOperation.LightCtrlOperationParam;
import com.cynonex.Common.Operation.MicroPhoneSoundOperation.MicroPhoneSoundOperation;
import com.cynonex.Common.Operation.MicroPhoneSoundOperation.MicroPhoneSoundOperation.MicroPhoneSoundOperationParam;
import com.cynonex.Common.Operation.ServiceOperation.ServiceOperation;
import com.cynonex.Common.Operation.ServiceOperation.ServiceOperation.ServiceOperationParam;
import com.cynonex.Common.Ops;
import com.cynonex.Common.utils.EvAppState;
import com.cynonex.EvSDK.BoxStandIn;
import com.cynonex.EvUtils.EvSDKRequest.OperationResult.ResultType;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import standin.box.Room;

/** The room's lights, microphone sound effect, service call and MV effects list, online. */
@RunWith(RobolectricTestRunner.class)
public class RoomControlOperationsTest
{
    @After
    public void leaveTheRoom()
    {
        EvAppState.getInstance().getSession().unbind();
    }

    @Test
    public void lightsTakeAStyleAndAScene() throws Exception
    {
        Room room = BoxStandIn.bound().room;
        Ops.run(LightCtrlOperation.getInstance(), new LightCtrlOperationParam(LightCtrlOperationParam.LightStyle.Rock));
        // Style and scene go to separate fields, so the scene call does not overwrite the style,
        // though both are stored as 6.
        Ops.run(LightCtrlOperation.getInstance(), new LightCtrlOperationParam(LightCtrlOperationParam.SceneMode.Clean));
        assertEquals(6, room.lightStyle);
        assertEquals(6, room.lightScene);
    }

    @Test
    public void theMicrophoneTakesASoundEffect() throws Exception
    {
        Room room = BoxStandIn.bound().room;
        MicroPhoneSoundOperation.MicroPhoneSoundOperationResult result = Ops.run(MicroPhoneSoundOperation.getInstance(),
                new MicroPhoneSoundOperationParam(MicroPhoneSoundOperationParam.SoundMode.Hesheng));
        // This operation reports a result type, so the success is checked as well as the room's
        // field.
        assertEquals(ResultType.Success, result.resultType);
        assertEquals(3, room.micEffect);
    }

    @Test
    public void serviceIsCalledAndCancelled() throws Exception
    {
        Room room = BoxStandIn.bound().room;
        Ops.run(ServiceOperation.getInstance(), new ServiceOperationParam(ServiceOperationParam.OperationType.Call));
        assertTrue(room.serviceCalled);
        // Cancel clears the flag that Call set, so the two commands act as a pair on one field.
        Ops.run(ServiceOperation.getInstance(), new ServiceOperationParam(ServiceOperationParam.OperationType.Cancel));
        assertFalse(room.serviceCalled);
    }

    @Test
    public void theBoxListsItsMvEffects() throws Exception
    {
        // Only a box is bound here and no cloud is started, so the effects come from the bound
        // box.
        BoxStandIn.bound();
        MVEffectOperation.MVEffectOperationResult result = Ops.run(MVEffectOperation.getInstance(),
                new MVEffectOperation.MVEffectOperationParam());
        assertEquals(3, result.effects.size());
        assertEquals(1, result.effects.get(0).effectId);
        assertEquals("怀旧", result.effects.get(0).effectName);
    }
}
