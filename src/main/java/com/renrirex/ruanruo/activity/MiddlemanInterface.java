/*
 * Lets a screen helper receive activity results forwarded by its hosting activity.
 */
package com.renrirex.ruanruo.activity;

import android.content.Intent;

//fragment里要用到的中间人接口
public interface MiddlemanInterface {
     void MiddlemanOnActivityResult(int requestCode, int resultCode, Intent data);
}
