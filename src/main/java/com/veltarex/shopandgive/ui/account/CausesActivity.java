/*
 * Lists the cached profile's beneficiaries in a RecyclerView under a single header row, and offers
 * a button that opens the manage-causes web page from build settings. Each cause cell can be
 * expanded to show its donation details. Row 0 is always the header, so a cause row at adapter
 * position p maps to beneficiary index p-1 in both binding and click handling. A static list
 * shared by every instance of the activity records which beneficiaries are expanded.
 * CauseHolder.onClick adds or removes entries as it expands or collapses a row, and
 * onBindViewHolder reads the list to restore the arrow and the detail height when a view is
 * rebound. No network call is made; the screen shows what CacheStore holds at creation.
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
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.veltarex.shopandgive.R;
import com.veltarex.shopandgive.TGMApplication;
import com.veltarex.shopandgive.model.Beneficiary;
import com.veltarex.shopandgive.model.Profile;
import com.veltarex.shopandgive.ui.custom.TGMLinearLayout;
import com.veltarex.shopandgive.util.BuildSettings;
import com.veltarex.shopandgive.util.CacheStore;
import com.veltarex.shopandgive.util.Util;
import com.veltarex.shopandgive.util.glide.GlideApp;

import java.util.ArrayList;
import java.util.List;

public class CausesActivity extends AppCompatActivity {

    /********************************************************************************************************************
     * FIELDS
     ********************************************************************************************************************/

    private Profile profile;

    //UI
    private Button btnAmendCauses;
    private RecyclerView recyclerView;
    private CausesAdapter adapter;
    private TGMLinearLayout linearLayoutManager;

    /**
     * Static, so the expansion state outlives this activity and is shared by all its instances in
     * the process; contains and remove match entries with Beneficiary.equals.
     */
    private static List<Beneficiary> expandedBens = new ArrayList<>();

    /********************************************************************************************************************
     * ACTIVITY BOILERPLATE
     ********************************************************************************************************************/

    @Override
    protected void onCreate(Bundle savedInstanceState) {

        super.onCreate(savedInstanceState);
        // The layout must be set before any findViewById below, including the toolbar lookup and
        // those in configureUI.
        setContentView(R.layout.activity_causes);

        // Set up toolbar
        Toolbar toolbar = (Toolbar)findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);
        // The logo is hidden so the toolbar shows only the screen title.
        findViewById(R.id.navLogo).setVisibility(View.GONE);
        ((TextView)findViewById(R.id.navTitle)).setText(getString(R.string.title_my_causes));
        // The up arrow enabled here is handled by onSupportNavigateUp.
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);

        // Configure UI
        configureUI(savedInstanceState);

        // Set the name of this screen for analytics
        TGMApplication.analytics.setCurrentScreen(this, "Causes", getClass().getSimpleName());

    }

    @Override
    public boolean onSupportNavigateUp(){
        // Up just finishes this activity and returns to whatever started it.
        finish();
        return true;
    }

    private void configureUI(Bundle savedInstanceState) {

        // Read once; the adapter uses this field for both its row count and its binding, and
        // nothing here reloads it, so later cache changes do not reach this screen.
        profile = CacheStore.getProfile(this);

        recyclerView = (RecyclerView)findViewById(R.id.recyclerView);
        linearLayoutManager = new TGMLinearLayout(this);
        recyclerView.setLayoutManager(linearLayoutManager);
        adapter = new CausesAdapter();
        recyclerView.setAdapter(adapter);

        btnAmendCauses = (Button)findViewById(R.id.btnAmendCauses);
        btnAmendCauses.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The URL is taken from the build settings for this context and opened through
                // Util.browseUrl.
                Util.browseUrl(CausesActivity.this, BuildSettings.getBuildSettings(CausesActivity.this).getManageCausesUrl());
            }
        });

    }

    /********************************************************************************************************************
     * ADAPTER
     ********************************************************************************************************************/

    private class HeaderHolder extends RecyclerView.ViewHolder {

        /**
         * The header cell has no bound data, so its holder only wraps the inflated view.
         */
        public HeaderHolder(View itemView) {
            super(itemView);
        }

    }

    /**
     * Holds one beneficiary cell; only the header strip is clickable, and it toggles the details
     * panel below it.
     */
    private class CauseHolder extends RecyclerView.ViewHolder implements View.OnClickListener {

        private LinearLayout layHeader;
        private LinearLayout layDetails;

        public ImageView imgLogo;
        public ImageView imgArrow;
        public TextView lblDonationPercent;
        public TextView lblTotalRaised;
        public TextView lblNumGivers;
        public TextView lblNumDonations;
        public TextView lblName;

        public CauseHolder(View itemView) {

            super(itemView);

            layHeader = (LinearLayout)itemView.findViewById(R.id.layHeader);
            layDetails = (LinearLayout)itemView.findViewById(R.id.layDetails);

            imgLogo = (ImageView)itemView.findViewById(R.id.imgLogo);
            imgArrow = (ImageView)itemView.findViewById(R.id.imgArrow);
            lblDonationPercent = (TextView)itemView.findViewById(R.id.lblDonationPercent);
            lblNumDonations = (TextView)itemView.findViewById(R.id.lblNumDonations);
            lblTotalRaised = (TextView)itemView.findViewById(R.id.lblTotalRaised);
            lblNumGivers = (TextView)itemView.findViewById(R.id.lblNumGivers);
            lblName = (TextView)itemView.findViewById(R.id.lblName);

            layHeader.setOnClickListener(this);

        }

        @Override
        public void onClick(View v) {

            // Expansion is judged from the details panel's current height, not from expandedBens,
            // so a panel at height 0 counts as collapsed.
            boolean isExpanded = layDetails.getHeight()>0;
            if (isExpanded) {
                imgArrow.setImageResource(R.drawable.purple_arrow_down);
                Util.collapse(layDetails);
                // The adapter position is offset by one for the header row; for example, position
                // 3 maps to beneficiary index 2.
                expandedBens.remove(profile.getBeneficiaries().get(getAdapterPosition()-1));
            }
            else {
                imgArrow.setImageResource(R.drawable.purple_arrow_up);
                Util.expand(layDetails);
                // Recording the beneficiary lets onBindViewHolder restore the expanded state when
                // this row is rebound or recycled.
                expandedBens.add(profile.getBeneficiaries().get(getAdapterPosition()-1));
            }

        }

    }

    private class CausesAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {

        /**
         * The header uses type 0 and causes use type 1; getItemViewType returns the header type
         * only for position 0.
         */
        private static final int VIEW_HEADER = 0;
        private static final int VIEW_CAUSE = 1;

        public CausesAdapter() {

        }

        @Override
        public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {

            // Any view type other than VIEW_CAUSE gets the header layout.
            if (viewType == VIEW_CAUSE) {
                View itemView = LayoutInflater.from(CausesActivity.this).inflate(R.layout.cell_cause, parent, false);
                return new CauseHolder(itemView);
            }
            else {
                View itemView = LayoutInflater.from(CausesActivity.this).inflate(R.layout.cell_causes_header, parent, false);
                return new HeaderHolder(itemView);
            }

        }

        @Override
        public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {

            // Position 0 is the header, which needs no binding.
            if (position > 0) {
                Beneficiary beneficiary = profile.getBeneficiaries().get(position - 1);
                CauseHolder causeHolder = (CauseHolder) holder;
                // Glide loads the logo asynchronously into the ImageView of this recycled holder.
                GlideApp.with(CausesActivity.this).load(beneficiary.getLogoUrl()).into(causeHolder.imgLogo);

                causeHolder.lblName.setText(beneficiary.getName());
                // The percentage is shown with a trailing percent sign, so 25 displays as 25%.
                causeHolder.lblDonationPercent.setText(beneficiary.getPercentage() + "%");
                causeHolder.lblNumGivers.setText(beneficiary.getTotalGiverCount() + "");
                causeHolder.lblTotalRaised.setText(Util.formatCurrency((float) beneficiary.getTotalDonationAmount()));
                causeHolder.lblNumDonations.setText(beneficiary.getTotalDonationCount() + "");

                final boolean isExpanded = expandedBens.contains(beneficiary);
                causeHolder.imgArrow.setImageDrawable(ContextCompat.getDrawable(causeHolder.itemView.getContext(),isExpanded?R.drawable.purple_arrow_up:R.drawable.purple_arrow_down));

                // The height is set directly instead of animated, so a recycled view shows the
                // right state at once. It is WRAP_CONTENT when expanded and 0 when collapsed,
                // which keeps the height test in CauseHolder.onClick consistent with expandedBens.
                ViewGroup.LayoutParams params = causeHolder.layDetails.getLayoutParams();
                params.height = isExpanded ? ViewGroup.LayoutParams.WRAP_CONTENT : 0;
                causeHolder.layDetails.setLayoutParams(params);

            }

        }

        @Override
        public int getItemCount() {

            // One extra row for the header; with no beneficiaries, or no cached profile, only the
            // header is shown.
            return 1 + (profile != null ? profile.getBeneficiaries().size() : 0);

        }

        @Override
        public int getItemViewType(int position) {
            if (position == 0) {
                // This cell is header
                return VIEW_HEADER;
            } else {
                // All other cells are regular cells
                return VIEW_CAUSE;
            }
        }

    }

}
