/*
 * Checks that a call made with a token the server does not know never reaches onSuccess: the app
 * shows the session-expired toast, starts LoginActivity and clears the cached profile.
 */
package com.renrirex.ruanruo;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.fail;

import com.renrirex.ruanruo.activity.user.LoginActivity;
import com.renrirex.ruanruo.application.RenrirexContext;
import com.renrirex.ruanruo.webservice.HttpResponseHandler;
import com.renrirex.ruanruo.webservice.RenrirexApi;

import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.shadows.ShadowToast;

public class SessionExpiredTest extends AppTest {

    @Test
    public void aTokenTheServerDoesNotKnowSendsTheUserToLogin() throws Exception {
        signIn("13800000020");
        // Drops the screens started while signing in, so the next started screen is the one that
        // the rejected call opens.
        app().clearNextStartedActivities();
        RenrirexContext.setToken("a-token-from-another-day");

        RenrirexApi.modifyUser(new JSONObject().put("nickName", "小红"), new HttpResponseHandler() {
            @Override
            public void onSuccess(int urlOrdinal, String result) {
                fail("answered " + result);
            }
        });
        next(LoginActivity.class);
        assertEquals("会话已失效，请重新登录！", ShadowToast.getTextOfLatestToast());
        assertNull(RenrirexContext.getPersonInfo());
    }
}
