/*
 * Delivers load progress as Handler messages, so callbacks fired on a worker thread run on the
 * looper the handler was created with. start, loading, complete and fail each enqueue a message
 * with codes 1 to 4, and handleMessage dispatches them to the on* hooks.
 */
package com.renrirex.ruanruo.utils;

import android.os.Handler;
import android.os.Message;

/**
 * 过程监控
 */
public abstract class LoadingHandler extends Handler {

    @Override
    public void handleMessage(Message msg) {
        // Unknown codes are ignored.
        switch (msg.what) {
        case 1:
            onStart();
            break;
        case 2:
            onLoading(msg.arg1, msg.arg2);
            break;
        case 3:
            onComplete(msg.obj);
            break;
        case 4:
            onFail();
            break;
        }
    }

    public void start() {
        Message msg = obtainMessage();
        msg.what = 1;
        // Delivery is asynchronous, so hooks run after the sender continues, in message order.
        msg.sendToTarget();
    }

    public void loading(int loaded, int total) {
        Message msg = obtainMessage();
        msg.what = 2;
        msg.arg1 = loaded;
        msg.arg2 = total;
        msg.sendToTarget();
    }

    public void complete(Object obj) {
        Message msg = obtainMessage();
        msg.what = 3;
        msg.obj = obj;
        msg.sendToTarget();
    }

    public void fail() {
        Message msg = obtainMessage();
        msg.what = 4;
        msg.sendToTarget();
    }

    public void onStart() {
    }

    /**
     * The only abstract hook; total may be negative when the server gives no length.
     */
    public abstract void onLoading(int loaded, int total);

    public void onComplete(Object obj) {
    }

    public void onFail() {
    }

}
