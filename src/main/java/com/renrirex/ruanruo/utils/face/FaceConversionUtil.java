/*
 * Loads an emoji table from the app's assets into scaled bitmaps keyed by their text code, groups
 * the entries into fixed-size pages for a picker, and turns bracketed codes in text into image
 * spans. init has to run before the span methods, because both only read emojiCache and find
 * nothing until init fills it. One pass of init fills emojis, pages and emojiCache together, and
 * one lazily created instance holds that state for the process.
 */
package com.renrirex.ruanruo.utils.face;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.text.Spannable;
import android.text.SpannableString;
import android.text.Spanned;
import android.text.TextUtils;
import android.text.style.ImageSpan;
import android.util.Log;

import com.renrirex.ruanruo.application.RenrirexContext;
import com.dravivan.renrirex.R;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class FaceConversionUtil {

    private static FaceConversionUtil instance;
    // 一页显示 faces 如果不到，显示删除按钮
    private int pageSize = 20;
    // 表情与图片映射
    private HashMap<String, Bitmap> emojiCache = new HashMap<String, Bitmap>();
    // 表情标题列表
    private List<Emoji> emojis = new ArrayList<Emoji>();
    // 表情分页的结果集合
    public List<List<Emoji>> pages = new ArrayList<List<Emoji>>();
    //显示的图片的像素大小
    private int emojiPixel = (int) (18 * RenrirexContext.density);

    public static FaceConversionUtil getInstace() {
        if (instance == null) {
            instance = new FaceConversionUtil();
        }
        return instance;
    }


    public SpannableString getExpressionString(Context context, String message) {
        SpannableString spannableString = new SpannableString(message);

        try {
            // Matches a '[' followed by one or more non-']' characters and a closing ']', so
            // "a[smile]b[x" yields only "[smile]".
            String zhengze = "\\[[^\\]]+\\]";

            Pattern sinaPatten = Pattern.compile(zhengze, Pattern.CASE_INSENSITIVE);
            Matcher matcher = sinaPatten.matcher(spannableString);
            while (matcher.find()) {
                String key = matcher.group();
                // Codes with no cached bitmap stay as plain text; a cached "[smile]" found at
                // index 2 gets a span over 2 to 9.
                if (this.emojiCache.containsKey(key)) {
                    Bitmap bitmap = this.emojiCache.get(key);
                    VerticalImageSpan span = new VerticalImageSpan(context, bitmap);
                    int start = matcher.start();
                    spannableString.setSpan(span, start, start + key.length(), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
                }
            }
        } catch (Exception e) {
            // A failure is logged and the string comes back with whatever spans were set before
            // it.
            Log.e("dealExpression", e.getMessage());
        }
        return spannableString;
    }


    /**
     * Spans the whole text with one image only when the entire string is a cache key; empty or
     * null input returns null, and unknown text returns a plain SpannableString.
     */
    public SpannableString addFace(Context context, int imgId, String spannableString) {
        SpannableString spannable = null;
        if(TextUtils.isEmpty(spannableString)) {
            return spannable;
        }

        spannable = new SpannableString(spannableString);
        Bitmap bitmap = emojiCache.get(spannableString);
        if (bitmap != null) {
            ImageSpan span = new ImageSpan(context, bitmap);
            spannable.setSpan(span, 0, spannableString.length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
        }
        return spannable;

    }

    public void init(Context context) {
        InputStream in = null;
        try {
            in = context.getResources().getAssets().open("emoji");
            BufferedReader br = new BufferedReader(new InputStreamReader(in, "UTF-8"));
            String line;
            int i = 0;
            while ((line = br.readLine()) != null) {
                String[] text = line.split(",");
                String fileName = text[0]
                        .substring(0, text[0].lastIndexOf("."));
                int resID = context.getResources().getIdentifier(fileName, "drawable", context.getPackageName());
                // Lines without a matching drawable are skipped before i advances, so they leave
                // no gap in the paging.
                if(resID == 0) {
                    continue;
                }
                final Emoji emoji = new Emoji();
                emoji.setId(resID);
                emoji.setCharacter(text[1]);
                emoji.setFaceName(fileName);
                emojis.add(emoji);
                List<Emoji> page;
                // With pageSize 20, entries 0-19 land on page 0 and entry 20 opens page 1; a page
                // is appended the first time its index is reached.
                int index = i/pageSize;
                if(pages.size() <= index) {
                    page = new ArrayList<Emoji>();
                    pages.add(page);
                }else{
                    page = pages.get(index);
                }
                page.add(emoji);
                Bitmap bitmap = BitmapFactory.decodeResource(context.getResources(), resID);
                // Every bitmap becomes an emojiPixel square, e.g. 18 px at density 1 or 54 px at
                // density 3.
                bitmap = Bitmap.createScaledBitmap(bitmap, emojiPixel,
                        emojiPixel, true);
                emojiCache.put(emoji.getCharacter(), bitmap);
                i++;
            }
            // Pads each page to pageSize + 1 slots, with blanks until it holds pageSize entries
            // and the delete entry last. A final page of 7 gets 13 blanks then delete, and a full
            // page gets only delete. The same blank and delete objects are shared by every page.
            Emoji empty = new Emoji();
            Emoji del = new Emoji();
            del.setId(R.drawable.face_del_icon);
            for (List<Emoji> page : pages) {
                int size = page.size();
                for (int k = size; k < (pageSize+1); k++) {
                    if (page.size() == pageSize) {
                        page.add(del);
                    }else {
                        page.add(empty);
                    }
                }
            }
        } catch (Exception e) {
            // Entries read before the error stay loaded; if it comes before the padding loop, no
            // page is padded.
            Log.e("renrirex-face", "init error", e);
        } finally {
            if (in != null) {
                try {
                    in.close();
                } catch (IOException e) {
                    // Do nothing
                }
            }
        }
    }

}
