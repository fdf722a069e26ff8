/*
 * Sorts HTTP results posted as Messages, where arg1 carries the status, what identifies the
 * request and obj holds the body or error. Subclasses supply onSuccess and may override the error,
 * session and forbidden defaults. Those defaults act only when RenrirexContext.appContext is set.
 */
package com.renrirex.ruanruo.webservice;

import android.content.Intent;
import android.os.Handler;
import android.os.Message;
import android.util.Log;
import android.widget.Toast;

import com.renrirex.ruanruo.activity.user.LoginActivity;
import com.renrirex.ruanruo.application.RenrirexContext;

public abstract class HttpResponseHandler extends Handler{

    @Override
    public void handleMessage(Message msg) {
        if (msg.arg1 == 200) {
            String result = (String) msg.obj;
            // A 200 reply still goes to the session or forbidden path when its body text contains
            // "_c":401 or "_c":403 anywhere; 401 is checked first.
            if (result != null && result.contains("\"_c\":401")) {
                onSessionError(msg.what);
            } else if(result != null && result.contains("\"_c\":403")){
                onForbidden(msg.what);
            } else {
                onSuccess(msg.what, result);
            }
        }else if (msg.arg1 == 500) {
            // On 500, obj must be a Throwable; messages with any other arg1 are dropped.
            onError(msg.what, (Throwable) msg.obj);
        }
    }

    public abstract void onSuccess(int urlOrdinal, String result);

    public void onError(int urlOrdinal, Throwable e) {
        Log.e("renrirex-http", "网络请求出错", e);
        if(RenrirexContext.appContext != null) {
            Toast.makeText(RenrirexContext.appContext, "网络异常", Toast.LENGTH_SHORT).show();
        }
    }

    /**
     * Clears the task stack and opens the login screen, then logs out through RenrirexContext.
     */
    public void onSessionError(int urlOrdinal) {
        if(RenrirexContext.appContext != null) {
            Intent intent = new Intent();
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TASK);
            intent.setClass(RenrirexContext.appContext, LoginActivity.class);
            RenrirexContext.appContext.startActivity(intent);
            Toast.makeText(RenrirexContext.appContext, "会话已失效，请重新登录！", Toast.LENGTH_LONG).show();
            RenrirexContext.logOut();
        }
    }

    public void onForbidden(int urlOrdinal) {
        if(RenrirexContext.appContext != null) {
            Toast.makeText(RenrirexContext.appContext, "您的账号已被封禁，无法执行该操作！", Toast.LENGTH_SHORT).show();
        }
    }
}
