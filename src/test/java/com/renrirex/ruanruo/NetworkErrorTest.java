/*
 * Checks how the login screen copes when the web service cannot be reached. With the API base
 * pointed at a local address that does not answer, the key request made at startup and a
 * verification-code request both end in the network-error toast. After the failed code request,
 * the code button must be clickable again and its label must stop changing, whether or not one
 * countdown tick landed first.
 */
package com.renrirex.ruanruo;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;
import android.widget.EditText;
import android.widget.TextView;

import com.dravivan.renrirex.R;
import com.renrirex.ruanruo.activity.user.LoginActivity;
import com.renrirex.ruanruo.webservice.RenrirexApi;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowToast;

public class NetworkErrorTest extends AppTest {

    @Test
    public void aServerThatDoesNotAnswerGivesTheNetworkToastAndTheCodeButtonBack() throws Exception {
        // URL_BASE is static and is set before the activity is built, so the request LoginActivity
        // makes while starting already goes to port 1 on the local host.
        RenrirexApi.URL_BASE = "http://127.0.0.1:1/renrirex";
        LoginActivity login = Robolectric.buildActivity(LoginActivity.class).setup().get();
        await("the failed key request", () -> ShadowToast.showedToast("网络异常"));

        ShadowToast.reset();
        ((EditText) login.findViewById(R.id.phone)).setText("13800000040");
        TextView getCode = (TextView) login.findViewById(R.id.verify_count);
        getCode.performClick();
        await("the failed code request", () -> ShadowToast.showedToast("网络异常"));
        assertTrue(getCode.isClickable());
        // The countdown's first tick may land before or after the error; after it nothing counts on.
        Thread.sleep(1500); // a tick already running when the error stopped the timer lands first
        shadowOf(Looper.getMainLooper()).idle();
        String shown = getCode.getText().toString();
        Thread.sleep(2500);
        shadowOf(Looper.getMainLooper()).idle();
        // The label is either the untouched text or the first tick's 60秒; equal readings 2.5 s
        // apart show that no later tick came.
        assertTrue(shown, shown.equals("获取验证码") || shown.equals("60秒"));
        assertEquals(shown, getCode.getText().toString());
    }
}
