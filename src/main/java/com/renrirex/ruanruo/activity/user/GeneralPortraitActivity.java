/*
 * Shows a photo in a ClipImageLayout for cropping, then hands the crop back to the caller as an
 * activity result. onCreate reads the image path and two int extras from the launching Intent. A
 * flag_album value of 100 marks an album source; any other value takes the camera path. The "use"
 * button clips the image, JPEG-encodes it and returns the bytes under "bitmap". Back either just
 * finishes (album) or returns an isCancel result (camera).
 */
package com.renrirex.ruanruo.activity.user;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.renrirex.ruanruo.application.RenrirexContext;
import com.renrirex.ruanruo.utils.ImageLoader;
import com.renrirex.ruanruo.utils.PicUtils;
import com.renrirex.ruanruo.widget.ClipImageLayout;
import com.dravivan.renrirex.R;
import com.umeng.analytics.MobclickAgent;

import java.io.ByteArrayOutputStream;

/**
 * [注册]的人像确认
 * 点击左上方的返回键，如果是相册，跳转回相册，是相机就直接返回到[注册] ；
 *
 */
public class GeneralPortraitActivity extends Activity implements View.OnClickListener{

    /**
     * Static, so the value is shared across instances. It is set true only when the incoming
     * "flag" extra is 1, which is also the default when the extra is absent.
     */
    public static boolean flag_index = true;
    public static final String TAG = GeneralPortraitActivity.class.getSimpleName();
    
    private ClipImageLayout clipImageLayout;
    private TextView use;
    private ImageView back;
    /**
     * Crop mode, passed straight to clipImageLayout.clip. It defaults to 1.
     */
    private int flag;
    /**
     * 100 marks an album source. The default 20, and any other value, take the camera paths in
     * onCreate, onClick and onKeyDown.
     */
    private int flag_album;
    
    private ImageLoader loader;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        RenrirexContext.addActivity(this);
        setContentView(R.layout.activity_general_portrait);
        loader = ImageLoader.getInstance();
        // 从activity传过来path路径
        String imgurl = getIntent().getStringExtra("img-url");
        flag = getIntent().getIntExtra("flag", 1);
        // 判断是相册还相机
        flag_album = getIntent().getIntExtra("flag_album", 20);
        if (flag == 1) {
            flag_index = true;
        } else {
            flag_index = false;
        }

        clipImageLayout = (ClipImageLayout) findViewById(R.id.clipImageLayout);
        back = (ImageView) findViewById(R.id.back);
        back.setOnClickListener(this);
        use = (TextView) findViewById(R.id.use);
        use.setOnClickListener(this);

        // Deferred with post, so the bitmap is decoded and set on a later pass of the UI message
        // queue rather than inside onCreate.
        clipImageLayout.post(new Runnable() {
            @Override
            public void run() {
                Bitmap img ;
                // Album images go through ImageLoader, while camera files are decoded directly by
                // PicUtils. Either way the result is handed to the layout for cropping.
                if(flag_album==100){
                    img=loader.loadOriginalPicture(imgurl,null,R.drawable.ic_logo,null);
                    clipImageLayout.setCropedBitmap(img);
                }else{
                    img = PicUtils.decodeFile(imgurl, 2);
                    clipImageLayout.setCropedBitmap(img);
                }
            }
        });
    }

    @Override
    public void onClick(View v) {
        int id = v.getId();
        Intent intent;
        switch (id) {
            case R.id.back:
                // 若是从相册回去的
                if (flag_album ==100) {
                    finish();
                    //若从相机回去的
                } else {
                    intent = new Intent();
                    intent.putExtra("isCancel", true);
                    setResult(Activity.RESULT_OK, intent);
                    finish();
                }
                break;
            case R.id.use:
                Bitmap bitmap = clipImageLayout.clip(flag);
                // 得到一个byte[]
                ByteArrayOutputStream baos=new ByteArrayOutputStream();
                // Compresses at JPEG quality 60. The resulting bytes travel back as the "bitmap"
                // extra of the result Intent.
                bitmap.compress(Bitmap.CompressFormat.JPEG, 60, baos);
                byte[] datas = baos.toByteArray();
                // The component set here is never started. setResult only delivers this Intent's
                // extras to whoever started this activity for a result.
                intent = new Intent(this, RegisterActivity.class);
                intent.putExtra("bitmap", datas);
                setResult(Activity.RESULT_OK, intent);
                finish();
                break;

            default:
                break;
        }
    }
    
    // 按到返回后的处理
    @Override
    public boolean onKeyDown(int keyCode,KeyEvent event){ 
        // This local flag shadows the crop-mode field. Back from a camera source acts like the
        // back button (isCancel result) and consumes the key. Back from an album source, and every
        // other key, falls through to the default handling.
        boolean flag = true; 
        if (keyCode ==KeyEvent. KEYCODE_BACK && flag_album != 100) { 
            Intent intent = new Intent();
            intent.putExtra("isCancel", true);
            setResult(Activity.RESULT_OK, intent);
            finish();
        }else{ 
            flag=super.onKeyDown(keyCode,event); 
        } 
        return flag; 
    } 
    
    @Override  
    public void onResume() {  
        super.onResume();  
        // Page-level MobclickAgent start and end calls are paired across onResume and onPause.
        MobclickAgent.onPageStart(this.getClass().getName());  
        MobclickAgent.onResume(this);  
    }  
    @Override  
    public void onPause() {  
        super.onPause();  
        MobclickAgent.onPageEnd(this.getClass().getName());  
        MobclickAgent.onPause(this);  
    }  
}
