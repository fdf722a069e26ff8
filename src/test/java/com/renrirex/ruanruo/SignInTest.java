package com.renrirex.ruanruo;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.app.AlertDialog;
import android.widget.EditText;
import android.widget.TextView;

import com.dravivan.renrirex.R;
import com.renrirex.ruanruo.activity.main.HomeTabActivity;
import com.renrirex.ruanruo.activity.setting.AgreementActivity;
import com.renrirex.ruanruo.activity.user.LoginActivity;
import com.renrirex.ruanruo.activity.user.RegisterActivity;
import com.renrirex.ruanruo.application.RenrirexContext;

import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

public class SignInTest extends AppTest {

    @Test
    public void signIn() throws Exception {
        LoginActivity login = requestCode("13800000002");
        EditText phone = (EditText) login.findViewById(R.id.phone);
        EditText code = (EditText) login.findViewById(R.id.verify);
        String right = code.getText().toString();

        // An invalid number gets the code's toast and no request.
        phone.setText("1380000");
        code.setText("");
        login.findViewById(R.id.verify_count).performClick();
        assertEquals("手机号输入错误，请检查...", ShadowToast.getTextOfLatestToast());
        assertEquals("", code.getText().toString());

        // The voice code is filled in like the text one.
        phone.setText("13800000002");
        login.findViewById(R.id.voice_sms).performClick();
        AlertDialog voice = ShadowAlertDialog.getLatestAlertDialog();
        voice.findViewById(R.id.send_voice).performClick();
        await("the voice code", () -> code.getText().length() > 0);
        right = code.getText().toString();

        // A wrong code is refused by the server: the app stays on the login screen.
        code.setText(right.equals("0000") ? "1111" : "0000");
        login.findViewById(R.id.submit).performClick();
        await("the refusal", () -> !ShadowDialog.getLatestDialog().isShowing());
        assertNull(app().getNextStartedActivity());
        assertNull(RenrirexContext.getToken());

        // The right code signs a new user in, who has no nickname or portrait yet.
        code.setText(right);
        login.findViewById(R.id.submit).performClick();
        next(RegisterActivity.class);

        login = requestCode("13800000002");
        login.findViewById(R.id.protocol).performClick();
        next(AgreementActivity.class);

        // A user with both goes home.
        saveProfile(new JSONObject().put("nickName", "小明").put("portrait", "p1"));
        ((TextView) login.findViewById(R.id.submit)).performClick();
        next(HomeTabActivity.class);
        assertTrue(ShadowToast.showedToast("登录成功"));
    }
}
