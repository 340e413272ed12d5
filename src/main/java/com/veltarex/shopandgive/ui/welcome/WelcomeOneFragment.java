/*
 * Shows the first walkthrough page from a static layout and reports it to analytics as the current
 * screen on each resume.
 */
package com.veltarex.shopandgive.ui.welcome;

import android.content.Context;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.veltarex.shopandgive.R;
import com.veltarex.shopandgive.TGMApplication;

public class WelcomeOneFragment extends Fragment {

    private View rootView;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Inflate the layout for this fragment
        rootView = inflater.inflate(R.layout.fragment_welcome_one, container, false);
        // The view is inflated without being attached to the container, because the pager adds it
        // itself.
        configureUI();
        return rootView;
    }

    @Override
    public void onResume() {
        super.onResume();
        TGMApplication.analytics.setCurrentScreen(this.getActivity(), "Welcome One", getClass().getSimpleName());
    }

    /**
     * Gives the application context in place of the null the base class returns while the fragment
     * has no host.
     */
    @Override
    public Context getContext() {
        return super.getContext() != null ? super.getContext() : TGMApplication.getAppContext();
    }

    private void configureUI() {

    }
}
