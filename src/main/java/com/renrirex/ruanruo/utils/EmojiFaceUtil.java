/*
 * Builds a paged emoji panel for an EditText and keeps that text within a byte limit. After
 * construction, initPhiz must be called. It wires the EditText touch handling and length filter,
 * and makes one seven-column grid per page of emojis from FaceConversionUtil, with a blank page at
 * each end. Init_Point then adds one dot per page, and Init_Data puts the pages into the ViewPager
 * and bounces off the blank end pages. The page listener keeps current equal to the selected page
 * minus one, and MyListener uses it to pick the FaceAdapter of the tapped emoji.
 */
package com.renrirex.ruanruo.utils;

import android.app.Activity;
import android.content.Context;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.support.v4.view.ViewPager;
import android.text.Editable;
import android.text.InputFilter;
import android.text.SpannableString;
import android.text.Spanned;
import android.text.TextUtils;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.AdapterView;
import android.widget.EditText;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;

import com.renrirex.ruanruo.activity.renrirex.PublishShowActivity;
import com.renrirex.ruanruo.utils.face.Emoji;
import com.renrirex.ruanruo.utils.face.FaceAdapter;
import com.renrirex.ruanruo.utils.face.FaceConversionUtil;
import com.renrirex.ruanruo.utils.face.ViewPagerAdapter;
import com.dravivan.renrirex.R;

import java.nio.charset.Charset;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/**
 * 自定义表情键盘布局
 */
public class EmojiFaceUtil {
    private View phizContainer;
    private ViewPager vp_phiz;
    private LinearLayout layout_point;//点
    private Activity activity;
    private EditText editText;
    private View plusContainer;
    private ArrayList<View> pageViews;
    private ArrayList<ImageView> pointViews;
    /**
     * faceAdapters.get(k) backs the grid at pageViews index k + 1, because index 0 is the left
     * blank page.
     */
    private List<FaceAdapter> faceAdapters;
    private List<List<Emoji>> emojis;
    /**
     * Index into faceAdapters for the page on screen. While the pager sits on a blank page it is
     * briefly -1, or one past the last adapter, until the bounce-back resets it.
     */
    private int current = 0;
    private PublishShowActivity.OnCorpusSelectedListener phizListener;

    public EmojiFaceUtil(View phizContainer, ViewPager vp_phiz,
                         LinearLayout layout_point, Activity activity,
                         EditText editText) {
        this.phizContainer = phizContainer;
        this.vp_phiz = vp_phiz;
        this.layout_point = layout_point;
        this.activity = activity;
        this.editText = editText;
    }

    public void initPhiz() {
        //		编辑框获取焦点，并显示软件盘
        editText.setOnTouchListener(new View.OnTouchListener() {

            @Override
            public boolean onTouch(View v, MotionEvent event) {
                Context context = editText.getContext();
                InputMethodManager inputManager = (InputMethodManager) context
                        .getSystemService(Context.INPUT_METHOD_SERVICE);
                // Returning false leaves the touch to the EditText, so the cursor still moves. The
                // panel is hidden only when the keyboard request succeeds.
                boolean sss = inputManager.showSoftInput(v, 2);
                if (sss) {
                    phizContainer.setVisibility(View.GONE);
                }
                return false;
            }
        });
        // Added to the callers' own filters (their length limits), not in their place.
        InputFilter[] filters = Arrays.copyOf(editText.getFilters(), editText.getFilters().length + 1);
        // Placed last, so on each edit it runs after the existing filters.
        filters[filters.length - 1] = inputFilter;
        editText.setFilters(filters);

        // The blank views at both ends let the pager swipe past the first and last emoji pages;
        // the page listener then bounces back from them.
        pageViews = new ArrayList<View>();
        // 左侧添加空页
        View nullView1 = new View(activity);
        nullView1.setBackgroundColor(Color.TRANSPARENT);
        pageViews.add(nullView1);

        // 中间添加表情页
        faceAdapters = new ArrayList<FaceAdapter>();
        emojis = FaceConversionUtil.getInstace().pages;
        for (int i = 0; i < emojis.size(); i++) {
            GridView view = new GridView(activity);
            FaceAdapter adapter = new FaceAdapter(activity, emojis.get(i));
            view.setAdapter(adapter);
            faceAdapters.add(adapter);
            // Each grid gets its own listener, but the listener finds the emoji through current
            // rather than through the grid that was tapped.
            view.setOnItemClickListener(new MyListener(editText));
            view.setNumColumns(7);
            view.setBackgroundColor(Color.TRANSPARENT);
            view.setHorizontalSpacing(1);
            view.setVerticalSpacing(12);
            view.setStretchMode(GridView.STRETCH_COLUMN_WIDTH);
            view.setCacheColorHint(0);
            view.setSelector(new ColorDrawable(Color.TRANSPARENT));
            view.setLayoutParams(new RelativeLayout.LayoutParams(
                    RelativeLayout.LayoutParams.MATCH_PARENT,
                    RelativeLayout.LayoutParams.WRAP_CONTENT));
            view.setGravity(Gravity.CENTER);
            pageViews.add(view);
        }

        // 右侧添加空页面
        View nullView2 = new View(activity);
        nullView2.setBackgroundColor(Color.TRANSPARENT);
        pageViews.add(nullView2);
        Init_Point();
        Init_Data();
    }

    /**
     * 初始化小点
     */
    private void Init_Point() {
        // Adds one dot per entry in pageViews, so three emoji pages give five dots. The two dots
        // for the blank pages are hidden, and dot 1 starts as selected because Init_Data opens
        // page 1.
        pointViews = new ArrayList<ImageView>();
        for (int i = 0; i < pageViews.size(); i++) {
            ImageView imageView = new ImageView(activity);
            imageView.setBackgroundResource(R.drawable.d1);
            LinearLayout.LayoutParams layoutParams = new LinearLayout.LayoutParams(
                    new ViewGroup.LayoutParams(
                            ViewGroup.LayoutParams.WRAP_CONTENT,
                            ViewGroup.LayoutParams.WRAP_CONTENT));
            layoutParams.leftMargin = 10;
            layoutParams.rightMargin = 10;
            // These widths and margins are raw pixel values, not density-independent units.
            layoutParams.width = 8;
            layoutParams.height = 8;
            layout_point.addView(imageView, layoutParams);
            if (i == 0 || i == pageViews.size() - 1) {
                imageView.setVisibility(View.GONE);
            }
            if (i == 1) {
                imageView.setBackgroundResource(R.drawable.d2);
            }
            pointViews.add(imageView);
        }
    }

    /**
     * 填充数据
     */
    private void Init_Data() {
        vp_phiz.setAdapter(new ViewPagerAdapter(pageViews));
        // Opens on the first emoji page, not the left blank one. current is set to 0 by hand
        // because the listener is attached only afterwards and misses this change.
        vp_phiz.setCurrentItem(1);
        current = 0;
        vp_phiz.setOnPageChangeListener(new ViewPager.OnPageChangeListener() {
            @Override
            public void onPageScrollStateChanged(int arg0) {

            }

            @Override
            public void onPageScrolled(int arg0, float arg1, int arg2) {

            }

            @Override
            public void onPageSelected(int arg0) {
                // With three emoji pages (pager indexes 0 to 4), selecting 4 sets current to 3.
                // setCurrentItem(3) then runs this method again, which sets current to 2 and
                // redraws the dots.
                current = arg0 - 1;
                // 描绘分页点
                draw_Point(arg0);
                // 如果是第一屏或者是最后一屏禁止滑动，其实这里实现的是如果滑动的是第一屏则跳转至第二屏，如果是最后一屏则跳转到倒数第二屏.
                if (arg0 == pointViews.size() - 1 || arg0 == 0) {
                    if (arg0 == 0) {
                        vp_phiz.setCurrentItem(arg0 + 1);// 第二屏 会再次实现该回调方法实现跳转.
                        pointViews.get(1).setBackgroundResource(
                                R.drawable.d2);
                    } else {
                        vp_phiz.setCurrentItem(arg0 - 1);// 倒数第二屏
                        pointViews.get(arg0 - 1).setBackgroundResource(
                                R.drawable.d2);
                    }
                }
            }

        });
    }

    /**
     * 绘制指示点
     *
     * @param index
     */
    public void draw_Point(int index) {
        // Starts at 1 because dot 0 belongs to the hidden left blank page. For index 0 no dot is
        // marked here, and the bounce in onPageSelected marks dot 1.
        for (int i = 1; i < pointViews.size(); i++) {
            if (index == i) {
                pointViews.get(i).setBackgroundResource(R.drawable.d2);
            } else {
                pointViews.get(i).setBackgroundResource(R.drawable.d1);
            }
        }
    }

    class MyListener implements AdapterView.OnItemClickListener {
        private EditText input;

        public MyListener(EditText input) {
            this.input = input;
        }

        @Override
        public void onItemClick(AdapterView<?> parent, View view, int position,
                                long id) {
            // The emoji is found from current, the page on screen, together with the tapped
            // position.
            Emoji emoji = (Emoji) faceAdapters.get(current).getItem(
                    position);
            // The delete icon works as backspace on the text before the cursor.
            if (emoji.getId() == R.drawable.face_del_icon) {
                int selection = input.getSelectionStart();
                String text = input.getText().toString()
                        .substring(0, selection);
                if (selection > 0) {
                    String text2 = text.substring(selection - 1, selection);
                    if ("]".equals(text2)) {
                        // When the character before the cursor is "]", everything from the last
                        // "[" before the cursor up to the cursor is deleted as one face code. For
                        // "hi[smile]" with the cursor at the end, this removes "[smile]" and
                        // leaves "hi".
                        int start = text.lastIndexOf("[");
                        // 没有匹配的 "[" 时只删除一个字符
                        if (start >= 0) {
                            int end = selection;
                            input.getText().delete(start, end);
                            return;
                        }
                    }
                    input.getText().delete(selection - 1, selection);
                }
            }
            // An emoji with a non-empty character is inserted as a span built by
            // FaceConversionUtil; the listener, if set, is told first.
            if (!TextUtils.isEmpty(emoji.getCharacter())) {
                if (phizListener != null)
                    phizListener.onCorpusSelected(emoji);

                int selection = input.getSelectionStart();
                SpannableString spannableString = FaceConversionUtil
                        .getInstace().addFace(activity,
                                emoji.getId(), emoji.getCharacter());
                Editable edit = input.getEditableText();
                // Inserts at the cursor when it lies inside the text. When the cursor is at the
                // end or there is no selection (-1), the span is appended instead.
                if (selection >= 0 && selection < edit.length()) {
                    edit.insert(selection, spannableString);
                } else {
                    edit.append(spannableString);
                }
            }

        }

    }

    /**
     * Caps the whole text at max UTF-8 bytes. Following the InputFilter contract, returning null
     * keeps the input unchanged, "" drops it, and any other string replaces it.
     */
    InputFilter inputFilter = new InputFilter() {
        int max = 512;

        @Override
        public CharSequence filter(CharSequence source, int start, int end,
                                   Spanned dest, int dstart, int dend) {
            StringBuilder ret = new StringBuilder();
            String s = null;
            // Rebuilds the text as it will be without the replaced range dstart to dend, so text
            // being replaced frees its bytes before the new input is counted.
            for (int i = 0; i < dest.length(); i++) {
                if (i < dstart || i >= dend) {
                    ret.append(dest.charAt(i));
                }
            }

            int len = ret.toString().getBytes(Charset.forName("utf-8")).length;
            int rem = max - len;
            // With no bytes left, the new input is dropped entirely.
            if (rem < 1) {
                s = "";
            } else { //截取字串
                ret.setLength(0);
                for (int i = start; i < end; i++) {
                    ret.append(source.charAt(i));
                }
                byte[] bs = ret.toString().getBytes(Charset.forName("utf-8"));
                // Input that fits leaves s null, so it goes in unchanged. A SpannableString input,
                // such as an inserted face, is never cut, only rejected whole.
                if (bs.length > rem) {
                    if (source instanceof SpannableString) {
                        s = "";
                    } else {
                        // Moves the cut point back while the byte there is a UTF-8 continuation
                        // byte (10xxxxxx), so no character is split. With rem 3 and input "a中" (1
                        // + 3 bytes), bs[3] and bs[2] are continuation bytes, so rem falls to 1
                        // and only "a" is kept.
                        while (rem > 0 && (bs[rem] & 0x000000FF) >>> 6 == 0x00000002) {
                            rem--;
                        }
                        s = new String(bs, 0, rem);
                    }
                }
            }
            return s;
        }
    };

}
