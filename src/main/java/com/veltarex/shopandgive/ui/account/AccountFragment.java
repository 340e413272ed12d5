/*
 * Shows the giver's account summary from cached data and sends its three buttons to the
 * achievements screen, the causes screen or a donation-history request. onCreateView inflates the
 * layout, then configureUI binds the labels and buttons and fills them once from CacheStore;
 * onResume does not refresh them. The history button shows a progress HUD and starts an
 * asynchronous donations request with this fragment as listener. The two ServiceListener callbacks
 * then hide the HUD and either open DonationHistoryActivity, show a no-donations popup or report
 * an error. Both callbacks ignore responses for any other ServiceMethod.
 */
package com.veltarex.shopandgive.ui.account;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.TextView;

import com.veltarex.shopandgive.R;
import com.veltarex.shopandgive.TGMApplication;
import com.veltarex.shopandgive.model.DonationHistory;
import com.veltarex.shopandgive.model.Profile;
import com.veltarex.shopandgive.service.ServiceListener;
import com.veltarex.shopandgive.service.ServiceMethod;
import com.veltarex.shopandgive.service.ServiceProvider;
import com.veltarex.shopandgive.service.ServiceResponse;
import com.veltarex.shopandgive.ui.Main;
import com.veltarex.shopandgive.util.CacheStore;
import com.veltarex.shopandgive.util.Util;
import com.veltarex.shopandgive.util.error.ErrorManager;
import com.veltarex.shopandgive.util.error.TGMError;

public class AccountFragment extends Fragment implements View.OnClickListener, ServiceListener {

    //UI
    protected View rootView;

    /**
     * Summary labels are filled only when a cached profile exists; otherwise they keep whatever
     * text the layout gives them.
     */
    private TextView lblTotalDonations;
    private TextView lblAmountRaised;
    private TextView lblAchievements;

    /**
     * onClick compares the clicked view's id against these buttons to choose an action, and all
     * three use this fragment as their listener.
     */
    private Button btnDonationHistory;
    private Button btnViewAchievements;
    private Button btnViewCauses;

    /********************************************************************************************************************
     * FRAGMENT BOILERPLATE
     ********************************************************************************************************************/

    @Override
    public void onCreate(Bundle savedInstanceState) {

        super.onCreate(savedInstanceState);

        // Set the name of this screen for analytics
        TGMApplication.analytics.setCurrentScreen(getActivity(),"My Account", AccountFragment.class.getSimpleName());

    }

    /**
     * Only defers to the superclass, so returning to this screen leaves the summary labels as
     * configureUI set them.
     */
    @Override
    public void onResume() {

        super.onResume();

    }

    /**
     * The view is inflated without attaching it to the container, because the fragment manager
     * adds the returned view itself; configureUI needs rootView to be set first.
     */
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        // Inflate the layout for this fragment
        rootView = inflater.inflate(R.layout.fragment_account, container, false);

        // Configure UI
        configureUI();

        return rootView;

    }

    /**
     * Looks up every view through rootView, so it can only run after inflation in onCreateView.
     */
    private void configureUI() {

        lblTotalDonations = (TextView)rootView.findViewById(R.id.lblTotalDonations);
        lblAmountRaised = (TextView)rootView.findViewById(R.id.lblAmountRaised);
        lblAchievements = (TextView)rootView.findViewById(R.id.lblAchievements);

        btnDonationHistory = (Button)rootView.findViewById(R.id.btnDonationHistory);
        btnViewAchievements = (Button)rootView.findViewById(R.id.btnViewAchievements);
        btnViewCauses = (Button)rootView.findViewById(R.id.btnViewCauses);

        btnDonationHistory.setOnClickListener(this);
        btnViewAchievements.setOnClickListener(this);
        btnViewCauses.setOnClickListener(this);

        // The profile comes from the local cache, not the network; with no cached profile the
        // three labels are left untouched.
        Profile profile = CacheStore.getProfile(getContext());
        if(profile != null) {
            lblTotalDonations.setText(Util.formatInt(profile.getTotalDonationCount()));
            // The donation amount is cast to float before it is formatted as currency.
            lblAmountRaised.setText(Util.formatCurrency((float)profile.getTotalDonationAmount()));
            int completed = CacheStore.getAttainedAchievementsCount(getContext());
            // The total is the size of the cached achievement list, or 0 when none is cached;
            // CacheStore.getAchievements is read twice, once for the null check and once for the
            // size.
            int total = CacheStore.getAchievements(getContext())!=null? CacheStore.getAchievements(getContext()).size() : 0;
            // For example, 3 attained achievements out of 10 cached ones displays 3/10.
            lblAchievements.setText(completed+"/"+total);
        }

    }

    /********************************************************************************************************************
     * BUTTON HANDLER
     ********************************************************************************************************************/

    @Override
    public void onClick(View v) {
        // Dispatches on the clicked view's id; a click from any other view does nothing.
        if (v.getId() == btnViewAchievements.getId()) {
            ((Main)getActivity()).switchToAchievements();
        }
        else if (v.getId() == btnDonationHistory.getId()) {
            // With no cached profile there is no giver to ask for, so the button does nothing.
            if (CacheStore.getProfile(getContext()) == null) {
                return;
            }
            // The HUD stays up until one of the two service callbacks hides it.
            Util.showProgressHUD(getContext());
            // The history screen is opened only after page 1 of the donations arrives; it receives
            // that first page and fetches further pages itself.
            ServiceProvider.getDonations(getContext(), this, CacheStore.getProfile(getContext()).getId(), 1);
        }
        else if (v.getId() == btnViewCauses.getId()) {
            // Opens the causes list straight away; that activity reads the cached profile itself,
            // so no request is made here.
            startActivity(new Intent(getContext(), CausesActivity.class));
        }
    }

    /********************************************************************************************************************
     * DONATIONS
     ********************************************************************************************************************/

    @Override
    public void serviceResponseSuccess(ServiceResponse response) {
        // Only donations responses are handled here; all others are ignored.
        if (response.getRequest().getMethod() == ServiceMethod.DONATIONS) {
            try {

                // The HUD is hidden before parsing, so it is gone even when parsing throws and the
                // catch shows an error.
                Util.hideProgressHUD();
                DonationHistory donations = new DonationHistory(response.getRawResult());
                // An empty first page shows a popup instead of opening an empty history screen.
                if (donations.getDonations().size() == 0) {
                    Util.showPopupMessage(getContext(), getString(R.string.title_no_donations),
                                          getString(R.string.msg_no_donations), getString(R.string.ok));
                }
                else {
                    Intent intent = new Intent(getContext(), DonationHistoryActivity.class);
                    // The DonationHistory is passed as a parcelable extra, which
                    // DonationHistoryActivity reads back with getParcelableExtra under the same
                    // key.
                    intent.putExtra(DonationHistoryActivity.ARG_DONATION_HISTORY, donations);
                    startActivity(intent);
                }

            }
            catch (Exception e) {
                // Any exception in the try block, including one from building or starting the
                // intent, is reported with the invalid-response error.
                ErrorManager.displayAndLogError(getContext(), TGMError.ERR_SERVICE_DONATIONS_RESPONSE_INVALID, "Failed to parse donations response", e);
            }
        }
    }

    @Override
    public void serviceResponseError(ServiceResponse response) {
        if (response.getRequest().getMethod() == ServiceMethod.DONATIONS) {

            Util.hideProgressHUD();

            // Attempt to display a standard error, if not handle this one
            if (!ErrorManager.displayIfStandardError(getContext(), response.getError())) {
                // Only errors that displayIfStandardError did not handle are logged here and then
                // shown with the generic donations error.
                ErrorManager.logError(response.getError(), "Failed to retrieve donations", null);
                ErrorManager.displayError(getContext(), TGMError.ERR_SERVICE_DONATIONS_FAILED_GENERIC);
            }

        }
    }

    /********************************************************************************************************************
     * UTIL
     ********************************************************************************************************************/

    @Override
    public Context getContext() {

        // Fall back to the application context when the fragment has no context
        return super.getContext() != null ? super.getContext() : TGMApplication.getAppContext();

    }

}
