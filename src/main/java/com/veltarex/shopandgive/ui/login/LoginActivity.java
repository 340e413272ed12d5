/*
 * Hosts a two-tab pager with the sign-up page at index 0 and the sign-in page at index 1. Tab and
 * page selection are kept in step by two listeners, each acting only when the positions differ.
 * The pages array holds the fragments: the adapter hands them out and overwrites entries with
 * whichever instance is actually attached, so onSaveInstanceState can read the typed email and
 * password from them and configureUI can write them back after recreation. An intent extra picks
 * the starting tab, and Close hides the keyboard before finishing.
 */
package com.veltarex.shopandgive.ui.login;

import android.content.Intent;
import android.os.Bundle;
import android.support.design.widget.TabLayout;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentStatePagerAdapter;
import android.support.v4.view.ViewPager;
import android.support.v7.app.AppCompatActivity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageButton;

import com.veltarex.shopandgive.R;
import com.veltarex.shopandgive.util.Logger;
import com.veltarex.shopandgive.util.Util;

/**
 * Implements a host class for sign up and sign in fragments
 */
public class LoginActivity extends AppCompatActivity implements ViewPager.OnPageChangeListener {

    /**
     * Boolean intent extra; when it is absent it defaults to true, which opens the sign-up tab.
     */
    public static final String ARG_SIGNUP_KEY = "ARG_SIGNUP";

    /** Result Code Constants */
    public static final int RESULT_OK_SIGNED_UP = 70002;
    public static final int RESULT_OK_SIGNED_IN = 70001;

    /**
     * Fragments are created once per activity instance. The adapter hands these objects out, or
     * the ones the fragment manager restored, and keeps this array on the live pages, so the save
     * and restore code reaches them through it.
     */
    private String logTag = this.getClass().getSimpleName();

    /**
     * References to all active pages
     */
    private Fragment[] pages = {new SignUpFragment(), new SignInFragment()};

    private TabLayout tabLayout;
    private ViewPager viewPager;
    private PagerAdapter pagerAdapter;
    private ImageButton btnClose;

    /**
     * Keys shared by onSaveInstanceState and the restore branch of configureUI; both sides must
     * use the same key or the restore quietly falls back to its defaults.
     */
    public static final String KEY_SELECTED_TAB = "SELECTED_TAB";
    public static final String KEY_SIGN_UP_EMAIL = "SIGN_UP_EMAIL";
    public static final String KEY_SIGN_UP_PASSWORD = "SIGN_UP_PASSWORD";
    public static final String KEY_SIGN_IN_EMAIL = "SIGN_IN_EMAIL";
    public static final String KEY_SIGN_IN_PASSWORD = "SIGN_IN_PASSWORD";

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_login);
        overridePendingTransition(R.anim.slide_bottom_enter, R.anim.hold_position_500); // Custom entry animation
        configureUI(savedInstanceState);
    }


    @Override
    protected void onStart() {
        super.onStart();
    }


    @Override
    public void onSaveInstanceState(Bundle savedState){
        super.onSaveInstanceState(savedState);
        savedState.putInt(KEY_SELECTED_TAB, tabLayout.getSelectedTabPosition()); // Save the currently selected tab

        // Save each page views data
        String signUpEmail =  ((SignUpFragment)pages[0]).getEmail();
        // The casts rely on index 0 holding the sign-up page and index 1 the sign-in page;
        // reordering pages makes them throw ClassCastException here and in configureUI.
        String signUpPassword =  ((SignUpFragment)pages[0]).getPassword();
        String signInEmail =  ((SignInFragment)pages[1]).getEmail();
        String signInPassword =  ((SignInFragment)pages[1]).getPassword();

        savedState.putString(KEY_SIGN_UP_EMAIL, signUpEmail);
        savedState.putString(KEY_SIGN_UP_PASSWORD, signUpPassword);
        savedState.putString(KEY_SIGN_IN_EMAIL, signInEmail);
        savedState.putString(KEY_SIGN_IN_PASSWORD, signInPassword);
    }


    @Override
    public void onResume() {
        super.onResume();
    }


    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
    }


    private void configureUI(Bundle savedInstanceState) {
        btnClose = (ImageButton) findViewById(R.id.btnClose);
        btnClose.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Util.hideKeyboard(LoginActivity.this);
                finish();
            }
        });

        boolean viewSignUp = getIntent().getBooleanExtra(ARG_SIGNUP_KEY, true);
        // Inverted again by ^ 1 below: with viewSignUp true, selectedPage is 1 and the tab is 1 ^
        // 1 = 0, the sign-up page; with false, it is 0 ^ 1 = 1, the sign-in page.
        int selectedPage = (viewSignUp) ? 1 : 0;
        tabLayout =(TabLayout)findViewById(R.id.tabLayout);
        tabLayout.setOnTabSelectedListener(new TabLayout.OnTabSelectedListener() {
            @Override
            public void onTabSelected(TabLayout.Tab tab) {
                // This guard and its twin in onPageSelected stop the tab and pager listeners from
                // triggering each other without end.
                if (tab.getPosition() != viewPager.getCurrentItem()) {
                    viewPager.setCurrentItem(tab.getPosition());
                }
            }


            @Override
            public void onTabUnselected(TabLayout.Tab tab) {
                // Do nothing
            }


            @Override
            public void onTabReselected(TabLayout.Tab tab) {
                // Do nothing
            }
        });

        // Assigned before any tab is selected below, because selecting a tab runs onTabSelected,
        // which reads viewPager.
        viewPager = (ViewPager)findViewById(R.id.viewPager);
        pagerAdapter = new PagerAdapter(getSupportFragmentManager());
        viewPager.setAdapter(pagerAdapter);

        if (savedInstanceState != null) {
            // Restore the previously selected tab
            int savedTabPosition = savedInstanceState.getInt(KEY_SELECTED_TAB, (selectedPage ^ 1));
            tabLayout.getTabAt(savedTabPosition).select();
            viewPager.setCurrentItem(savedTabPosition);

            // Restore each page views data
            ((SignUpFragment)pages[0]).setEmail(savedInstanceState.getString(KEY_SIGN_UP_EMAIL, ""));
            ((SignUpFragment)pages[0]).setPassword(savedInstanceState.getString(KEY_SIGN_UP_PASSWORD, ""));
            ((SignInFragment)pages[1]).setEmail(savedInstanceState.getString(KEY_SIGN_IN_EMAIL, ""));
            ((SignInFragment)pages[1]).setPassword(savedInstanceState.getString(KEY_SIGN_IN_PASSWORD, ""));
        } else {
            // Set the screen defaults
            tabLayout.getTabAt(selectedPage ^ 1).select();
            viewPager.setCurrentItem(selectedPage ^ 1);
        }

        // Registered only after the initial selection, so the setCurrentItem calls above do not
        // reach onPageSelected.
        viewPager.addOnPageChangeListener(this);
    }


    @Override
    public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {
        Logger.e(logTag, "Position " +  position + " Offset " + positionOffset + " Pages " + pages.length);
    }


    @Override
    public void onPageSelected(int position) {
        if (tabLayout.getSelectedTabPosition() != position ) {
            tabLayout.getTabAt(position).select();
        }
    }


    @Override
    public void onPageScrollStateChanged(int state) {
        // Do Nothing
    }


    /**
     * Keeps the pages array pointing at the fragments that are actually attached, which the save
     * and restore code depends on.
     */
    private class PagerAdapter extends FragmentStatePagerAdapter {
        public PagerAdapter(FragmentManager manager) {
            super(manager);
        }


        @Override
        public Fragment getItem(int position) {
            // Hands out the instance prepared in pages; FragmentStatePagerAdapter asks for it only
            // when it holds no fragment for that position.
            return pages[position];
        }


        /**
         * A recreated activity gets back the pages the fragment manager restored, not those from
         * getItem, so the array is pointed at whichever page is live.
         */
        @Override
        public Object instantiateItem(ViewGroup container, int position) {
            pages[position] = (Fragment) super.instantiateItem(container, position);
            return pages[position];
        }


        @Override
        public int getCount() {
            // Fixed at two to match the pages array, which getItem indexes directly.
            return 2;
        }
    }
}
