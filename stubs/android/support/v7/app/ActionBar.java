// Stand-in for Android's appcompat (android.support.v7.app.ActionBar), which no registry here serves:
// the members the app calls, passed on to the platform's android.app.ActionBar (nothing happens
// when the window has no action bar).
package android.support.v7.app;

import android.graphics.drawable.Drawable;
import android.view.View;

/**
 * A concrete wrapper in this stub; appcompat's ActionBar is abstract.
 */
public class ActionBar {

    /**
     * Extends the platform LayoutParams here so it can go straight to the platform bar;
     * appcompat's class extends ViewGroup.MarginLayoutParams.
     */
    public static class LayoutParams extends android.app.ActionBar.LayoutParams {
        public LayoutParams(int width, int height, int gravity) {
            super(width, height, gravity);
        }
    }

    private final android.app.ActionBar bar;

    ActionBar(android.app.ActionBar bar) {
        this.bar = bar;
    }

    public void setDisplayShowTitleEnabled(boolean enabled) {
        if (bar != null) bar.setDisplayShowTitleEnabled(enabled);
    }

    public void setHomeButtonEnabled(boolean enabled) {
        if (bar != null) bar.setHomeButtonEnabled(enabled);
    }

    public void setDisplayHomeAsUpEnabled(boolean enabled) {
        if (bar != null) bar.setDisplayHomeAsUpEnabled(enabled);
    }

    public void setDisplayUseLogoEnabled(boolean enabled) {
        if (bar != null) bar.setDisplayUseLogoEnabled(enabled);
    }

    public void setDisplayShowCustomEnabled(boolean enabled) {
        if (bar != null) bar.setDisplayShowCustomEnabled(enabled);
    }

    public void setBackgroundDrawable(Drawable drawable) {
        if (bar != null) bar.setBackgroundDrawable(drawable);
    }

    public void setIcon(int resId) {
        if (bar != null) bar.setIcon(resId);
    }

    public void setIcon(Drawable icon) {
        if (bar != null) bar.setIcon(icon);
    }

    public void setTitle(CharSequence title) {
        if (bar != null) bar.setTitle(title);
    }

    public void setSubtitle(CharSequence subtitle) {
        if (bar != null) bar.setSubtitle(subtitle);
    }

    public void setCustomView(View view, LayoutParams layoutParams) {
        if (bar != null) bar.setCustomView(view, layoutParams);
    }
}
