/*
 * Shows the last walkthrough page, which has three buttons. Sign-up and sign-in both start
 * LoginActivity and differ only in the ARG_SIGNUP extra, while not-now hands over to the host's
 * skipToMain. LoginActivity is started from the host activity, so WelcomeActivity.onActivityResult
 * receives the login result. Each resume also reports this page as the current analytics screen.
 */
package com.veltarex.shopandgive.ui.welcome;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;

import com.veltarex.shopandgive.R;
import com.veltarex.shopandgive.TGMApplication;
import com.veltarex.shopandgive.ui.login.LoginActivity;

public class WelcomeLoginFragment extends Fragment {

    private View rootView;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Inflate the layout for this fragment
        rootView = inflater.inflate(R.layout.fragment_welcome_login, container, false);
        configureUI();
        return rootView;
    }

    private void configureUI() {

        Button btnSignUp = rootView.findViewById(R.id.btnSignUp);
        btnSignUp.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                Intent intent = new Intent(getActivity(), LoginActivity.class);
                intent.putExtra("ARG_SIGNUP", true);
                // Request code 1 is not checked by the host, which acts on the result code alone.
                getActivity().startActivityForResult(intent, 1);
            }
        });

        Button btnSignIn = rootView.findViewById(R.id.btnSignIn);
        btnSignIn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                Intent intent = new Intent(getActivity(), LoginActivity.class);
                intent.putExtra("ARG_SIGNUP", false);
                getActivity().startActivityForResult(intent, 1);
            }
        });

        Button btnSkip = rootView.findViewById(R.id.btnNotNow);
        // The cast below requires the host activity to be WelcomeActivity.
        btnSkip.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                ((WelcomeActivity) getActivity()).skipToMain();
            }
        });
    }

    @Override
    public void onResume() {
        super.onResume();
        TGMApplication.analytics.setCurrentScreen(this.getActivity(), "Welcome Login", getClass().getSimpleName());
    }

    /**
     * Falls back to the application context when the base class has none, for example while the
     * fragment is not attached to an activity.
     */
    @Override
    public Context getContext() {
        return super.getContext() != null ? super.getContext() : TGMApplication.getAppContext();
    }

}
