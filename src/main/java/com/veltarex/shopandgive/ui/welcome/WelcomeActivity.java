/*
 * Runs the first-launch walkthrough: three pages in a ViewPager with a page indicator that follows
 * swipes, where the last page offers sign-in, sign-up or skipping. Skipping starts a chain of
 * service calls. The merchant list is fetched first, and only its success starts the popular and
 * featured requests. Each response sets a completion flag and caches its data, and
 * checkCallsComplete opens Main once all three flags are set. A failed merchant list stops the
 * chain with an error message, while failures of the later calls still count as complete. In test
 * builds, every resume asks for a service configuration until one is stored.
 */
package com.veltarex.shopandgive.ui.welcome;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Build;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentStatePagerAdapter;
import android.support.v4.view.ViewPager;
import android.support.v7.app.AppCompatActivity;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.ImageButton;

import com.veltarex.shopandgive.R;
import com.veltarex.shopandgive.model.MerchantList;
import com.veltarex.shopandgive.service.ServiceListener;
import com.veltarex.shopandgive.service.ServiceMethod;
import com.veltarex.shopandgive.service.ServiceProvider;
import com.veltarex.shopandgive.service.ServiceResponse;
import com.veltarex.shopandgive.ui.Main;
import com.veltarex.shopandgive.ui.custom.Pager;
import com.veltarex.shopandgive.ui.login.LoginActivity;
import com.veltarex.shopandgive.util.BuildSettings;
import com.veltarex.shopandgive.util.CacheStore;
import com.veltarex.shopandgive.util.Constants;
import com.veltarex.shopandgive.util.Util;
import com.veltarex.shopandgive.util.error.ErrorManager;
import com.veltarex.shopandgive.util.error.TGMError;

import java.util.ArrayList;
import java.util.List;

public class WelcomeActivity extends AppCompatActivity implements ViewPager.OnPageChangeListener, ServiceListener {

    private ViewPager viewPager;
    private List<Fragment> pages;
    private ScreenSlidePagerAdapter pagerAdapter;
    private Pager pager;

    /**
     * Completion flags for the three setup calls; skipToMain resets them and serviceCallComplete
     * sets them.
     */
    private boolean merchantList;
    private boolean popular;
    private boolean featured;

    /**
     * The configuration picker, kept so that a resume while it is open does not stack another.
     */
    private AlertDialog configurationPicker;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_welcome);
        configureUI();
    }

    @Override
    protected void onStart() {
        super.onStart();
    }

    @Override
    protected void onResume() {
        super.onResume();
        initBuildSettings();
    }

    private void initBuildSettings() {

        // If this is a test build, check whether the configuration has been picked

        if (!Constants.TEST)
            return;

        // The picker appears only when no configuration is stored and no picker from an earlier
        // resume is still on screen, so repeated resumes do not stack dialogs.
        if (BuildSettings.getConfiguration(this) == null
                && (configurationPicker == null || !configurationPicker.isShowing())) {
            final String[] options = BuildSettings.getBuildSettingOptions(this);

            AlertDialog.Builder builder = new AlertDialog.Builder(this);
            builder.setTitle("Please pick a service configuration");
            builder.setItems(options, new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    String item = options[which];
                    BuildSettings.initBuildSettings(WelcomeActivity.this, item);
                }
            });

            // The dialog cannot be cancelled, so the only way out is to pick one of the options.
            builder.setCancelable(false);
            configurationPicker = builder.show();
        }

    }

    private void configureUI() {

        // Draw an opaque black status bar
        if (Build.VERSION.SDK_INT >= 21) {
            Window window = getWindow();
            window.clearFlags(WindowManager.LayoutParams.FLAG_TRANSLUCENT_STATUS);
            window.addFlags(WindowManager.LayoutParams.FLAG_DRAWS_SYSTEM_BAR_BACKGROUNDS);
            window.setStatusBarColor(getResources().getColor(R.color.black));
        }

        // The fragments are created once and the adapter reuses them; their order in the list is
        // the page order.
        pages = new ArrayList<>();

        pages.add(new WelcomeOneFragment());
        pages.add(new WelcomeTwoFragment());
        pages.add(new WelcomeLoginFragment());

        viewPager = findViewById(R.id.viewPager);
        pagerAdapter = new ScreenSlidePagerAdapter(getSupportFragmentManager());
        viewPager.setAdapter(pagerAdapter);
        // With three pages, a limit of 3 keeps every page attached while the user swipes.
        viewPager.setOffscreenPageLimit(3);
        viewPager.addOnPageChangeListener(this);

        pager = findViewById(R.id.pager);
        pager.setTotalPages(pages.size());
        pager.setCurrentPage(0);

        ImageButton btnClose = findViewById(R.id.btnClose);
        btnClose.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                skipToMain();
            }
        });
    }

    @Override
    public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {
        // Moves the indicator ahead once a swipe is more than halfway to the next page. For
        // example, position 0 with offset 0.6 shows page 1, while on the last page (position 2)
        // the indicator stays where it is.
        if (positionOffset > 0.5 && position < (pages.size() - 1)) {
            pager.setCurrentPage(position + 1);
        } else {
            pager.setCurrentPage(position);
        }
    }

    @Override
    public void onPageScrollStateChanged(int state) {

    }

    @Override
    public void onPageSelected(int position) {
        pager.setCurrentPage(position);
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // The login fragment starts LoginActivity through this activity, so the result arrives
        // here. Only the result code is checked, not the request code.
        if (resultCode == LoginActivity.RESULT_OK_SIGNED_IN || resultCode == LoginActivity.RESULT_OK_SIGNED_UP) {
            Intent mainIntent = new Intent(WelcomeActivity.this, Main.class);
            mainIntent.putExtra("SHOW_SPLASH", false);
            startActivity(mainIntent);
            finish();
        }
    }

    /**
     * Public so that the login page's not-now button can call it. Resetting the flags lets a retry
     * after a failed merchant list start from scratch.
     */
    public void skipToMain() {

        Util.showProgressHUD(this, getString(R.string.msg_setting_up));

        merchantList = false;
        popular = false;
        featured = false;

        // Kick off the merchant list call; the others follow once it completes
        ServiceProvider.getMerchantsList(this, this, true);
    }

    private void checkCallsComplete() {
        // Check whether all calls are complete
        if (merchantList && popular && featured) {
            Util.hideProgressHUD();
            // Continue to the main screen
            CacheStore.setWelcomeShown(WelcomeActivity.this, true);
            Intent mainIntent = new Intent(WelcomeActivity.this, Main.class);
            mainIntent.putExtra("SHOW_SPLASH", false);
            startActivity(mainIntent);
            finish();
        }
    }

    @Override
    public void serviceResponseSuccess(ServiceResponse response) {
        serviceCallComplete(response);
    }

    @Override
    public void serviceResponseError(ServiceResponse response) {

        // Every error is logged, whichever call failed.
        ErrorManager.logError(response.getError(), response.getError().getMessage(), null);

        // Without the merchant list the chain cannot go on. The HUD is hidden, an error is shown,
        // and the user stays on this screen and can try again.
        if (response.getRequest().getMethod() == ServiceMethod.MERCHANTS_LIST) {
            Util.hideProgressHUD();
            ErrorManager.displayError(this, TGMError.ERR_SERVICE_WELCOME_GET_MERCHANT_LIST_FAILED);
        } else {
            serviceCallComplete(response);
        }
    }

    private void serviceCallComplete(ServiceResponse response) {
        switch (response.getRequest().getMethod()) {
            case MERCHANTS_LIST:
                merchantList = true;
                // The raw response and the parsed list are both cached, and the has-data flag is
                // set, before the follow-up calls start.
                CacheStore.cacheServiceResult(this, ServiceMethod.MERCHANTS_LIST, response.getRawResult());
                CacheStore.setHasMerchantData(this, true);
                MerchantList merchants = (MerchantList) response.getResult();
                CacheStore.setMerchantList(this, merchants);

                // Now kick off popular and featured calls
                ServiceProvider.getPopular(this, this, true);
                ServiceProvider.getFeatured(this, this, true);
                break;
            case POPULAR:
                // A failed call caches nothing, but its flag is still set, so setup finishes
                // without that data.
                popular = true;
                if (!response.isError())
                    CacheStore.setPopular(this, (List) response.getResult());
                break;
            case RECOMMENDED:
                if (!response.isError())
                    CacheStore.setRecommended(this, (List) response.getResult());
                featured = true;
                break;
            default:
                break;
        }

        // Runs after every response, so the screen moves on only when the last of the three flags
        // is set.
        checkCallsComplete();
    }

    private class ScreenSlidePagerAdapter extends FragmentStatePagerAdapter {

        public ScreenSlidePagerAdapter(FragmentManager fm) {
            super(fm);
        }

        /**
         * Returns the fragment instance built in configureUI instead of creating a new one.
         */
        @Override
        public Fragment getItem(int position) {
            return pages.get(position);
        }

        @Override
        public int getCount() {
            return pages.size();
        }
    }
}
