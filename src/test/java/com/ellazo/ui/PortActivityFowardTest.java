/*
 * Robolectric tests for the call forwarding screen, with account 1001 registered before each test.
 * They check what each radio choice stores on the default account and what it sets in the engine.
 * type() focuses a field, sets its text and then clears focus, because the tests rely on the
 * screen acting on an edit when focus leaves. Incoming calls come from PortSipEngine.receiveCall,
 * and IncallJobsTest.idle advances time so the no-answer delay can be seen running out.
 */
package com.ellazo.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.app.Application;
import android.widget.EditText;
import android.widget.RadioButton;

import com.ellazo.host.EngineState;
import com.ellazo.host.Session;
import com.ellazo.manager.AccountManager;
import com.ellazo.manager.CallManager;
import com.ellazo.manager.CallSession;
import com.ellazo.manager.PortSipService;
import com.openvox.voxcon.R;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

import app.contact2.PortSipEngine;
import app.contact2.SipAccount;

@RunWith(RobolectricTestRunner.class)
public class PortActivityFowardTest {
    Application app;

    @Before
    public void setUp() {
        app = RuntimeEnvironment.getApplication();
        Session.register(app, "1001");
    }

    @After
    public void logOut() {
        Session.reset(app);
    }

    /**
     * Focus is requested before the text change and cleared after it, and the tests rely on that
     * focus loss to store the value.
     */
    static void type(PortActivityFoward screen, int field, String text) {
        EditText editor = screen.findViewById(field);
        editor.requestFocus();
        editor.setText(text);
        editor.clearFocus();
    }

    @Test
    public void alwaysForwardsEveryCallToTheTarget() throws Exception {
        PortActivityFoward screen = Robolectric.buildActivity(PortActivityFoward.class).setup().get();
        type(screen, R.id.fragment_setting_account_forward_editor, "1009");
        ((RadioButton) screen.findViewById(R.id.fragment_account_foward_all)).performClick();

        SipAccount account = AccountManager.getDefaultAccount(app);
        // Forward-all is stored as mode 3, and the engine gets the target with busy-only off; a
        // negative return from receiveCall shows the call was not left ringing.
        assertEquals(3, account.getForwardMode());
        assertEquals("1009", account.getForwardTo());
        assertEquals("1009", EngineState.forwardTo());
        assertFalse(EngineState.forwardBusyOnly());
        assertTrue(PortSipEngine.getInstance().receiveCall("Bob", "sip:1002@127.0.0.1", false) < 0);
    }

    @Test
    public void onNoAnswerARingingCallIsForwardedAfterTheStoredDelayAndWhenOffItRingsOn() throws Exception {
        PortActivityFoward screen = Robolectric.buildActivity(PortActivityFoward.class).setup().get();
        type(screen, R.id.fragment_setting_account_forward_editor, "1009");
        ((RadioButton) screen.findViewById(R.id.fragment_account_foward_noanswer)).performClick();
        // Sets a delay of 8 seconds: at 7900 ms the call still rings, and 200 ms later, at 8100
        // ms, its session is gone and it has been forwarded to 1009.
        type(screen, R.id.fragment_setting_account_redirect_editor, "8");
        long id = PortSipEngine.getInstance().receiveCall("Bob", "sip:1002@127.0.0.1", false);
        IncallJobsTest.idle(7900);
        assertEquals(CallSession.CallState.INCOMING, CallManager.getInstance().findSessionByCallId(id).getState());
        IncallJobsTest.idle(200);
        assertNull(CallManager.getInstance().findSessionByCallId(id));
        assertEquals("1009", EngineState.kept("forwardedTo"));

        ((RadioButton) screen.findViewById(R.id.fragment_account_foward_close)).performClick();
        id = PortSipEngine.getInstance().receiveCall("Ann", "sip:1003@127.0.0.1", false);
        IncallJobsTest.idle(30000);
        assertEquals(CallSession.CallState.INCOMING, CallManager.getInstance().findSessionByCallId(id).getState());
    }

    @Test
    public void withoutATargetNoModeForwards() throws Exception {
        PortActivityFoward screen = Robolectric.buildActivity(PortActivityFoward.class).setup().get();
        ((RadioButton) screen.findViewById(R.id.fragment_account_foward_busy)).performClick();

        assertEquals(1, AccountManager.getDefaultAccount(app).getForwardMode());
        assertNull(EngineState.forwardTo());
    }

    @Test
    public void aNoAnswerDelayBelowTheMinimumIsRaisedToIt() {
        PortActivityFoward screen = Robolectric.buildActivity(PortActivityFoward.class).setup().get();
        ((RadioButton) screen.findViewById(R.id.fragment_account_foward_noanswer)).performClick();
        // A delay of 2 is raised to the resource minimum, and the hint toast is shown.
        type(screen, R.id.fragment_setting_account_redirect_editor, "2");

        assertEquals(app.getResources().getInteger(R.integer.forward_time_noanswer_min),
                AccountManager.getDefaultAccount(app).getForwardTime());
        assertEquals(app.getString(R.string.hint_min_sencod), ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void theStoredForwardingIsInForceAgainAfterTheNextLogin() throws Exception {
        PortActivityFoward screen = Robolectric.buildActivity(PortActivityFoward.class).setup().get();
        type(screen, R.id.fragment_setting_account_forward_editor, "1009");
        ((RadioButton) screen.findViewById(R.id.fragment_account_foward_busy)).performClick();
        // Unregistering clears the engine's forward target, and registering again must restore
        // both the target and busy-only from the stored account.
        Session.runService(app, PortSipService.ACTION_UNREGIEST);
        assertNull(EngineState.forwardTo());

        Session.runService(app, PortSipService.ACTION_REGIEST);

        assertEquals("1009", EngineState.forwardTo());
        assertTrue(EngineState.forwardBusyOnly());
    }
}
