package com.prirovia.mindsetengine.fragments;

import android.app.Fragment;

/**
 * Base of the engine's screens; TAG names the screen in the fragment manager.
 */
public class BaseFragment extends Fragment {
    public String TAG;
}
