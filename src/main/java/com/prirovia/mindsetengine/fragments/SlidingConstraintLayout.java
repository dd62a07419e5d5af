/*
 * Root layout that the engine's screen layouts inflate, with no behaviour of its own.
 */
package com.prirovia.mindsetengine.fragments;

import android.content.Context;
import android.util.AttributeSet;

import androidx.constraintlayout.widget.ConstraintLayout;

/**
 * Root layout of the engine's screens.
 */
public class SlidingConstraintLayout extends ConstraintLayout {
    /**
     * The layout inflater calls this constructor when it builds the view from XML.
     */
    public SlidingConstraintLayout(Context context, AttributeSet attrs) {
        super(context, attrs);
    }
}
