/*
 * Shows the user's achievements in a RecyclerView whose first row is a fixed header and whose
 * other rows each render one Achievement. The list is reloaded from CacheStore on every onResume
 * and the adapter is told to redraw, so the adapter must already exist; onCreateView builds it
 * through configureUI before any resume. Rows are offset by one from the list because of the
 * header. Attained achievements get a bold, larger title, a success message and a fully opaque
 * icon, while the others are dimmed. The overridden getContext falls back to the application
 * context so binding still works when the fragment is detached.
 */
package com.veltarex.shopandgive.ui.achievement;

import android.content.Context;
import android.graphics.Typeface;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.content.res.ResourcesCompat;
import android.support.v7.widget.RecyclerView;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.veltarex.shopandgive.R;
import com.veltarex.shopandgive.TGMApplication;
import com.veltarex.shopandgive.model.Achievement;
import com.veltarex.shopandgive.ui.custom.TGMLinearLayout;
import com.veltarex.shopandgive.util.CacheStore;
import com.veltarex.shopandgive.util.glide.GlideApp;

import java.util.List;

public class AchievementFragment extends Fragment {

    //region Adapter Holders

    private class AchievementHolder extends RecyclerView.ViewHolder {
        public ImageView imgAchievement;
        public TextView lblTitle;
        public TextView lblDescription;
        public TextView lblMessage;
        public View seperator;

        public AchievementHolder(View view) {
            super(view);
            imgAchievement = view.findViewById(R.id.imgAchievement);
            lblTitle = view.findViewById(R.id.lblTitle);
            lblDescription = view.findViewById(R.id.lblDescription);
            lblMessage = view.findViewById(R.id.lblMessage);
            seperator = view.findViewById(R.id.sepeator);
        }
    }

    /**
     * The header row has no dynamic content, and onBindViewHolder leaves it untouched.
     */
    private class HeaderHolder extends RecyclerView.ViewHolder {
        public HeaderHolder(View view) {
            super(view);
        }
    }

    //endregion

    //region AchievementsAdapter

    private class AchievementsAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {
        /**
         * getItemViewType returns these values; onCreateViewHolder inflates the achievement cell
         * only for VIEW_ACHIEVEMENT and the header layout for anything else.
         */
        private static final int VIEW_HEADER     = 0;
        private static final int VIEW_ACHIEVEMENT  = 1;

        @Override
        public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
            if(viewType == VIEW_ACHIEVEMENT) {
                View v = LayoutInflater.from(getContext()).inflate(R.layout.cell_achievement,
                        parent, false);

                return new AchievementFragment.AchievementHolder(v);
            }

            View v = LayoutInflater.from(getContext()).inflate(R.layout.cell_achievements_header,
                    parent, false);

            return new AchievementFragment.HeaderHolder(v);
        }

        @Override
        public void onBindViewHolder(final RecyclerView.ViewHolder viewHolder, int i) {
            // Position 0 is the header, so adapter position i maps to list index i - 1; for
            // example, position 3 binds achievements.get(2).
            if(i > 0) {
                Achievement achievement = achievements.get(i - 1);
                AchievementFragment.AchievementHolder holder = (AchievementFragment.AchievementHolder) viewHolder;

                GlideApp.with(getContext())
                        .load(achievement.getIconUrl())
                        .into(holder.imgAchievement);

                holder.lblTitle.setText(achievement.getTitle());
                holder.lblDescription.setText(achievement.getDescription());

                if(achievement.isAttained()) {
                    Typeface myTypeface = ResourcesCompat.getFont(getContext(), R.font.vagroundedbold);
                    holder.lblTitle.setTypeface(myTypeface);

                    // getDimension returns pixels, and dividing by the density read in onCreate
                    // turns it back into density-independent units before it is passed as sp; for
                    // example, 42 px on a 3.0 density screen gives 14.
                    float textSizePixels = getResources().getDimension(R.dimen.textSize14);

                    holder.lblTitle.setTextSize(TypedValue.COMPLEX_UNIT_SP, textSizePixels / SCREEN_DENSITY);
                    holder.lblMessage.setText(achievement.getSuccessMessage());
                    holder.imgAchievement.setAlpha(1f);
                } else {
                    Typeface myTypeface = ResourcesCompat.getFont(getContext(), R.font.verdana);
                    holder.lblTitle.setTypeface(myTypeface);

                    float textSizePixels = getResources().getDimension(R.dimen.textSize13);

                    holder.lblTitle.setTextSize(TypedValue.COMPLEX_UNIT_SP, textSizePixels / SCREEN_DENSITY);
                    // Rows are recycled, so every attribute set in the attained branch is reset
                    // here; otherwise a reused cell would keep the previous row's message and
                    // opacity.
                    holder.lblMessage.setText("");
                    holder.imgAchievement.setAlpha(0.5f);
                }

                final int position = i;
                // Hides the divider under the last row only; with three achievements getItemCount
                // is 4, and position 3 gets an invisible separator.
                holder.seperator.setVisibility((position == getItemCount()-1) ? View.INVISIBLE : View.VISIBLE);
            }
        }

        @Override
        public int getItemCount() {
            // Counts the header even when nothing has been loaded, so a null list still shows the
            // header row.
            if(achievements == null)
                return 1;
            else
                return achievements.size()+1;
        }

        @Override
        public int getItemViewType(int position) {
            if(position == 0) {
                return VIEW_HEADER;
            } else {
                return VIEW_ACHIEVEMENT;
            }
        }
    }

    //endregion AchievementsAdapter

    private RecyclerView recyclerView;
    private TGMLinearLayout linearLayoutManager;
    private AchievementsAdapter adapter;
    private View rootView;

    private List<Achievement> achievements;

    /**
     * Pixel-per-dp factor read in onCreate and used to convert dimension resources while binding.
     */
    private float SCREEN_DENSITY;

    ///region Lifecycle

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        SCREEN_DENSITY = getResources().getDisplayMetrics().density;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        rootView = inflater.inflate(R.layout.fragment_achievement, container, false);
        configureUI();

        return rootView;
    }

    // endregion

    //region ConfigureUI

    private void configureUI() {
        recyclerView = rootView.findViewById(R.id.recyclerView);
        linearLayoutManager = new TGMLinearLayout(getContext());
        recyclerView.setLayoutManager(linearLayoutManager);
        adapter = new AchievementsAdapter();
        recyclerView.setAdapter(adapter);
    }

    //endregion

    @Override
    public void onResume() {
        super.onResume();

        // Replaces the whole list with the cached copy on each resume and redraws all rows.
        achievements = CacheStore.getAchievements(getContext());
        adapter.notifyDataSetChanged();

        TGMApplication.analytics.setCurrentScreen(getActivity(), "My Achievements", getClass().getSimpleName());
    }

    @Override
    public Context getContext() {
        // super.getContext is null while the fragment is not attached; the application context
        // keeps inflation, fonts and image loading working in that case.
        if(super.getContext() != null)
            return super.getContext();
        else
            return TGMApplication.getAppContext();
    }
}
