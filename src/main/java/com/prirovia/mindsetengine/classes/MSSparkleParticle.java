package com.prirovia.mindsetengine.classes;

import android.content.Context;
import android.view.ViewGroup;
import android.widget.ImageView;

import com.prirovia.mindsetengine.Globals;

/**
 * A sparkle of the main screen: it flares up and fades at a random place of its area, then starts
 * again somewhere else. update() advances it by one frame.
 */
public class MSSparkleParticle extends ImageView {
    protected int areaWidth, areaHeight, side;
    protected int age, life;

    public MSSparkleParticle(Context context) {
        super(context);
    }

    public void initialize(int width, int height, int drawableId) {
        areaWidth = width;
        areaHeight = height;
        side = Math.max(1, Math.min(width, height) / 8);
        ViewGroup.LayoutParams params = getLayoutParams();
        params.width = side;
        params.height = side;
        setLayoutParams(params);
        setImageResource(drawableId);
        setAlpha(0f);
        start();
        // spread the first flares over about three seconds
        age = -Globals.random.nextInt(50);
    }

    protected void start() {
        age = 0;
        life = 15 + Globals.random.nextInt(30);
        setX(Globals.random.nextInt(Math.max(1, areaWidth - side)));
        setY(Globals.random.nextInt(Math.max(1, areaHeight - side)));
    }

    /** The part of its life that has passed, 0 to 1. */
    protected float progress() {
        return Math.max(0, age) / (float) life;
    }

    public void update() {
        if (++age >= life)
            start();
        float t = progress();
        setAlpha((float) Math.sin(Math.PI * t));
        setScaleX(0.3f + t);
        setScaleY(0.3f + t);
        setRotation(90 * t);
    }
}
