/*
 * Drives BindController.bind with manual bind codes against BoxStandIn and CloudStandIn, then
 * checks the result, the session fields, the events RoomBindManager listeners receive and the
 * traffic the box and cloud saw. The bind helper waits for the request listener to fire and
 * returns what it delivered. EvAppState and RoomBindManager are reached through getInstance, so
 * the After method unbinds the session to keep one test's binding out of the next. The last test
 * calls BindCodeValidator directly, with no network.
 */
package com.cynonex.Common.room.bind;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import com.cynonex.Common.utils.EvAppState;
import com.cynonex.Common.utils.UserSession;
import com.cynonex.EvSDK.BoxStandIn;
import com.cynonex.EvSDK.CloudStandIn;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.atomic.AtomicReference;

import standin.box.BoxServer;

/** Binding the phone to a room by its bind code, as the bind page does, and unbinding. */
@RunWith(RobolectricTestRunner.class)
public class BindControllerTest
{
    @After
    public void leaveTheRoom()
    {
        // Runs after every test, including the one that fails, so the shared session never carries
        // a room into the next test.
        EvAppState.getInstance().getSession().unbind();
    }

    /**
     * The listener may fire on another thread, so its BindResult goes into an AtomicReference and
     * CloudStandIn.await waits until that reference is set before it is returned.
     */
    private static BindController.BindResult bind(String code) throws Exception
    {
        AtomicReference<BindController.BindResult> result = new AtomicReference<BindController.BindResult>();
        BindController.BindRequest request = new BindController.BindRequest();
        request.code = code;
        // The first test checks that the result reports manual back as true.
        request.manual = true;
        request.listener = result::set;
        BindController.getInstance().bind(RuntimeEnvironment.getApplication(), request);
        CloudStandIn.await(() -> result.get() != null);
        return result.get();
    }

    @Test
    public void theBindCodeBindsTheRoomAndUnbindEndsIt() throws Exception
    {
        BoxServer box = BoxStandIn.start();
        UserSession session = EvAppState.getInstance().getSession();
        // Starting unbound means the assertions below see only what this bind wrote into the
        // session.
        session.unbind();
        List<RoomBindContract.RoomBindResult> told = new ArrayList<RoomBindContract.RoomBindResult>();
        RoomBindContract.RoomBindListener listener = (result, desc) -> told.add(result);
        RoomBindManager.getInstance().addListener(listener);

        // The input contains spaces, yet the stored code must equal BoxServer.DEFAULT_BIND_CODE
        // afterwards.
        BindController.BindResult result = bind("3011 0086 1270 0000 0001 88");
        RoomBindManager.getInstance().removeListener(listener);
        assertTrue(result.bound);
        assertTrue(result.codeChanged);
        assertTrue(result.manual);
        assertEquals(BoxServer.DEFAULT_BIND_CODE, session.getRoomBindingCode());
        assertEquals("808", session.getRoomId());
        assertEquals("127.0.0.1", session.getBoxAddress());
        assertEquals("10086", session.getCompanyCode());
        // The listener was removed before these checks, and exactly one RESULT_SUCCESS must have
        // reached it.
        assertEquals(1, told.size());
        assertEquals(RoomBindContract.RoomBindResult.RESULT_SUCCESS, told.get(0));
        assertFalse(RoomBindManager.getInstance().isBinding());
        // The cloud must have received at least one D026. The box log must hold a line starting
        // with "<- E406 " that does not contain token=0.
        assertTrue(CloudStandIn.received("D026") > 0);
        assertTrue(box.log().stream().anyMatch(l -> l.startsWith("<- E406 ") && !l.contains("token=0")));

        session.unbind();
        assertFalse(session.isRoomBound());
    }

    @Test
    public void anotherRoomsCodeIsRefused() throws Exception
    {
        BoxStandIn.bound();
        UserSession session = EvAppState.getInstance().getSession();
        AtomicReference<Object> desc = new AtomicReference<Object>();
        RoomBindContract.RoomBindListener listener = (result, d) -> desc.set(d);
        RoomBindManager.getInstance().addListener(listener);
        // Differs from the first test's code only in its last two digits.
        BindController.BindResult result = bind("3011008612700000000199");
        RoomBindManager.getInstance().removeListener(listener);
        assertFalse(result.bound);
        // The refusal's description passed to the listener must be exactly this text. After the
        // refusal the session still holds DEFAULT_BIND_CODE.
        assertEquals("房间绑定码错误", desc.get());
        assertEquals(BoxServer.DEFAULT_BIND_CODE, session.getRoomBindingCode());
    }

    @Test
    public void codesAreCheckedByTheirFormat()
    {
        // A leading 0 must give type 0, a lone 3 must give type 3, and 9 must give -1.
        assertEquals(0, BindCodeValidator.getFormatType("0ab"));
        assertEquals(3, BindCodeValidator.getFormatType("3"));
        assertEquals(-1, BindCodeValidator.getFormatType("9"));
        // The 12-character type-0 code and the 14-digit code pass. A 14-character code ending in a
        // letter fails, and so does an 11-character type-0 code.
        assertTrue(BindCodeValidator.isValid("0abc12345678"));
        assertTrue(BindCodeValidator.isValid("12345678901234"));
        assertFalse(BindCodeValidator.isValid("1234567890123a"));
        assertFalse(BindCodeValidator.isValid("0abc1234567"));
        assertEquals("abc", BindCodeValidator.getCompanyCode("0abc12345678"));
        // Neither the 14-digit code nor the 3-prefixed code yields an address, while the
        // 2-prefixed code must yield 10.0.0.7.
        assertNull(BindCodeValidator.getBoxAddress("12345678901234"));
        assertEquals("10.0.0.7", BindCodeValidator.getBoxAddress("2AB12C010000000007xy"));
        assertNull(BindCodeValidator.getBoxAddress("3011008699900000000188"));
    }
}
