package com.prirovia.mindsetengine.classes;

import android.animation.ObjectAnimator;
import android.animation.ValueAnimator;
import android.content.Context;
import android.view.ViewGroup;
import android.widget.ImageView;

import com.prirovia.mindsetengine.Globals;

/**
 * A cloud that drifts slowly across its band and back.
 */
public class MSCloud extends ImageView {

    public MSCloud(Context context) {
        super(context);
    }

    /** ratio is the image's width over its height; the cloud is as high as its band. */
    public void initialize(int width, int height, int drawableId, float ratio) {
        ViewGroup.LayoutParams params = getLayoutParams();
        params.height = height;
        params.width = (int) (height * ratio);
        setLayoutParams(params);
        setImageResource(drawableId);
        ObjectAnimator drift = ObjectAnimator.ofFloat(this, "x", -params.width, width);
        drift.setDuration(40000 + Globals.random.nextInt(40000));
        drift.setRepeatCount(ValueAnimator.INFINITE);
        drift.setRepeatMode(ValueAnimator.REVERSE);
        drift.start();
    }
}
