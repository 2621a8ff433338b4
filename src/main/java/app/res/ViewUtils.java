/*
 * Static helpers for views and drawables. They turn any drawable into a bitmap, read accent and
 * primary colors from the current theme, convert dp to pixels, rotate a drawable at draw time, and
 * run short fade and rotate animations. The three fade helpers cancel any running ViewCompat
 * animation before starting their own. The property-animator helpers take their durations from
 * DurationRes.
 */
package app.res;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.LayerDrawable;
import android.util.TypedValue;
import android.view.View;
import android.view.ViewConfiguration;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;

import androidx.core.view.ViewCompat;

import androidx.interpolator.view.animation.FastOutSlowInInterpolator;

public abstract class ViewUtils {

    /**
     * Returns a BitmapDrawable's own bitmap without copying it when it has one; otherwise draws
     * the drawable into a new ARGB bitmap of its intrinsic size. Null input returns null.
     */
    public static Bitmap drawableToBitmap(Drawable drawable) {
        Bitmap bitmap;
        if (drawable == null) {
            return null;
        } else if (drawable instanceof BitmapDrawable) {
            BitmapDrawable bitmapDrawable = (BitmapDrawable) drawable;
            if (bitmapDrawable.getBitmap() != null) {
                return bitmapDrawable.getBitmap();
            }
        }
        // Drawables with no intrinsic size, such as plain colors, are drawn into a 1x1 bitmap,
        // since createBitmap rejects a zero or negative size.
        if (drawable.getIntrinsicWidth() <= 0 || drawable.getIntrinsicHeight() <= 0) {
            bitmap = Bitmap.createBitmap(1, 1, Bitmap.Config.ARGB_8888);
        } else {
            bitmap = Bitmap.createBitmap(drawable.getIntrinsicWidth(), drawable.getIntrinsicHeight(), Bitmap.Config.ARGB_8888);
        }
        Canvas canvas = new Canvas(bitmap);
        // The bounds must cover the canvas, or the drawable would draw at whatever bounds it had
        // before.
        drawable.setBounds(0, 0, canvas.getWidth(), canvas.getHeight());
        drawable.draw(canvas);
        return bitmap;
    }

    public static int getColorAccent(Context context) {
        TypedValue typedValue = new TypedValue();
        context.getTheme().resolveAttribute(android.R.attr.colorAccent, typedValue, true);
        // With resolveRefs true, data holds the final color value; if the attribute does not
        // resolve, data keeps its default of zero.
        return typedValue.data;
    }

    public static int getThemeAccent(Context context) {
        int themeAccentAttr = ThemeAttrRes.themeAccentAttr;
        TypedValue typedValue = new TypedValue();
        context.getTheme().resolveAttribute(themeAccentAttr, typedValue, true);
        return typedValue.data;
    }

    public static int getColorPrimary(Context context) {
        TypedValue typedValue = new TypedValue();
        context.getTheme().resolveAttribute(android.R.attr.colorPrimary, typedValue, true);
        return typedValue.data;
    }

    /**
     * Scales dp by display density and rounds the result: at density 2.0, 8.3 dp gives 16.6, which
     * rounds to 17 px.
     */
    public static int dpToPx(Context context, float dp) {
        return Math.round(TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, dp, context.getResources().getDisplayMetrics()));
    }

    public static Drawable rotateDrawable(final Drawable drawable, final float degrees) {
        // Zero degrees returns the original drawable unchanged and skips the wrapper.
        if (degrees == 0.0f) {
            return drawable;
        }
        return new LayerDrawable(new Drawable[]{drawable}) {
            @Override // android.graphics.drawable.LayerDrawable
            public void draw(Canvas canvas) {
                canvas.save();
                // Rotation pivots on the centre of the wrapped drawable's intrinsic size, not its
                // bounds; save and restore keep the rotation from affecting later drawing on the
                // same canvas.
                canvas.rotate(degrees, ((float) drawable.getIntrinsicWidth()) / 2.0f, ((float) drawable.getIntrinsicHeight()) / 2.0f);
                super.draw(canvas);
                canvas.restore();
            }
        };
    }

    /**
     * Shows the pressed state for one tap timeout, then clears it and fires the click, much like a
     * real tap.
     */
    public static void pressAndClick(final View view) {
        view.setPressed(true);
        view.postDelayed(new Runnable() {
            @Override // java.lang.Runnable
            public void run() {
                view.setPressed(false);
                view.performClick();
            }
        }, (long) ViewConfiguration.getTapTimeout());
    }

    /**
     * Fades to transparent over the short duration, then either detaches the view from its parent
     * or hides it with GONE; with remove set and no parent, the view stays attached but fully
     * transparent.
     */
    public static void fadeOutAndRemove(final View view, final boolean remove) {
        ViewCompat.animate(view).cancel();
        ViewCompat.animate(view).alpha(0.0f).withLayer().setDuration(view.getContext().getResources().getInteger(DurationRes.shortDuration)).setInterpolator(new FastOutSlowInInterpolator()).withEndAction(new Runnable() {
            @Override // java.lang.Runnable
            public void run() {
                if (remove) {
                    ViewGroup viewGroup = (ViewGroup) view.getParent();
                    if (viewGroup != null) {
                        viewGroup.removeView(view);
                    }
                } else {
                    view.setVisibility(View.GONE);
                }
            }
        }).start();
    }

    /**
     * With animate false the duration is zero, so the rotation is applied without visible motion.
     */
    public static void rotateTo(final View view, final float degrees, boolean animate) {
        ViewCompat.animate(view).rotation(degrees).withLayer().setDuration(animate ? (long) view.getContext().getResources().getInteger(DurationRes.longDuration) : 0L).setInterpolator(new FastOutSlowInInterpolator()).start();
    }

    /**
     * Makes the view visible at once, then plays the fade-in animation after the given delay in
     * milliseconds.
     */
    public static void fadeInView(View view, long delay) {
        ViewCompat.animate(view).cancel();
        view.setVisibility(View.VISIBLE);
        Animation loadAnimation = AnimationUtils.loadAnimation(view.getContext(), AnimRes.fadeIn);
        loadAnimation.setStartOffset(delay);
        view.startAnimation(loadAnimation);
    }

    /**
     * Behaves like rotateTo with a target of zero degrees.
     */
    public static void resetRotation(final View view, boolean animate) {
        ViewCompat.animate(view).rotation(0.0f).withLayer().setDuration(animate ? (long) view.getContext().getResources().getInteger(DurationRes.longDuration) : 0L).setInterpolator(new FastOutSlowInInterpolator()).start();
    }

    public static void fadeOutAndHide(final View view, final long delay) {
        ViewCompat.animate(view).cancel();
        // Visibility is set first so that a hidden view is shown while it fades out; GONE follows
        // only when the animation ends.
        view.setVisibility(View.VISIBLE);
        Animation loadAnimation = AnimationUtils.loadAnimation(view.getContext(), AnimRes.fadeOut);
        loadAnimation.setStartOffset(delay);
        loadAnimation.setAnimationListener(new Animation.AnimationListener() {
            @Override // android.view.animation.Animation.AnimationListener
            public void onAnimationEnd(Animation animation) {
                view.setVisibility(View.GONE);
            }

            @Override // android.view.animation.Animation.AnimationListener
            public void onAnimationStart(Animation animation) {
            }

            @Override // android.view.animation.Animation.AnimationListener
            public void onAnimationRepeat(Animation animation) {
            }
        });
        view.startAnimation(loadAnimation);
    }
}
