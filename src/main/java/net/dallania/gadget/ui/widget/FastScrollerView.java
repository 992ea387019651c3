/*
 * Draws a vertical strip of index characters on a translucent background and turns vertical drags
 * over it into character picks for a ContactScrollListener. The characters come from
 * setAlphabeticalList or, when none is set, from the mode-dependent default list. On its first
 * pass in each configuration, draw builds the paints, computes the row spacing and stores the row
 * pitch in charHeight. onTouchEvent divides the touch y by that pitch to pick a row, so draw must
 * run before touches map to characters. onConfigurationChanged clears the cached layout so the
 * next draw recomputes spacing for the new size.
 */
package net.dallania.gadget.ui.widget;

import android.content.Context;
import android.content.res.Configuration;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Rect;
import android.graphics.Typeface;
import android.support.annotation.NonNull;
import android.text.TextPaint;
import android.util.AttributeSet;
import android.util.DisplayMetrics;
import android.view.MotionEvent;
import android.view.View;

import com.dallania.android.BHN_EzGadget2.R;

import net.dallania.gadget.bhnlib.utils.LogDump;

/** FastScrollerView.java
 *  This is custom Alphabetical view drawn using Canvas
 *
 */

public class FastScrollerView extends View {
    private Rect visibleRect; //visible region in the view.
    private ContactScrollListener scrollListener; //scroll listener
    /**
     * Starts as a space, so the first letter row touched differs from it and is reported.
     */
    private char lastTouchedChar = ' '; //store last touched char in self view
    private Rect charBoundRect; //char bound Rect
    private Paint bgPaint; //bgPaint to draw views background
    private TextPaint letterPaint; //letterPaint to draw points
    private char[] characterList;   //points to be drawn in custom view
    /**
     * Extra pixels added below each row, derived in draw from the height left over after the font
     * rows.
     */
    private int eachSpace; //space between the given char
    private int fontHeight; //height of the font based on drawing size
    private int charHeight; //height of one character row (font height plus spacing)
    /**
     * TYPE_FIXED_HEIGHT spaces rows as if the default list were shown; TYPE_FLEXIBLE_HEIGHT spaces
     * them to fit the current list.
     */
    private int type = TYPE_FIXED_HEIGHT;
    public static final int TYPE_FIXED_HEIGHT = 1;
    public static final int TYPE_FLEXIBLE_HEIGHT = 2;
    /**
     * A null mode is treated like landscape by getDefaultChar.
     */
    private MODE mode;
    public static final int CHARACTER_TYPE_ALL = 1;
    public static final int CHARACTER_TYPE_SELECTED = 2;
    /**
     * With CHARACTER_TYPE_ALL, setAlphabeticalList ignores its argument and always shows the
     * default list.
     */
    public int characterType = CHARACTER_TYPE_ALL;

    public enum MODE {
        portrait, landscape
    }

    /** @param context context of app.*/
    public FastScrollerView(Context context) {
        super(context);
    }

    /** @param context context of app.
     *  @param attrs attribute assigned through styles/xml*/
    public FastScrollerView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    /** @param context context of app.
     *  @param attrs attribute assigned through styles/xml.
     *  @param defStyle default style for init.*/
    public FastScrollerView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
    }

    //getter setters
    public void setMode(MODE mode) {
        this.mode = mode;
    }

    public MODE getMode() {
        return mode;
    }

    /**
     * In CHARACTER_TYPE_SELECTED mode a null or empty list hides the view and keeps the previous
     * list; otherwise the given array is shown as is.
     */
    public void setAlphabeticalList(char[] characterList) {
        if (characterType != CHARACTER_TYPE_ALL) {
            if (characterList == null || characterList.length == 0) {
                this.setVisibility(GONE);
            } else {
                this.setVisibility(VISIBLE);
                this.characterList = characterList;
            }
        } else {
            this.setVisibility(VISIBLE);
            this.characterList = getDefaultChar();
        }
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        // Takes the full sizes offered by the parent whatever the spec mode, so the content never
        // affects the view's size.
        int desiredWidth = MeasureSpec.getSize(widthMeasureSpec);
        int desiredHeight = MeasureSpec.getSize(heightMeasureSpec);
        setMeasuredDimension(desiredWidth, desiredHeight);
    }


    /** This method returns '#' followed by the characters from A to Z
     *  (only every second letter when not in portrait mode)
     *  @return List of characters to be drawn by default
     */
    private char[] getDefaultChar() {
        char[] defaultCharList;
        // Portrait gives '#' plus all 26 capitals, 27 entries; otherwise '#' plus every other
        // capital A, C, E ... Y, 14 entries.
        if (mode != null && mode == MODE.portrait) {
            defaultCharList = new char[27];
            int index = 0;
            defaultCharList[index] = '#';
            index++;
            for (int i = 65; i < 91; ++i) {
                defaultCharList[index] = (char) i;
                index++;
            }
        } else {
            defaultCharList = new char[14];
            int index = 0;
            defaultCharList[index] = '#';
            index++;
            // Stepping by 2 from 65 visits 13 letters, which with '#' fills the 14 slots exactly.
            for (int i = 65; i < 91; i = i + 2) {
                defaultCharList[index] = (char) i;
                index++;
            }
        }
        return defaultCharList;
    }

    float getFontSize() {
        float fontSize = 12;
        // Only extra-high and extra-extra-high densities get larger text, 18 and 28 px; every
        // other density, listed or not, keeps 12.
        int density = getResources().getDisplayMetrics().densityDpi;
        switch (density) {
            case DisplayMetrics.DENSITY_LOW: {
                fontSize = 12;
            }
            break;
            case DisplayMetrics.DENSITY_MEDIUM: {
                fontSize = 12;
            }
            break;
            case DisplayMetrics.DENSITY_HIGH: {
                fontSize = 12;
            }
            break;
            case DisplayMetrics.DENSITY_TV: {
                fontSize = 12;
            }
            break;
            case DisplayMetrics.DENSITY_XHIGH: {
                fontSize = 18;
            }
            break;
            case DisplayMetrics.DENSITY_XXHIGH: {
                fontSize = 28;
            }
            break;
        }
        return fontSize;
    }

    @Override
    public void draw(@NonNull Canvas canvas) {

        // Falls back to the default list when setAlphabeticalList was never called.
        if (characterList == null) {
            characterList = getDefaultChar();
        }
        if (bgPaint == null) {
            bgPaint = new Paint();
            // Semi-transparent white fill drawn behind the letters.
            bgPaint.setColor(0x64FFFFFF);
            bgPaint.setStyle(Paint.Style.FILL);
        }
        if (letterPaint == null) {
            letterPaint = new TextPaint(Paint.ANTI_ALIAS_FLAG);
            letterPaint.setTypeface(Typeface.create(Typeface.SANS_SERIF, Typeface.BOLD));
            float fontSize = getFontSize();
            letterPaint.setTextSize(fontSize);
            letterPaint.setColor(getResources().getColor(R.color.black));
        }

        int viewWidth = getMeasuredWidth();
        int viewHeight = getMeasuredHeight();
        // Spacing is computed only while visibleRect is null, so it stays cached until
        // onConfigurationChanged clears it.
        if (visibleRect == null) {
            visibleRect = new Rect();
            getLocalVisibleRect(visibleRect);
            if (type == TYPE_FLEXIBLE_HEIGHT) {
                // Font height spans the font metrics from top to bottom, so each row fits any
                // glyph.
                fontHeight = (int) (letterPaint.getFontMetrics().bottom - letterPaint.getFontMetrics().top);
                int cumulativeSpace = viewHeight - (fontHeight * characterList.length);
                eachSpace = 0;
                // With more than five characters the leftover space is always split per row;
                // shorter lists get spacing only when the leftover pixels exceed their count.
                if (characterList.length > 5 || cumulativeSpace > characterList.length) {
                    eachSpace = cumulativeSpace / characterList.length;
                }
            } else if (type == TYPE_FIXED_HEIGHT) {
                char[] defaultCharList;
                defaultCharList = getDefaultChar();
                fontHeight = (int) (letterPaint.getFontMetrics().bottom - letterPaint.getFontMetrics().top);
                // Spacing comes from the default list length, so the row pitch is the same
                // whatever list is shown; e.g. viewHeight 540, fontHeight 14 and 27 defaults give
                // 540 - 378 = 162, eachSpace 6, pitch 20.
                int cumulativeSpace = viewHeight - (fontHeight * defaultCharList.length);
                eachSpace = 0;
                if (defaultCharList.length > 5 || cumulativeSpace > defaultCharList.length) {
                    eachSpace = cumulativeSpace / defaultCharList.length;
                }
            }
        }

        canvas.drawRect(visibleRect, bgPaint);

        if (viewHeight > 0 && characterList != null) {
            // The first baseline sits at y = 15 px, and each following row is fontHeight +
            // eachSpace lower.
            int currentHeight = 15;
            if (charBoundRect == null) {
                charBoundRect = new Rect();
            }

            /* using canvas draw text */
            for (char characterString : characterList) {
                //letter bounds
                letterPaint.getTextBounds(new char[]{characterString}, 0, 1, charBoundRect);
                int textWidth = charBoundRect.right - charBoundRect.left;
                // Centres each glyph horizontally using the width of its measured bounds.
                canvas.drawText(characterString + "", (viewWidth - textWidth) / 2, currentHeight, letterPaint);
                currentHeight += fontHeight + eachSpace;

            }
            // Saved for onTouchEvent, which maps touch y to a row using this pitch.
            charHeight = fontHeight + eachSpace;
        }

    }

    @Override
    protected void onConfigurationChanged(Configuration newConfig) {
        // Clearing visibleRect makes draw remeasure and respace; resetting lastTouchedChar lets
        // the same letter be reported again.
        visibleRect = null;
        lastTouchedChar = ' ';
        super.onConfigurationChanged(newConfig);
    }


    @Override
    public boolean onTouchEvent(@NonNull MotionEvent event) {
        final int action = event.getAction();
        LogDump.d("", "onTouchEvent" + event.toString());
        // Only drag and release pick a character; ACTION_DOWN on its own reports nothing.
        if (action == MotionEvent.ACTION_MOVE || action == MotionEvent.ACTION_UP) {
            int yPos = (int) event.getY();
            // With pitch 20, y = 105 gives row 5, which is 'E' in the portrait default list; rows
            // outside the list's range are ignored.
            int charIndex = yPos / charHeight;
            if (charIndex >= 0 && charIndex < characterList.length) {
                // The listener is updated only when the row changes, not on every move event.
                if (lastTouchedChar != characterList[charIndex]) {
                    lastTouchedChar = characterList[charIndex];
                    if (scrollListener != null)
                        scrollListener.scrollUpdate(lastTouchedChar);
                    LogDump.d("", "" + characterList[charIndex]);
                }
            }
            if (action == MotionEvent.ACTION_UP || action == MotionEvent.ACTION_OUTSIDE) {
                if (scrollListener != null)
                    scrollListener.scrollEnd();
            }
        } else if (action == MotionEvent.ACTION_CANCEL) {
            // A cancelled gesture ends the scroll without reporting a character.
            if (scrollListener != null)
                scrollListener.scrollEnd();
        }

        // tell the system that we handled the event and no further processing is required
        return true;
    }

    /**
     * @param contactScrollListener Interface for listening to scroll updates.
     */
    public void setScrollListener(ContactScrollListener contactScrollListener) {
        this.scrollListener = contactScrollListener;
    }

}
