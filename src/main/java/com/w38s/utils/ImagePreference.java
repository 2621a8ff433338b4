package com.w38s.utils;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.util.AttributeSet;

import androidx.preference.Preference;

public class ImagePreference extends Preference {

    public ImagePreference(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public void setLabel(CharSequence label, boolean visible) {
        setSummary(visible ? label : null);
    }

    public void setImage(Bitmap image, boolean visible) {
        setIcon(visible ? new BitmapDrawable(getContext().getResources(), image) : null);
    }
}
