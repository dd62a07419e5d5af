package com.prirovia.mindsetengine.classes;

import android.content.Context;

import com.prirovia.mindsetengine.Globals;

/**
 * A sparkle of the burst that greets a new reading: it flies out from the centre of its area,
 * fading, and then flies out again.
 */
public class MSCenterSparkle extends MSSparkleParticle {
    float dx, dy;

    public MSCenterSparkle(Context context) {
        super(context);
    }

    @Override
    protected void start() {
        age = 0;
        life = 20 + Globals.random.nextInt(20);
        double angle = 2 * Math.PI * Globals.random.nextDouble();
        float speed = areaWidth / 2f / life;
        dx = (float) Math.cos(angle) * speed;
        dy = (float) Math.sin(angle) * speed;
        setX((areaWidth - side) / 2f);
        setY((areaHeight - side) / 2f);
    }

    @Override
    public void update() {
        super.update();
        if (age > 0) {
            setX(getX() + dx);
            setY(getY() + dy);
        }
        setAlpha(1 - progress());
    }
}
