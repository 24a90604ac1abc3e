/*
 * Subclasses that handle buttons override onClick and pass this fragment as their views' listener.
 * context is null before onAttach, and nothing here clears it on detach.
 */
package com.dravitia.activity;

import android.app.Activity;
import android.support.v4.app.Fragment;
import android.view.View;

/**
 * The fragment every page extends: it keeps its activity in context from onAttach on, and is the
 * click listener its views are given; a page with no buttons of its own ignores clicks.
 */
public class BaseFragment extends Fragment implements View.OnClickListener {

    protected Activity context;

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        context = activity;
    }

    @Override
    public void onClick(View v) {
    }
}
