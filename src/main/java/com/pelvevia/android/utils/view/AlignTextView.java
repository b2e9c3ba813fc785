/*
 * Draws its own text instead of calling TextView's drawing, spreading spare width evenly between
 * characters so each wrapped line fills the content width. The last line of each paragraph keeps
 * natural spacing and is placed according to align. onDraw splits the text at newlines and calc
 * wraps each paragraph into lines, recording each paragraph's final index in tailLines. Each line
 * is then drawn unit by unit: "[...]" keys known to SmileUtils become bitmaps, a max-lines setting
 * truncates with "...", and matches of searchText are drawn red. lines, tailLines and width are
 * rebuilt on every draw and shared between onDraw and calc.
 */
package com.pelvevia.android.utils.view;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.drawable.BitmapDrawable;
import android.text.Layout;
import android.text.TextPaint;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.widget.TextView;

import com.pelvevia.android.R;
import com.pelvevia.android.ease.chatui.utils.SmileUtils;

import java.util.ArrayList;
import java.util.List;

public class AlignTextView extends TextView {
    /**
     * Wrapped lines for the current draw. A "\n" entry stands for an empty paragraph.
     */
    private List<String> lines = new ArrayList<String>();
    /**
     * Indexes in lines of each paragraph's last line. Those lines get no extra spacing and are
     * positioned by align.
     */
    private List<Integer> tailLines = new ArrayList<Integer>();
    private float textHeight;
    private int width;
    private Align align = Align.ALIGN_LEFT;

    /**
     * -1 means no limit.
     */
    private int mMaxLines = -1;
    /**
     * Width of "..." reserved on the last allowed line. It stays 0 while mMaxLines is -1.
     */
    private float ellipsizeSize = 0;
    /**
     * An empty value highlights nothing. A match then sets the remaining length to 0, so the red
     * branch is never taken.
     */
    private String searchText = "";

    public AlignTextView(Context context) {
        this(context, null);
    }

    public AlignTextView(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public AlignTextView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        TypedArray a = context.obtainStyledAttributes(attrs, R.styleable.AlignTextView);
        // The first attribute of the styleable becomes the max line count, defaulting to -1.
        mMaxLines = a.getInt(0, -1);

    }

    @Override
    protected void onDraw(Canvas canvas) {
        TextPaint paint = this.getPaint();
        paint.setColor(this.getCurrentTextColor());
        paint.drawableState = this.getDrawableState();
        // 获取的宽度和布局的一样
        width = this.getMeasuredWidth();

        String text = getText().toString();
        Paint.FontMetrics fm = paint.getFontMetrics();
        Layout layout = getLayout();
        if (layout == null)
            return;

        if (mMaxLines != -1) {
            ellipsizeSize = paint.measureText("...");// 省略符宽度
        }

        textHeight = fm.descent - fm.ascent + 10;// text的高度
        // Line height replaces the font-metric value, and rows are spaced by it.
        textHeight = this.getLineHeight();
        // textHeight 之间都要加上这个距离，相邻两行之间的字才不会发生重叠
        float textSize = this.getTextSize();

        int gravity = this.getGravity();
        // When this gravity bit is clear, textSize becomes a baseline offset lowered by half the
        // gap to the line height. For example, line height 60 and size 40 give 50.
        if ((gravity & 0x1000) == 0) {
            textSize = textSize + (textHeight - textSize) / 2;// 默认情况值为0
        }

        // 最左边
        int paddingLeft = this.getPaddingLeft();
        // 最右边
        int paddingright = this.getPaddingRight();
        int paddingtop = this.getPaddingTop();
        int paddingbottom = this.getPaddingBottom();

        width -= paddingLeft + paddingright;

        // 分别计算出每行的字符串
        lines.clear();
        tailLines.clear();
        // Each paragraph is wrapped on its own so that each one ends in its own tail line.
        String[] tempLines = text.split("\\n");
        for (String temp : tempLines) {
            // 根据宽度计算每一行的字符串
            calc(paint, temp);
        }
        // This bitmap's width stands in for every emoji when the spare space of a line is worked
        // out.
        BitmapDrawable bmpDraw = (BitmapDrawable) getResources().getDrawable(R.drawable.ee_1);
        Bitmap bitmap = bmpDraw.getBitmap();
        float bitMapWidth = bitmap.getWidth();
        // 每一行
        int jstLines = lines.size();
        // Lines beyond mMaxLines are never drawn.
        if (mMaxLines != -1 && mMaxLines < jstLines) {
            jstLines = mMaxLines;
        }
        for (int i = 0; i < jstLines; i++) {
            // 每一行开始显示的高度
            float higth = textSize + (i * textHeight);
            // higth is the baseline y of row i: the baseline offset plus i rows plus top padding.
            higth = higth + paddingtop;
            String temp = lines.get(i); // 每一行的字
            float totalLen = 0;
            float escapeLen = 0;
            float imgLength = 0;
            int count = 0;
            // A first pass counts emoji keys and sums their character lengths and text widths.
            // This lets the spare-space sum swap key text widths for bitmap widths.
            for (int k = 0; k < temp.length(); k++) {
                String st = temp.substring(k, k + 1);// 逐个字扫描

                if (st.contains("[")) {
                    int p = temp.indexOf("]", k);
                    if (p > 0) {
                        String image = temp.substring(k, p + 1);
                        if (SmileUtils.containsKey(image)) {
                            escapeLen += image.length();
                            imgLength += paint.measureText(image);
                            count++;
                        }
                    }
                }

            }
            // 总共多余的空间（宽度）
            float leftSpace = width - paint.measureText(temp) - count * bitMapWidth + imgLength;
            // 每个字多余的空间（宽度）
            float k = leftSpace / (temp.length() - escapeLen + count - 1);
            // 均匀挤满整个区域，但是最后的不挤（如果1行还有）

            if (tailLines.contains(i)) {
                // 如果是最后一行则左则齐
                k = 0;

                // Other lines use k = spare / (visible units − 1). For example, width 300, text
                // 240 px and 7 characters give k = 60/6 = 10. On a tail line k is 0, centre shifts
                // the line by half the spare width and right by all of it.
                if (align == Align.ALIGN_CENTER) {
                    totalLen += leftSpace / 2;
                } else if (align == Align.ALIGN_RIGHT) {
                    totalLen += leftSpace;
                }
            }
            // currentTempLen counts the characters still to colour in the current match, and
            // candraw marks whether a match is active.
            int currentTempLen = 0;
            boolean candraw = false;
            for (int j = 0; j < temp.length(); j++) {
                // 逐个字扫描
                String sta = temp.substring(j, j + 1);
                // Left padding is added once, before the first unit of the row.
                if (j == 0) {
                    totalLen += paddingLeft;// 从第一个字的时候，加上左边的空隙
                }
                // A known emoji key is drawn as its bitmap with its top at baseline minus
                // textSize. The position then advances by the bitmap width plus k, and j jumps to
                // the closing "]".
                if (sta.contains("[")) {
                    int p = temp.indexOf("]", j);
                    if (p > 0) {
                        String image = temp.substring(j, p + 1);
                        if (SmileUtils.containsKey(image)) {
                            int resourceId = SmileUtils.getSmiledRecorse(image);
                            BitmapDrawable bmpDraw1 = (BitmapDrawable) getResources().getDrawable(resourceId);
                            if (bmpDraw1 != null)
                                bitmap = bmpDraw1.getBitmap();
                            else
                                bitmap = null;
                            float length = 0;
                            if (bitmap != null) {
                                length = bitmap.getWidth();
                            }

                            // This only applies on the last allowed row; with mMaxLines -1 it
                            // never matches. If the next unit plus "..." would pass width, "..."
                            // is drawn and drawing ends.
                            if (i == mMaxLines - 1) {
                                if (ellipsizeSize + totalLen + length + k > width) {
                                    canvas.drawText("...", totalLen, higth, paint);

                                    return;
                                }
                            }

                            // 画图片
                            canvas.drawBitmap(bitmap, totalLen, higth - textSize, paint);
                            // 图片的长度
                            totalLen += length;
                            j = p;

                            totalLen += k;
                            continue;
                        }
                    }
                }

                // The same truncation check applies to a plain character.
                if (!TextUtils.isEmpty(text)) {
                    if (i == mMaxLines - 1) {
                        if (ellipsizeSize + totalLen + paint.measureText(sta) + k > width) {
                            canvas.drawText("...", totalLen, higth, paint);

                            return;
                        }
                    }
                }
                // A new match is tried only when none is in progress, comparing searchText
                // character by character from j. For example, searchText "ab" in line "xaby"
                // matches at j=1, sets 2 and turns "a" and "b" red.
                if (temp.length() - j >= searchText.length() && (!candraw || currentTempLen <= 0)) {
                    currentTempLen = searchText.length();
                    candraw = true;
                    for (int l = 0; l < searchText.length(); l++) {
                        String searchKey = searchText.substring(l, l + 1);
                        String englishKey = temp.substring(j + l, j + l + 1);
                        if (!searchKey.equals(englishKey)) {
                            candraw = false;
                            break;
                        }

                    }

                }
                if (candraw && currentTempLen > 0) {
                    paint.setColor(getResources().getColor(R.color.red));
                } else {
                    paint.setColor(this.getCurrentTextColor());
                }

                // 画出字符串
                canvas.drawText(sta, totalLen, higth, paint);

                // The position advances by the glyph width plus the per-gap spacing.
                totalLen += paint.measureText(sta) + k;// 要注意每个字都要加上多余的间距

                if (candraw)
                    currentTempLen--;
            }

        }

    }

    public void setAlign(Align align) {
        this.align = align;
        this.invalidate();
    }

    /**
     * 将text 根据字体、字号以及宽度要进行排版，分别计算出每行的字符串，存在lines里面
     */
    private void calc(Paint paint, String str) {
        // An empty paragraph returns before tailLines is updated, so its "\n" line has no tail
        // entry.
        if (str.length() == 0) {
            lines.add("\n");
            return;
        }
        StringBuffer sb = new StringBuffer("");
        float len = 0;
        float imgLength = 0;
        String strLineUseful = "";
        for (int i = 0; i < str.length(); i++) {

            strLineUseful = "";
            String st = str.substring(i, i + 1);

            // A known emoji key is kept whole: its bitmap width goes into imgLength and i skips to
            // "]", so a key never splits across lines.
            if (st.contains("[")) {
                int p = str.indexOf("]", i);
                if (p > 0) {
                    String image = str.substring(i, p + 1);
                    if (SmileUtils.containsKey(image)) {
                        int resourceId = SmileUtils.getSmiledRecorse(image);
                        BitmapDrawable bmpDraw1 = (BitmapDrawable) getResources().getDrawable(resourceId);
                        Bitmap bitmap = bmpDraw1.getBitmap();
                        float bitmapWidth = bitmap.getWidth();
                        imgLength += bitmapWidth;
                        strLineUseful = image;
                        i = p;
                    }
                }
            }
            if (TextUtils.isEmpty(strLineUseful))
                len += paint.measureText(st);

            // Once this unit pushes the line past width, the buffered text becomes a line and this
            // unit starts the next one.
            if (len + imgLength > width) {
                lines.add(sb.toString());
                sb = new StringBuffer();
                len = 0;
                imgLength = 0;
            }

            if (!TextUtils.isEmpty(strLineUseful)) {
                sb.append(strLineUseful);
            } else
                sb.append(str.charAt(i));
        }
        if (sb.length() > 0) {
            lines.add(sb.toString());
        }

        // Records the index of this paragraph's last line.
        tailLines.add(lines.size() - 1);
    }

    public enum Align {
        ALIGN_LEFT, ALIGN_CENTER, ALIGN_RIGHT
    }

    public String getSearchText() {
        return searchText;
    }

    public void setSearchText(String searchText) {
        this.searchText = searchText;
        this.requestLayout();
        this.invalidate();
    }

}
