/*
 * Maps a kit status code to the text, symbol, color, shape and map marker used to display it.
 * Integer codes are converted by fromInt, then each lookup method switches on the enum separately,
 * so a new status has to be handled in every switch. getKitStatusDrawable combines
 * getDrawableColor and getDrawableForSize into one tinted layered drawable.
 */
package ca.vallania.gpsiris.services.utils;

import android.app.Activity;
import android.content.res.Resources;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.GradientDrawable;
import android.graphics.drawable.LayerDrawable;

import androidx.core.content.ContextCompat;

import ca.vallania.gpsiris.R;

public class KitStatusHelper {

    public enum KitStatusCode {
        /**
         * fromInt matches on these integers, which run from 0 to 7 in declaration order.
         */
        STOPPED(0),
        IDLE(1),
        MOVING(2),
        LOC_UNKNOWN(3),
        COMM_TROUBLE(4),
        SPEEDING(5),
        MOVING_ENGINE_OFF(6),
        MOVED_ENGINE_OFF(7);

        private int value;

        KitStatusCode(int value) {
            this.value = value;
        }

        public int getValue() {
            return value;
        }

        // from the integer value return the KitStatusCode value
        public static KitStatusCode fromInt(int value) {
            // Linear search over the constants; an unmatched integer such as 9 or -1 falls back to
            // COMM_TROUBLE instead of failing.
            for (KitStatusCode statusValue : KitStatusCode.values()) {
                if (statusValue.getValue() == value) {
                    return statusValue;
                }
            }

            return KitStatusCode.COMM_TROUBLE;
        }
    }

    /**
     * Chooses between the small circle or square drawables and the single large drawable with a
     * colored border.
     */
    public enum DrawableSize {
        SMALL(0),
        LARGE(1);

        private int value;

        DrawableSize(int value) {
            this.value = value;
        }
    }

    public String getStatus (Activity activity, KitStatusCode statusCode) {
        Resources res = activity.getResources();
        String result = "";

        // MOVING and SPEEDING share the speed label; COMM_TROUBLE and anything unhandled get the
        // communication-error label.
        switch (statusCode) {
            case STOPPED:
                result = res.getString(R.string.park);
                break;
            case IDLE:
                result = res.getString(R.string.idle);
                break;
            case MOVING:
            case SPEEDING:
                result = res.getString(R.string.speed);
                break;
            case LOC_UNKNOWN:
                result = res.getString(R.string.location_error);
                break;
            case MOVING_ENGINE_OFF:
                result = res.getString(R.string.moving_engine_off);
                break;
            case MOVED_ENGINE_OFF:
                result = res.getString(R.string.moved_engine_off);
                break;
            case COMM_TROUBLE:
            default:
                result = res.getString(R.string.comm_error);
                break;
        }

        return result;
    }

    public String getStatusSymbol (Activity activity, KitStatusCode statusCode) {
        Resources res = activity.getResources();
        // Starts as the literal "0", which is what MOVING and SPEEDING return because the switch
        // has no case for them.
        String result = "0";

        switch (statusCode) {
            case IDLE:
                result = res.getString(R.string.idle_symbol);
                break;
            case STOPPED:
                result = res.getString(R.string.park_symbol);
                break;
            case MOVING_ENGINE_OFF:
            case MOVED_ENGINE_OFF:
                result = res.getString(R.string.move_engine_off_symbol);
                break;
            case LOC_UNKNOWN:
                result = res.getString(R.string.location_error_symbol);
                break;
            case COMM_TROUBLE:
                result = res.getString(R.string.comm_error_symbol);
                break;
        }

        return result;
    }

    public Drawable getKitStatusDrawable(Activity activity, DrawableSize drawableSize, KitStatusCode statusCode) {
        int drawableColor = getDrawableColor(statusCode);
        Resources res = activity.getResources();
        // The casts assume the resource is a LayerDrawable whose outer_shape and inner_shape
        // layers are GradientDrawables.
        LayerDrawable drawable = (LayerDrawable) res.getDrawable(getDrawableForSize(drawableSize, statusCode), null);
        // mutate gives this drawable its own state, so recoloring it does not change other
        // drawables loaded from the same resource.
        drawable.mutate();

        // Only the large drawable gets its outer border stroked in the status color; both sizes
        // get the inner fill.
        if (drawableSize == DrawableSize.LARGE) {
            GradientDrawable outerShape = (GradientDrawable) drawable.findDrawableByLayerId(R.id.outer_shape);
            int borderWidth = res.getDimensionPixelSize(R.dimen.kit_status_drawable_stroke_width);
            // ContextCompat.getColor turns the color resource id from getDrawableColor into an
            // ARGB value.
            outerShape.setStroke(borderWidth, ContextCompat.getColor(activity, drawableColor));
        }

        GradientDrawable innerShape = (GradientDrawable) drawable.findDrawableByLayerId(R.id.inner_shape);
        innerShape.setColor(ContextCompat.getColor(activity, drawableColor));

        return drawable;
    }

    public int getDrawableColor (KitStatusCode statusCode) {
        int drawableColor;

        // The engine-off statuses reuse other colors: MOVING_ENGINE_OFF takes the idle color and
        // MOVED_ENGINE_OFF takes the park color.
        switch (statusCode) {
            case STOPPED:
                drawableColor = R.color.kitStatusParkColor;
                break;
            case IDLE:
                drawableColor = R.color.kitStatusIdleColor;
                break;
            case MOVING:
                drawableColor = R.color.kitStatusMovingColor;
                break;
            case SPEEDING:
                drawableColor = R.color.kitStatusSpeedingColor;
                break;
            case LOC_UNKNOWN:
                drawableColor = R.color.kitStatusLocationColor;
                break;
            case MOVING_ENGINE_OFF:
                drawableColor = R.color.kitStatusIdleColor;
                break;
            case MOVED_ENGINE_OFF:
                drawableColor = R.color.kitStatusParkColor;
                break;
            case COMM_TROUBLE:
            default:
                drawableColor = R.color.kitStatusCommColor;
                break;
        }

        return drawableColor;
    }

    public int getDrawableForSize (DrawableSize size, KitStatusCode statusCode) {
        int drawable;

        // SMALL picks a shape by status, while LARGE uses one drawable for every status and relies
        // on getKitStatusDrawable for the color.
        switch (size) {
            case SMALL:
                drawable = getSmallDrawableShape(statusCode);
                break;
            case LARGE:
                drawable = R.drawable.kit_status_large_drawable;
                break;
            default:
                drawable = R.color.kitStatusSpeedingColor;
                break;
        }

        return drawable;
    }

    public int getSmallDrawableShape (KitStatusCode statusCode) {
        int drawable;
        // Circle for the stopped, idle and error statuses, square for those involving movement.
        switch (statusCode) {
            case STOPPED:
            case IDLE:
            case LOC_UNKNOWN:
            case COMM_TROUBLE:
                drawable = R.drawable.kit_status_small_drawable_circle;
                break;
            case MOVING:
            case SPEEDING:
            case MOVING_ENGINE_OFF:
            case MOVED_ENGINE_OFF:
                drawable = R.drawable.kit_status_small_drawable_square;
                break;
            default:
                drawable = R.drawable.kit_status_small_drawable_square;
                break;
        }
        return drawable;
    }

    public int getMarkerDrawable(KitStatusCode statusCode) {
        int markerIcon;

        // IDLE and MOVING_ENGINE_OFF share the idle marker; MOVED_ENGINE_OFF, LOC_UNKNOWN and
        // COMM_TROUBLE all fall through to the error marker.
        switch (statusCode) {
            case STOPPED:
                markerIcon = R.drawable.park_map_marker;
                break;
            case IDLE:
            case MOVING_ENGINE_OFF:
                markerIcon = R.drawable.idle_map_marker;
                break;
            case MOVING:
                markerIcon = R.drawable.moving_map_marker;
                break;
            case SPEEDING:
                markerIcon = R.drawable.speeding_map_marker;
                break;
            default:
                markerIcon = R.drawable.error_map_marker;
                break;
        }

        return markerIcon;
    }
}
