/*
 * Shows a giver's donations page by page, starting from the first page that the caller passes in
 * the intent as a parcelable DonationHistory. Each row shows the date, merchant, amount and a
 * status swatch, and tapping a row opens a popup with the same details. When scrolling brings the
 * last donation into view and DonationHistory reports more pages, the activity requests the next
 * page for the cached profile. It sets a loading flag so that further scroll events do not send
 * duplicate requests. serviceResponseSuccess merges each new page into the same DonationHistory
 * and then refreshes the adapter. A report-missing button opens a web page from build settings.
 */
package com.veltarex.shopandgive.ui.account;

import android.os.Bundle;
import android.support.v4.content.ContextCompat;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.Toolbar;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.TextView;

import com.veltarex.shopandgive.R;
import com.veltarex.shopandgive.TGMApplication;
import com.veltarex.shopandgive.model.Donation;
import com.veltarex.shopandgive.model.DonationHistory;
import com.veltarex.shopandgive.model.Profile;
import com.veltarex.shopandgive.service.ServiceListener;
import com.veltarex.shopandgive.service.ServiceMethod;
import com.veltarex.shopandgive.service.ServiceProvider;
import com.veltarex.shopandgive.service.ServiceResponse;
import com.veltarex.shopandgive.ui.custom.TGMLinearLayout;
import com.veltarex.shopandgive.util.BuildSettings;
import com.veltarex.shopandgive.util.CacheStore;
import com.veltarex.shopandgive.util.Util;
import com.veltarex.shopandgive.util.error.ErrorManager;
import com.veltarex.shopandgive.util.error.TGMError;

import java.util.Date;

public class DonationHistoryActivity extends AppCompatActivity implements ServiceListener {

    /********************************************************************************************************************
     * CONSTANTS
     ********************************************************************************************************************/

    public static final String ARG_DONATION_HISTORY = "DONATION_HISTORY";

    /********************************************************************************************************************
     * FIELDS
     ********************************************************************************************************************/

    private DonationHistory donations;
    /**
     * True while a next-page request is in flight; the scroll listener sets it and the success and
     * error callbacks clear it.
     */
    private boolean loading;

    //UI
    private Button btnReportMissing;
    private RecyclerView recyclerView;
    private DonationHistoryAdapter adapter;
    private TGMLinearLayout linearLayoutManager;

    /********************************************************************************************************************
     * ACTIVITY BOILERPLATE
     ********************************************************************************************************************/

    @Override
    protected void onCreate(Bundle savedInstanceState) {

        super.onCreate(savedInstanceState);
        // The layout must be set before the findViewById calls for the toolbar and in configureUI.
        setContentView(R.layout.activity_donation_history);

        // Set up toolbar
        Toolbar toolbar = (Toolbar)findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);
        findViewById(R.id.navLogo).setVisibility(View.GONE);
        ((TextView)findViewById(R.id.navTitle)).setText(getString(R.string.title_donation_history));
        // The up arrow enabled here is handled by onSupportNavigateUp.
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);

        // Configure UI
        configureUI(savedInstanceState);

        // Set the name of this screen for analytics
        TGMApplication.analytics.setCurrentScreen(this, "Donation History", getClass().getSimpleName());

    }

    @Override
    public boolean onSupportNavigateUp() {
        // Up just finishes this activity and returns to the account screen that started it.
        finish();
        return true;
    }

    private void configureUI(Bundle savedInstanceState) {

        // This is the one DonationHistory that the adapter and scroll listener read and into which
        // later pages are merged.
        donations = getIntent().getParcelableExtra(ARG_DONATION_HISTORY);

        btnReportMissing = (Button)findViewById(R.id.btnReportMissing);
        btnReportMissing.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The URL is taken from the build settings for this context and opened through
                // Util.browseUrl.
                Util.browseUrl(DonationHistoryActivity.this, BuildSettings.getBuildSettings(DonationHistoryActivity.this).getMissingDonationUrl());
            }
        });

        recyclerView = (RecyclerView)findViewById(R.id.recyclerView);
        linearLayoutManager = new TGMLinearLayout(this);
        recyclerView.setLayoutManager(linearLayoutManager);
        adapter = new DonationHistoryAdapter();
        recyclerView.setAdapter(adapter);
        // Pagination is driven by scrolling rather than by a footer row, and the check runs on
        // every scroll event.
        recyclerView.addOnScrollListener(new RecyclerView.OnScrollListener() {
            @Override
            public void onScrolled(RecyclerView recyclerView, int dx, int dy) {
                super.onScrolled(recyclerView, dx, dy);
                if (loading) {
                    // Already loading new data
                    return;
                }
                // Fires when the last loaded donation is the last visible item; with 20 donations
                // loaded, it waits for position 19.
                if (linearLayoutManager.findLastVisibleItemPosition() == donations.getDonations().size()-1) {
                    if (donations.canFetchMore()) {
                        // Fetch more data!
                        loading = true;
                        Util.showProgressHUD(DonationHistoryActivity.this);
                        Profile profile = CacheStore.getProfile(DonationHistoryActivity.this);
                        // The next page is the current page plus one, so the first request after
                        // the page from AccountFragment asks for page 2; the profile id is read
                        // from the cache at this moment.
                        ServiceProvider.getDonations(DonationHistoryActivity.this, DonationHistoryActivity.this, profile.getId(), donations.getCurrentPage()+1);
                    }
                }
            }
        });

    }

    /********************************************************************************************************************
     * DONATIONS
     ********************************************************************************************************************/

    @Override
    public void serviceResponseSuccess(ServiceResponse response) {

        // Only donations responses are handled here; all others are ignored.
        if (response.getRequest().getMethod() == ServiceMethod.DONATIONS) {
            try {
                // The HUD is hidden before parsing, so it is gone even if parsing throws.
                Util.hideProgressHUD();
                // The raw page is merged into the DonationHistory that the adapter reads, and then
                // the whole list is redrawn.
                donations.addDonations(response.getRawResult());
                adapter.notifyDataSetChanged();
                loading = false;
            }
            catch (Exception e) {
                // Parsing failures are reported with the invalid-response error.
                ErrorManager.displayAndLogError(this, TGMError.ERR_SERVICE_DONATIONS_RESPONSE_INVALID, "Failed to parse donations response", e);
            }
        }

    }

    @Override
    public void serviceResponseError(ServiceResponse response) {

        if (response.getRequest().getMethod() == ServiceMethod.DONATIONS) {

            // The HUD is hidden first, whichever error path follows.
            Util.hideProgressHUD();

            // Attempt to display a standard error, if not handle this one
            if (!ErrorManager.displayIfStandardError(this, response.getError())) {
                // Only errors that displayIfStandardError did not handle are logged here and then
                // shown with the generic donations error.
                ErrorManager.logError(response.getError(), "Failed to retrieve donations", null);
                ErrorManager.displayError(this, TGMError.ERR_SERVICE_DONATIONS_FAILED_GENERIC);
            }

            // Cleared after an error as well, so a later scroll to the end can send the request
            // again.
            loading = false;

        }

    }

    /********************************************************************************************************************
     * RECYCLER VIEW
     ********************************************************************************************************************/

    private class DonationHistoryHolder extends RecyclerView.ViewHolder implements View.OnClickListener {

        /**
         * Row views filled by onBindViewHolder; viewStatus shows the status only through its
         * background drawable.
         */
        public TextView lblName;
        public TextView lblDate;
        public TextView lblAmount;
        public View viewStatus;

        public DonationHistoryHolder(View itemView) {
            super(itemView);
            lblName = (TextView)itemView.findViewById(R.id.lblName);
            lblDate = (TextView)itemView.findViewById(R.id.lblDate);
            lblAmount = (TextView)itemView.findViewById(R.id.lblAmount);
            viewStatus = itemView.findViewById(R.id.viewStatus);
            // The whole row is clickable, not just its labels.
            itemView.setOnClickListener(this);
        }

        @Override
        public void onClick(View v) {

            // Get the current transaction
            int position = getAdapterPosition();
            // A row tapped before the next layout after new data has no position yet.
            if (position == RecyclerView.NO_POSITION) {
                return;
            }
            // Adapter positions map directly to donation indices because this list has no header
            // row.
            Donation donation = donations.getDonations().get(position);

            // Build the popup text
            String title = "Donation - " + Util.dateToString(new Date(donation.getDate()), "dd/MM/yyyy");
            // The status's toString is lower-cased for display, and the merchant sits on its own
            // first line above the amount and status.
            String message = donation.getMerchant() + "\nAmount : " + Util.formatCurrency((float)donation.getAmount()) + "\nStatus : " + donation.getStatus().toString().toLowerCase();

            // Display the popup
            Util.showPopupMessage(DonationHistoryActivity.this, title, message, getString(R.string.ok));

        }

    }

    private class DonationHistoryAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {

        public DonationHistoryAdapter() {

        }

        @Override
        public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {

            // Every row uses the same cell layout, so viewType is ignored.
            View itemView = LayoutInflater.from(DonationHistoryActivity.this).inflate(R.layout.cell_donation_history, parent, false);
            return new DonationHistoryHolder(itemView);

        }

        @Override
        public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {

            // Positions index the loaded donations directly; getItemCount keeps them in range.
            Donation donation = donations.getDonations().get(position);

            DonationHistoryHolder donationHolder = (DonationHistoryHolder)holder;
            donationHolder.lblDate.setText(Util.dateToString(new Date(donation.getDate()), "dd/MM/yyyy"));
            donationHolder.lblName.setText(donation.getMerchant());
            donationHolder.lblAmount.setText(Util.formatCurrency((float)donation.getAmount()));
            // Only the three listed statuses set a background; any other status leaves whatever
            // background the recycled view last had.
            switch (donation.getStatus()) {
                case CONFIRMED:
                    donationHolder.viewStatus.setBackground(ContextCompat.getDrawable(DonationHistoryActivity.this, R.drawable.status_confirmed));
                    break;
                case PENDING:
                    donationHolder.viewStatus.setBackground(ContextCompat.getDrawable(DonationHistoryActivity.this, R.drawable.status_pending));
                    break;
                case DECLINED:
                    donationHolder.viewStatus.setBackground(ContextCompat.getDrawable(DonationHistoryActivity.this, R.drawable.status_declined));
                    break;
            }

        }

        @Override
        public int getItemCount() {

            // Counts only the loaded donations; there is no loading row, so the progress HUD is
            // the only sign that a fetch is running.
            return donations.getDonations().size();

        }

    }

}
