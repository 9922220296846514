/*
 * Draws five concentric circles centred in the view and highlights one of them according to a
 * proximity percentage, with a logo in the centre and a footsteps mark in the highlighted ring.
 * setProximityPercent only stores the value, and onDraw maps it to a level from 0 to 5. onDraw
 * then draws the circles from largest to smallest: the circle matching the level gets a blue
 * radial gradient and the rest are filled white. Then come the logo, which is white at level 5 and
 * blue otherwise, and the footsteps for levels 1 to 4. All sizes come from the view's shorter side
 * divided into 13 units.
 */
package ca.vallania.gpsiris.ui.control;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.RadialGradient;
import android.graphics.RectF;
import android.graphics.Shader;
import android.util.AttributeSet;
import android.view.View;

import ca.vallania.gpsiris.services.utils.SVGParser;

public class ProximityCircles extends View {
    /**
     * Cached logo path already scaled and centred for the current size; reset to null when the
     * size changes.
     */
    private Path mVolbackLogo;
    private float offSetCenters = 0;
    private Paint mCircleStrokePaint;
    private Paint mLogoBluePaint;
    private Paint mCircleFillPaint;
    private Paint mCircleWhitePaint;
    private Paint mBackgroundPaint;
    private float mSplitSize;
    private float mShortSide;
    private float mWidth;
    private float mHeight;
    /**
     * Holds the canvas passed to onDraw so that the helper methods can draw on it; it is only
     * meaningful during that call.
     */
    private Canvas mCanvas;
    private Path mFootSteps;
    private int proximityPercent;
    private float mScaledHeight;

    public ProximityCircles(Context context, AttributeSet attrs) {
        super(context, attrs);
        init();
    }

    /**
     * Does not invalidate the view, so the new value appears only at the next draw.
     */
    public void setProximityPercent(int proximityPercent) {
        this.proximityPercent = proximityPercent;
    }

    private void init() {
        mCircleStrokePaint = new Paint(Paint.ANTI_ALIAS_FLAG);
        mBackgroundPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
        mCircleFillPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
        mCircleWhitePaint = new Paint(Paint.ANTI_ALIAS_FLAG);
        mLogoBluePaint = new Paint(Paint.ANTI_ALIAS_FLAG);

        mCircleStrokePaint.setStyle(Paint.Style.STROKE);
        mCircleFillPaint.setStyle(Paint.Style.FILL);
        mCircleWhitePaint.setStyle(Paint.Style.FILL);
        mLogoBluePaint.setStyle(Paint.Style.FILL);

        // Outline colour for every circle; the fills are drawn 1 px inside each outline.
        mCircleStrokePaint.setARGB(255, 225, 232, 241);
        mBackgroundPaint.setColor(Color.TRANSPARENT);
        mCircleFillPaint.setColor(Color.BLUE);
        mCircleWhitePaint.setColor(Color.WHITE);

        mLogoBluePaint.setARGB(255, 0, 112, 231);

        // The 3 px stroke is centred on the radius, and the fill at radius - 1 covers its inner
        // part, leaving about 2.5 px of outline visible.
        mCircleStrokePaint.setStrokeWidth(3f);
        mBackgroundPaint.setTextSize(6);
    }

    @Override
    public void draw(Canvas canvas) {
        super.draw(canvas);
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        mCanvas = canvas;
        // A new size needs the logo scaled and centred again.
        if (mWidth != getWidth() || mHeight != getHeight())
            mVolbackLogo = null;
        mWidth = getWidth();
        mHeight = getHeight();
        // Circles are sized from the shorter side so that they fit in a non-square view.
        mShortSide =  mWidth < mHeight ? mWidth : mHeight;
        mCanvas.drawRect(0, 0, mShortSide, mShortSide, mBackgroundPaint);
        // With a 260 px short side a unit is 20 px, and margins of 2 to 10 units give radii of
        // 110, 90, 70, 50 and 30 px.
        mSplitSize = mShortSide / 13;

        // Percent 0 or below gives level 0, so no circle is highlighted. Otherwise 1-24 gives 1,
        // 25-49 gives 2, 50-69 gives 3, 70-89 gives 4 and 90 or more gives 5; for example, 60
        // gives level 3.
        int totalProximity = 0;
        if(proximityPercent > totalProximity){
            if(proximityPercent < 25){
                totalProximity = 1;
            }else if(proximityPercent < 50){
                totalProximity = 2;
            }else if(proximityPercent < 70){
                totalProximity = 3;
            }else if(proximityPercent < 90){
                totalProximity = 4;
            }else{
                totalProximity = 5;
            }
        }
        // Larger circles are drawn first and each smaller white disc covers their middle. A
        // highlighted circle therefore shows as a ring down to the next radius, except the
        // innermost, which shows as a full disc.
        drawCircleWithMargin(2 * mSplitSize, totalProximity == 1, totalProximity);
        drawCircleWithMargin(4 * mSplitSize, totalProximity == 2, totalProximity);
        drawCircleWithMargin(6 * mSplitSize, totalProximity == 3, totalProximity);
        drawCircleWithMargin(8 * mSplitSize, totalProximity == 4, totalProximity);
        drawCircleWithMargin(10 * mSplitSize, totalProximity == 5, totalProximity);
        // The logo is one unit less 5 px wide, which is 15 px at a 20 px unit. It turns white at
        // level 5 because it then sits on the darkest gradient.
        addVolbackLogoWithSize(mSplitSize-5, totalProximity == 5);
        if(totalProximity > 0 && totalProximity < 5){
            // No footsteps at level 0 or 5; at level 5 the highlighted disc holds the logo.
            addFootStepsWithSize(mSplitSize / 2.2f, totalProximity);
        }
    }

    private void drawCircleWithMargin(float margin, boolean whiteBackground, int circleLevel){
        // The radius comes from the short side, but the centre is the centre of the whole view.
        float radius = (mShortSide - margin) / 2;
        float x = mWidth / 2;
        float y = mHeight / 2;
        mCanvas.drawCircle(x, y, radius, mCircleStrokePaint);
        if(whiteBackground){
            mCanvas.drawCircle(x, y, radius - 1, circleColors(circleLevel));
        }else{
            mCanvas.drawCircle(x, y, radius - 1, mCircleWhitePaint);
        }
    }

    /**
     * Level 1 has the faintest alpha pair (26/51) and level 5 the strongest (204/255); any level
     * other than 1 to 4 gets the level-5 colours. A new Paint and shader are built on each call,
     * centred on the view with radius height / 3.
     */
    private Paint circleColors(int circleLevel) {
        Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
        if(circleLevel == 1){
            paint.setShader(new RadialGradient(getWidth() / 2, getHeight() / 2, getHeight() / 3, Color.argb(26, 2, 145, 255),
                    Color.argb(51, 0, 112, 231), Shader.TileMode.MIRROR));
        }else if(circleLevel == 2){
            paint.setShader(new RadialGradient(getWidth() / 2, getHeight() / 2, getHeight() / 3, Color.argb(77, 2, 145, 255),
                    Color.argb(102, 0, 112, 231), Shader.TileMode.MIRROR));
        }else if(circleLevel == 3){
            paint.setShader(new RadialGradient(getWidth() / 2, getHeight() / 2, getHeight() / 3, Color.argb(128, 2, 145, 255),
                    Color.argb(153, 0, 112, 231), Shader.TileMode.MIRROR));
        }else if(circleLevel == 4){
            paint.setShader(new RadialGradient(getWidth() / 2, getHeight() / 2, getHeight() / 3, Color.argb(179, 2, 145, 255),
                    Color.argb(204, 0, 112, 231), Shader.TileMode.MIRROR));
        }else{
            paint.setShader(new RadialGradient(getWidth() / 2, getHeight() / 2, getHeight() / 3, Color.argb(204, 2, 145, 255),
                    Color.argb(255, 0, 112, 231), Shader.TileMode.MIRROR));
        }
        return paint;
    }

    private void addVolbackLogoWithSize(float size, boolean whiteLogo) {
        // Built from the size and centre at the first draw, and again after the view changes size.
        // Other draws reuse the cached path unchanged.
        if (mVolbackLogo == null) {
            mVolbackLogo = new Path();
            Path path = new Path();
            path.addPath(SVGParser.parsePath("m85.425 0.196c-8.777 0.79-18.053 3.576-29.459 8.85-27.26 \n" +
                    "12.603-46.788 37.719-54.413 69.983-1.463 6.188-2.122 24.848-0.955 27.028l0.999 1.868 \n" +
                    "16.114-0.308 16.114-0.309 1.096 4.8c1.597 6.993 5.321 18.839 7.33 23.316 3.668 8.175 \n" +
                    "4.428 9.689 8.394 16.723 6.653 11.8 17.787 27.509 28.207 39.798 5.17 6.098 17.364 \n" +
                    "18.163 18.357 18.163 1.353 0 12.749-11.637 20.76-21.2 3.318-3.96 6.792-8.1 7.72-9.2 \n" +
                    "7.184-8.515 21.188-31.896 26.354-44 4.439-10.402 4.44-10.4-5.739-10.4h-7.971l-4.444 \n" +
                    "9c-8.321 16.855-18.12 31.462-31.127 46.4-5.817 6.681-5.482 6.704-11.755-0.796-42.673-51.021-51.204-90.537-24.952-115.58 \n" +
                    "24.022-22.913 65.035-12.198 74.665 19.506 2.18 7.176 2.329 7.067-9.718 7.067h-10.328l-2.699-4.2c-17.569-27.338-54.278-8.467-45.832 \n" +
                    "23.561 3.07 11.643 11.509 26.626 21.052 37.38l3.14 3.538 4.164-5.004c8.894-10.688 15.32-21.717 \n" +
                    "18.92-32.475l1.606-4.8 27.4-0.211c21.615-0.166 27.418 3e-3 27.485 0.8 0.433 5.159-3.617 21.415-7.626 \n" +
                    "30.611-5.969 13.692-11.521 24.05-19.298 36-2.999 4.608-14.518 20.373-15.491 21.2-0.258 0.22-1.908 \n" +
                    "2.2-3.666 4.4-10.13 12.681-30.441 34-32.392 34-2.515 0-25.475-24.406-38.381-40.8-15.153-19.247-30.497-45.959-35.614-62-2.771-8.684-2.364-8.373-10.952-8.388-10.706-0.019-10.343-0.973-5.322 \n" +
                    "13.988 11.488 34.234 50.195 87.159 84.743 115.87 6.186 5.141 5.113 5.769 26.363-15.444 12.126-12.105 \n" +
                    "16.166-16.437 22.751-24.397 1.76-2.127 3.659-4.338 4.22-4.913 2.115-2.165 13.964-18.327 18.897-25.773 \n" +
                    "19.755-29.826 30.653-60.612 29.926-84.545l-0.243-8-16.729-0.4-16.728-0.4-1.852-7.368c-16.281-64.759-105.49-65.047-122.75-0.397-2.085 \n" +
                    "7.81-1.616 7.473-10.016 7.198l-7.127-0.233 0.102-4.8c0.351-16.425 15.431-40.805 32.577-52.666 41.952-29.023 100.03-12.314 119.31 34.326 3.085 7.461 3.377 7.64 12 7.367l7.209-0.227 \n" +
                    "0.242-2.478c0.272-2.79-4.833-15.392-9.368-23.122-12.784-21.796-35.192-39.18-58.074-45.052-1.76-0.452-4.729-1.224-6.599-1.716-3.536-0.932-24.329-1.709-30.601-1.144"));

            Matrix m = new Matrix();
            RectF rect = new RectF();
            path.computeBounds(rect, true);
            // The scale factor makes the logo's width equal to size.
            float scaleOffset = size / rect.width();
            // Scaling about the path's own centre leaves that centre in place, so the translation
            // below moves it exactly to the view centre.
            m.setScale(scaleOffset, scaleOffset, rect.centerX(), rect.centerY());
            m.postTranslate(mWidth / 2 - rect.centerX(), mHeight / 2 - rect.centerY());
            path.transform(m, mVolbackLogo);
        }

        if(whiteLogo){
            mCanvas.drawPath(mVolbackLogo, mCircleWhitePaint);
        }else{
            mCanvas.drawPath(mVolbackLogo, mLogoBluePaint);
        }
    }

    private void addFootStepsWithSize(float size, int circleLevel) {
        // Rebuilt on every draw rather than cached, because its position depends on the level.
        mFootSteps = new Path();
        Path path = new Path();
        path.addPath(SVGParser.parsePath("m78.352 0.28477c-4.7854 1.2258-8.9003 5.477-12.043 12.442-1.026 2.2741-3.1122 8.5903-3.1122 9.4223 0 \n" +
                "0.30617-0.12476 0.68773-0.27746 0.8477-0.33755 0.35401-1.088 4.1585-1.5978 8.0982-0.75011 5.8004-0.19978 19.196 0.85918 20.909 0.10792 \n" +
                "0.17452 0.22924 0.67357 0.26981 1.1091 0.10333 1.106 0.89554 2.8523 1.563 3.4459 2.0456 1.8186 25.978 4.0694 27.606 2.5963 1.2189-1.1034 \n" +
                "3.4949-4.8107 4.9224-8.0178 4.9768-11.182 5.648-23.445 1.8818-34.373-3.7395-10.85-12.85-18.33-20.072-16.48m-61.186 48.254c-5.9362 1.8963-12.743 \n" +
                "9.8644-14.916 17.459-0.217 0.75777-0.49905 1.519-0.62688 1.6912-1.3536 1.824-2.1439 14.334-1.2281 19.434 1.2071 6.7215 5.8049 17.598 8.3415 19.733 \n" +
                "0.92271 0.7769 11.009 1.2668 11.706 0.56871 0.11673-0.11635 0.9319-0.23843 1.8114-0.27134 3.9304-0.14582 13.808-1.8179 14.433-2.4432 0.22503-0.22504 \n" +
                "0.69768-1.4842 1.0498-2.798 3.8945-14.52 1.1256-38.182-5.4207-46.324-0.3387-0.42098-1.1412-1.473-1.7834-2.338-3.4084-4.5887-8.3262-6.322-13.367-4.7115m44.683 \n" +
                "24.452c-2.3081 0.31-3.5921 3.3181-4.4605 10.45-2.607 21.415 17.654 29.711 26.606 10.893 1.3269-2.7896 1.9403-4.2473 1.8607-4.4214-0.03023-0.0651 0.0796-0.20283 \n" +
                "0.2434-0.30617 0.90243-0.56717 3.0942-10.811 2.4731-11.56-2.2526-2.7142-19.649-6.0059-26.722-5.056m-35.617 48.579c-1.7226 0.22695-3.5825 0.55111-4.1333 \n" +
                "0.72026-0.55072 0.16916-2.5381 0.66362-4.4169 1.0988-7.1942 1.6663-7.1383 1.5871-5.7544 8.1422 2.0433 9.6776 4.8229 15.349 9.1896 18.751 7.1486 5.5696 17.421 \n" +
                "1.4478 20.516-8.2329 1.5913-4.9764 0.26445-18.113-2.0402-20.202-0.82972-0.75202-8.5463-0.91238-13.361-0.27785"));

        Matrix m = new Matrix();
        RectF rect = new RectF();
        path.computeBounds(rect, true);
        // The footsteps are scaled by height, to size = unit / 2.2, which is about 9.1 px at a 20
        // px unit.
        float scaleOffset = size / rect.height();
        m.setScale(scaleOffset, scaleOffset, rect.centerX(), rect.centerY());
        // The mark is centred (6 - level) units below the view centre, the midpoint of the
        // highlighted ring. At a 20 px unit, level 1 sits 100 px down, between radii 110 and 90,
        // and level 4 sits 40 px down, between radii 50 and 30.
        m.postTranslate(mWidth / 2 - rect.centerX(), (mHeight / 2 + (6 - circleLevel) * mSplitSize) - rect.centerY());
        path.transform(m, mFootSteps);
        mCanvas.drawPath(mFootSteps, mCircleWhitePaint);
    }
}
