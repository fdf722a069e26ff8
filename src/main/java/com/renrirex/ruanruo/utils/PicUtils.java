/*
 * Decodes gallery and camera images at a size suited to the screen, corrects their EXIF rotation,
 * and compresses picked pictures to JPEG files in the working directory, either inline or on a
 * background thread pool. Progress is kept in shared state keyed by source path: "1" while
 * running, the compressed file path when done, and "2" after a failure. The getters return "0"
 * when nothing is recorded, and a second map gives each compressed file's "WxH" size. resetState
 * restarts the file counters and clears the path map but not the size map. Helpers also launch a
 * crop activity, read a size packed into an image name, scale bitmaps, and convert them to and
 * from PNG bytes.
 */
package com.renrirex.ruanruo.utils;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Matrix;
import android.media.ExifInterface;
import android.media.ThumbnailUtils;
import android.net.Uri;
import android.os.Handler;
import android.provider.MediaStore;
import android.util.Log;

import com.renrirex.ruanruo.application.RenrirexContext;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.Collections;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

public class PicUtils {

	/**
	 * The cached pool creates threads on demand and reuses idle ones, so several compressAsync
	 * calls can run at once.
	 */
	private static ExecutorService executorService = Executors.newCachedThreadPool();

    /**
     * Created when the class loads, so it posts to the looper of the thread that first touches
     * PicUtils.
     */
    public static Handler uiHandler = new Handler();

    public static void init() {
    }

    // --------------------------------------------
    // state for pic picker

    private static State state = new State();
    /**
     * Shared by the caller's thread and the pool workers; the maps are synchronized wrappers, and
     * compressIndex is claimed under the lock on this object.
     */
    private static class State {
        int captureIndex;
        int compressIndex;
        Map<String, String> pathMap = Collections.synchronizedMap(new HashMap<String, String>());
        Map<String, String> sizeMap = Collections.synchronizedMap(new HashMap<String, String>());
    }

    public static void resetState() {
        state.captureIndex = 0;
        state.compressIndex = 0;
        state.pathMap.clear();
    }

    public static String getTempFileForCapture() {
        // Each call returns a new numbered name, capture0.jpg, capture1.jpg and so on, until
        // resetState sets the counter back to 0.
        return RenrirexContext.getPicWorkingPath() + "capture" + (state.captureIndex++) + ".jpg";
    }

    public static String compress(String picPath) throws Exception {
        int index;
        // Claiming the index under the lock keeps two concurrent compressions from writing the
        // same file.
        synchronized (state) {
            index = state.compressIndex++;
        }
        String compressedPath = RenrirexContext.getPicWorkingPath() + "compress_" + index + ".jpg";
        Log.d("renrirex", "state.compressIndex  " + index);
        
        // Marks the source as in progress, so callers polling getCompressedPicPath see "1" rather
        // than "0".
        state.pathMap.put(picPath, "1");
        
        Bitmap suitableBitmap = decodeFileToSuitableBitmap(picPath);
        Bitmap scaledBitmap = suitableBitmap;
        int w = suitableBitmap.getWidth();
        int h = suitableBitmap.getHeight();
        int destPixel = 640000; //800x800
        int picPixel = w * h;
        // Both sides are divided by the same factor so the result holds about 640,000 pixels. For
        // example, 1600x1200 is 1,920,000 pixels, the divisor is sqrt(3) ≈ 1.732, and the result
        // is 923x692.
        if (picPixel > destPixel) {
            double divisor = Math.sqrt((double) picPixel / destPixel);
            scaledBitmap = ThumbnailUtils.extractThumbnail(suitableBitmap, (int) (w / divisor), (int) (h / divisor), ThumbnailUtils.OPTIONS_RECYCLE_INPUT);
        }
        
        File imgFile = new File(compressedPath);
        OutputStream os = new FileOutputStream(imgFile);
        scaledBitmap.compress(Bitmap.CompressFormat.JPEG, 60, os);
        // The size is stored before the path, so a caller that sees the compressed path can
        // already read its size.
        state.sizeMap.put(compressedPath, scaledBitmap.getWidth() + "x" + scaledBitmap.getHeight());
        state.pathMap.put(picPath,compressedPath);
        os.close();
        
        suitableBitmap.recycle();
        scaledBitmap.recycle();
        
        return compressedPath;
    }

    public static void compressAsync(final String picPath) {
        executorService.execute(new Runnable() {
            public void run() {
                try {
                	PicUtils.compress(picPath);
                } catch (Exception e) {
                	// Any failure in decoding, scaling or writing is recorded as "2" for the
                	// source path.
                	PicUtils.state.pathMap.put(picPath, "2");
                    Log.e("renrirex-picutils", "pic compress fail", e);
                }
            }
        });
    }

    public static String getCompressedPicPath(String key) {
        String ret = state.pathMap.get(key);
        // "0" means no compression was requested for this key, or resetState cleared it.
        if (ret == null) ret = "0";
        return ret;
    }

    public static String getCompressedPicSize(String compressedPath) {
        String ret = state.sizeMap.get(compressedPath);
        if (ret == null) ret = "0";
        return ret;
    }

    // --------------------------------------------
    // for get pics
    public static Bitmap getPhotoFromUri(Context context, long id) {
        // Takes a MediaStore image id and returns that image's micro-size thumbnail.
        return MediaStore.Images.Thumbnails.getThumbnail(context.getContentResolver(), id, MediaStore.Images.Thumbnails.MICRO_KIND, null);
    }

    public static Bitmap decodeStream(InputStream  is){
    	return BitmapFactory.decodeStream(is);
    }
    
    public static Bitmap decodeFile(String filePath) {
        Bitmap bm = BitmapFactory.decodeFile(filePath);
        int rotate = readPictureRotate(filePath);
        if (rotate > 0) {
            bm = rotaingImageView(rotate, bm);
        }
        return bm;
    }

    public static Bitmap decodeFile(String filePath, int simpleSize) {
    	Bitmap bm = null;
    	// A sample size of 0 or less decodes at full size; otherwise the dimensions shrink by that
    	// factor.
    	if(simpleSize > 0){
    		BitmapFactory.Options opts = new BitmapFactory.Options();
    		opts.inSampleSize = simpleSize;
            bm = BitmapFactory.decodeFile(filePath,opts);
    	}else{
    		  bm = BitmapFactory.decodeFile(filePath);
    	}
        int rotate = readPictureRotate(filePath);
        if (rotate > 0) {
            bm = rotaingImageView(rotate, bm);
        }
        return bm;
    }

    /**
     * Pixel budgets chosen by screen width in decodeFileToSuitableBitmap.
     */
    private static int P300 = 90 * 1000;
    private static int P400 = 160 * 1000;
    private static int P600 = 360 * 1000;
    private static int P1280 = 1280 * 1280;

    public static Bitmap decodeFileToSuitableBitmap(String filePath) {
        BitmapFactory.Options opts = new BitmapFactory.Options();
        // A bounds-only decode fills outWidth and outHeight without allocating pixels.
        opts.inJustDecodeBounds = true;
        BitmapFactory.decodeFile(filePath, opts);

        int suitableSize = P400;
        if (RenrirexContext.screenWidth >= 480 && RenrirexContext.screenWidth <= 640) {
            suitableSize = P600;
        } else if (RenrirexContext.screenWidth > 640) {
            suitableSize = P1280;
        } else if (RenrirexContext.screenWidth < 480) {
            suitableSize = P300;
        }

        // The integer division truncates before the square root. On a 720-wide screen, a 3264x2448
        // photo gives 7,990,272 / 1,638,400 = 4, so the sample size becomes 2.
        int pixelsSampleSize = (int) Math.ceil(Math.sqrt((opts.outWidth * opts.outHeight) / suitableSize));
        int simpleSize = 1;
        // Rounds up to a power of two, capped at 8. On a 480-wide screen the same photo gives
        // ceil(sqrt(22)) = 5, so simpleSize doubles 1, 2, 4, 8.
        if (pixelsSampleSize <= 8) {
            while (simpleSize < pixelsSampleSize) {
                simpleSize <<= 1;
            }
        } else {
            simpleSize = 1 * 8;
        }

        opts.inSampleSize = simpleSize;
        opts.inJustDecodeBounds = false;

        Bitmap bm = BitmapFactory.decodeFile(filePath, opts);
        int rotate = readPictureRotate(filePath);
        if (rotate > 0) {
            bm = rotaingImageView(rotate, bm);
        }
        return bm;
    }
	public static final int CUT_PIC = 106;

	/**
	 * pContext must be an Activity, since it is cast to start the crop activity with request code
	 * CUT_PIC; output is requested both as returned data and in the temporary crop file.
	 */
	public void startPicCut(Uri uri ,Context pContext,String pPicName){
		
		  
        Intent intentCarema = new Intent("com.android.camera.action.CROP");
        intentCarema.setDataAndType(uri, "image/*");
        // 开启裁剪：打开的Intent所显示的View可裁剪
        intentCarema.putExtra("crop", true);
        // 裁剪宽高比
        intentCarema.putExtra("aspectX", 100);
        intentCarema.putExtra("aspectY", 56);
        // 裁剪输出大小
        int x = (int) CommonUtils.dip2px(pContext, 220);
        intentCarema.putExtra("outputX", x);
        // The height keeps the 100:56 crop ratio; for x = 660 it is 369 after integer division.
        intentCarema.putExtra("outputY", x * 56 / 100);
        intentCarema.putExtra("return-data", true);
        intentCarema.putExtra("outputFormat", "JPEG");
        // 关闭人脸检测
        intentCarema.putExtra("noFaceDetection", true);
		intentCarema.putExtra(MediaStore.EXTRA_OUTPUT, Uri.fromFile(new File(RenrirexContext.getTempFileForCROP())));
		((Activity)pContext).startActivityForResult(intentCarema, CUT_PIC);
		
	}
    public static int readPictureRotate(String fileName) {
        int degree = 0;
        try {
            ExifInterface exifInterface = new ExifInterface(fileName);
            // 读取图片中相机方向信息
            int ori = exifInterface.getAttributeInt(ExifInterface.TAG_ORIENTATION, ExifInterface.ORIENTATION_NORMAL);
            // Mirrored orientations and a missing tag fall through to 0, as does a read failure.
            switch (ori) {
                case ExifInterface.ORIENTATION_ROTATE_90:
                    degree = 90;
                    break;
                case ExifInterface.ORIENTATION_ROTATE_180:
                    degree = 180;
                    break;
                case ExifInterface.ORIENTATION_ROTATE_270:
                    degree = 270;
                    break;
            }
        } catch (IOException e) {
            Log.e("renrirex-picutils", "readPictureDegree error", e);
        }
        return degree;
    }

	public static Bitmap rotaingImageView(int degrees, Bitmap bitmap) {
		Bitmap bp;
		Matrix matrix = new Matrix();
		matrix.postRotate(degrees);
		bp = Bitmap.createBitmap(bitmap, 0, 0, bitmap.getWidth(),
				bitmap.getHeight(), matrix, true);
		// The input bitmap is recycled, so callers must use only the returned one.
		bitmap.recycle();

		return bp;
	}

	public static int[] parseImageSizeFromName(String imageName) {
        // The size is packed in the text after the first 24 characters, which is Base64 with '/'
        // written as '-'.
        if (imageName.length() <= 24) return null;
        int ret[] = new int[2];
        String subStr = imageName.substring(24);
        subStr = subStr.replace("-", "/");
        byte[] data = Base64.decode(subStr);
        int sizeInt = 0;
        // The first three decoded bytes form a 24-bit big-endian number: the top 12 bits are the
        // width and the bottom 12 the height. For example, bytes 0x32 0x01 0xE0 give 800x480.
        for (int i = 0; i < 3; i++) {
            int movebits = (2 - i) * 8;
            sizeInt += ((data[i] & 255) << movebits);
        }
        int wh = sizeInt;
        int w = (wh >> 12) & 0xFFF;
        int h = wh & 0xFFF;

        ret[0] = w;
        ret[1] = h;
        return ret;
    }
	
	public static Bitmap getPasserBtp(Bitmap resizeBmp) {

		// Scales both sides by 190/240, so a 240x240 bitmap becomes 190x190.
		float mat = (float) (190.0 / 240.0);
		Matrix matrix = new Matrix();
		matrix.postScale(mat, mat);
		Bitmap btm = Bitmap.createBitmap(resizeBmp, 0, 0, resizeBmp.getWidth(),
				resizeBmp.getHeight(), matrix, true);
		return btm;
	}
	
	public static byte[] Bitmap2Bytes(Bitmap bm) { 
		ByteArrayOutputStream baos = new ByteArrayOutputStream(); 
		// PNG is lossless, so the quality argument has no effect.
		bm.compress(Bitmap.CompressFormat.PNG, 100, baos); 
		return baos.toByteArray();
    } 
	
	public static Bitmap Bytes2Bimap(byte[] b) { 
		// An empty array returns null without calling the decoder.
		if (b.length != 0) { 
			return BitmapFactory.decodeByteArray(b, 0, b.length); 
		} else { return null; }
	}
}
