/*
 * Draws a fixed 600 by 240 unit panel: a row of 19 rounded notches, each tinted by one stored
 * proximity percentage, time labels under chosen notches, and a gradient legend bar below.
 * addProximityPercent keeps the newest value at the front of a list capped at the notch count.
 * drawNotches reads that list backward, so the newest value lands on the rightmost notch. onDraw
 * scales the canvas to the view, stores it in mCanvas and computes notchSpacing before calling the
 * drawing helpers, which all rely on those two fields. Changing the data does not trigger a redraw
 * here, so new values show on the next onDraw.
 */
package ca.vallania.gpsiris.ui.control;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.LinearGradient;
import android.graphics.Paint;
import android.graphics.Rect;
import android.graphics.RectF;
import android.graphics.Shader;
import android.graphics.Typeface;
import android.util.AttributeSet;
import android.view.View;

import ca.vallania.gpsiris.R;

import java.util.ArrayList;

public class ProximityTimeLine extends View {
    /**
     * Logical drawing size; every coordinate in the helpers is in these units, and onDraw scales
     * them to the real view size.
     */
    private static float CANVAS_WIDTH = 600;
    private static float CANVAS_HEIGHT = 240;

    private int proximityPercent;
    /**
     * Holds the newest value at index 0. It is created lazily, so it stays null until the first
     * add.
     */
    private ArrayList<Integer> proximityPercents;
    /**
     * Set on each onDraw. The public draw helpers use it, so calling them before the first onDraw
     * would dereference null.
     */
    private Canvas mCanvas;
    private float mWidth;
    private float mHeight;
    private float mShortSide;
    private float mLongSide;
    private Paint mTitlePaint;
    private Paint mTimeLinePaint;
    private Paint mTimeLinePaint2;
    private Paint mFarPaint;
    private Paint mNearPaint;
    private Paint mBackgroundPaint;
    private float mScaleX;
    private float mScaleY;
    private float mScaleToUse;
    private float canvasSize;
    /**
     * The notch layout values are in logical units, and onDraw derives notchSpacing from them.
     */
    private int notchQty = 19;
    private int viewNotchMargin = 60;
    private float notchWidth = 18;
    private float notchHeight = 31;
    private float notchSpacing;
    float mTextYPos;

    public ProximityTimeLine(Context context, AttributeSet attrs) {
        super(context, attrs);
        init();
    }

    private void init() {
        mTitlePaint = new Paint(Paint.ANTI_ALIAS_FLAG);
        mTitlePaint.setColor(Color.WHITE);
        mTitlePaint.setTextAlign(Paint.Align.CENTER);
        mTitlePaint.setTextSize(20);
        Typeface tf = Typeface.createFromAsset(getContext().getAssets(), "fonts/Exo2-Medium.otf");
        mTitlePaint.setTypeface(tf);

        mTimeLinePaint = new Paint(Paint.ANTI_ALIAS_FLAG);
        mTimeLinePaint.setColor(Color.WHITE);
        mTimeLinePaint.setTextSize(16);
        tf = Typeface.createFromAsset(getContext().getAssets(), "fonts/Exo2-Medium.otf");
        mTimeLinePaint.setTypeface(tf);

        mTimeLinePaint2 = new Paint(Paint.ANTI_ALIAS_FLAG);
        mTimeLinePaint2.setColor(Color.GRAY);
        mTimeLinePaint2.setTextSize(16);
        tf = Typeface.createFromAsset(getContext().getAssets(), "fonts/Exo2-Medium.otf");
        mTimeLinePaint2.setTypeface(tf);

        mFarPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
        mFarPaint.setColor(Color.WHITE);
        mFarPaint.setTextAlign(Paint.Align.RIGHT);
        mFarPaint.setTextSize(16);
        tf = Typeface.createFromAsset(getContext().getAssets(), "fonts/Exo2-Medium.otf");
        mFarPaint.setTypeface(tf);

        mNearPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
        mNearPaint.setColor(Color.WHITE);
        mNearPaint.setTextAlign(Paint.Align.LEFT);
        mNearPaint.setTextSize(16);
        tf = Typeface.createFromAsset(getContext().getAssets(), "fonts/Exo2-Medium.otf");
        mNearPaint.setTypeface(tf);

        mBackgroundPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
        mBackgroundPaint.setARGB(0xFF, 0x21, 0x25, 0x28);
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        int width = MeasureSpec.getSize(widthMeasureSpec);
        int height;
        // Height is always width times 240/600, whatever the height spec says, so a view 1080
        // pixels wide is measured 432 high.
        height = Math.round(MeasureSpec.getSize(widthMeasureSpec) * CANVAS_HEIGHT / CANVAS_WIDTH);
        setMeasuredDimension(width, height);
    }

    @Override
    protected void onDraw(Canvas canvas) {
        mScaleX = getWidth() / CANVAS_WIDTH;
        mScaleY = getHeight() / CANVAS_HEIGHT;
        // The smaller scale keeps the whole 600 by 240 panel visible; when onMeasure's height is
        // used, both scales match up to rounding.
        mScaleToUse = mScaleX < mScaleY
                ? mScaleX
                : mScaleY;
        mCanvas = canvas;
        canvas.scale(mScaleToUse, mScaleToUse);
        mCanvas.drawRect(0, 0, CANVAS_WIDTH, CANVAS_HEIGHT, mBackgroundPaint);

        // Spreads the notches between 60 unit margins: (600 - 120 - 18 * 19) / 18 = 138 / 18,
        // about 7.67, a pitch of about 25.67, so the last notch ends at 540.
        notchSpacing = ((CANVAS_WIDTH - (viewNotchMargin * 2)) - notchWidth * notchQty) / (notchQty - 1);

        mTextYPos = CANVAS_HEIGHT / 2 - (mTitlePaint.descent() + mTitlePaint.ascent()) / 2;

        mCanvas.drawText(getContext().getResources().getString(R.string.LiveTracking_proximity_timeline), CANVAS_WIDTH / 2, 36, mTitlePaint);

        drawNotches();

        // The labels sit under notches 18 (rightmost, newest value), 12, 6 and 0 (leftmost). The
        // end labels use the white paint and the middle ones the gray paint.
        drawTime(getContext().getResources().getString(R.string.LiveTracking_0second), notchQty - 1, mTimeLinePaint);
        drawTime(getContext().getResources().getString(R.string.LiveTracking_30seconds), 12, mTimeLinePaint2);
        drawTime(getContext().getResources().getString(R.string.LiveTracking_60seconds), 6, mTimeLinePaint2);
        drawTime(getContext().getResources().getString(R.string.LiveTracking_90seconds), 0, mTimeLinePaint);

        drawLegend();
    }

    /**
     * Inserts at the front and, once 19 values are held, first drops the last (oldest) one, so the
     * size never passes notchQty. Example: with 19 values, adding 40 removes index 18 and puts 40
     * at index 0.
     */
    public void addProximityPercent(int percent) {
        if (proximityPercents == null) {
            proximityPercents = new ArrayList<Integer>();
        }
        if (proximityPercents.size() >= notchQty) {
            proximityPercents.remove(proximityPercents.size() - 1);
        }
        proximityPercents.add(0, percent);
    }

    /**
     * Appends after the existing values without the cap, so entries past index 18 are kept but
     * never drawn. The list's order is taken as is, with index 0 drawn rightmost.
     */
    public void addProximityPercents(ArrayList<Integer> percents) {
        if (proximityPercents == null) {
            proximityPercents = new ArrayList<Integer>();
        }
        proximityPercents.addAll(percents);
    }

    public void clearProximityPercents() {
        if (proximityPercents != null) {
            proximityPercents.clear();
        }
    }

    public void drawNotches() {
        for (int i = 0; i < notchQty; i++) {
            Paint notchPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
            notchPaint.setColor(Color.WHITE);
            // Reverses the index so notch i shows value 18 - i: the rightmost notch (i = 18) gets
            // index 0, the newest value. A notch with no stored value keeps the white default.
            int percentIndex = notchQty - (i + 1);
            if (proximityPercents != null && proximityPercents.size() > 0 && proximityPercents.size() > percentIndex) {
                int percent = proximityPercents.get(percentIndex);
                // Values of 0 or below keep the white default. Higher values pick one of five
                // shades at the bands 1-24, 25-49, 50-69, 70-89 and 90 and up.
                if (percent > 0) {
                    if (percent < 25) {
                        notchPaint.setARGB(0xFF, 0xCC, 0xE2, 0xFA);
                    } else if (percent < 50) {
                        notchPaint.setARGB(0xFF, 0x99, 0xC5, 0xF5);
                    } else if (percent < 70) {
                        notchPaint.setARGB(0xFF, 0x66, 0xA9, 0xF0);
                    } else if (percent < 90) {
                        notchPaint.setARGB(0xFF, 0x33, 0x8C, 0xEB);
                    } else {
                        notchPaint.setARGB(0xFF, 0x00, 0x70, 0xE7);
                    }
                }
            }
            // Example: notch 6 starts at 60 + 6 * 25.67, about 214, and spans 18 units.
            float x = viewNotchMargin + i * (notchWidth + notchSpacing);
            float y = 66;
            RectF rect = new RectF(x, y, x + notchWidth, y + notchHeight);
            mCanvas.drawRoundRect(rect, 15, 15, notchPaint);
        }
    }

    public void drawTime(String time, int notchIndex, Paint textPaint){
        float timePosX = viewNotchMargin + notchIndex * (notchWidth + notchSpacing);
        Rect mBounds = new Rect();
        textPaint.getTextBounds(time, 0, time.length(), mBounds);
        // Shifts the text left by half its extra width so it is centered on the notch. A 40 unit
        // wide label at notch 0 starts at 60 - 11 = 49 and is centered at 69, the notch's middle.
        timePosX = timePosX - (mBounds.width() - notchWidth) / 2;
        mCanvas.drawText(time, timePosX, 126, textPaint);
    }

    public void drawLegend() {
        String farStr = getContext().getResources().getString(R.string.LiveTracking_far);
        String closeStr = getContext().getResources().getString(R.string.LiveTracking_close);
        // The far label is right-aligned, ending at 150, and the close label is left-aligned,
        // starting at 418.8. They flank the bar from 164.4 to 404.4 with about 14 units of gap on
        // each side.
        mCanvas.drawText(farStr, 150, 172, mFarPaint);
        mCanvas.drawText(closeStr, 418.8f, 172, mNearPaint);

        Paint legendPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
        // Gradient coordinates are in the scaled canvas units and run from x 0 to 404.4, so the
        // bar shows only the part from 164.4 on and ends on the second color at its right edge.
        Shader shader = new LinearGradient(0, 0, 404.4f, 0, Color.argb(255, 255, 255, 255), Color.argb(255, 0, 112, 231), Shader.TileMode.MIRROR);
        legendPaint.setShader(shader);

        float x = 164.4f;
        float y = 162;
        RectF rect = new RectF(x, y, 404.4f, y + 10);
        mCanvas.drawRoundRect(rect, 5, 5, legendPaint);
    }
}
