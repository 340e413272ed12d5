/*
 * Feeds a RecyclerView with merchants from CacheStore's display list, drawing each one either as
 * an expandable list row or as a grid cell, with an optional no-results footer as the last item.
 * In grid mode, tapping a cell's info area inserts an extra info cell at the start of the next
 * row, so every adapter position after that cell is one above the merchant's index, and the bind
 * and click code maps positions back. The static expandedPosition holds a merchant index and
 * gridInfoPosition holds an adapter position; together with gridInfoShowing they form the
 * selection state that binding, the click handlers and hideMerchantInfo share. The adapter must be
 * attached to its RecyclerView before any tap, because the handlers look up visible holders
 * through it, and taps on items are passed on to a MerchantListClickListener.
 */
package com.veltarex.shopandgive.ui.home;

import android.content.Context;
import android.support.v4.content.ContextCompat;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.veltarex.shopandgive.R;
import com.veltarex.shopandgive.model.Merchant;
import com.veltarex.shopandgive.model.MerchantList;
import com.veltarex.shopandgive.util.CacheStore;
import com.veltarex.shopandgive.util.Constants;
import com.veltarex.shopandgive.util.Logger;
import com.veltarex.shopandgive.util.Util;

import java.lang.ref.WeakReference;

public class MerchantsAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {

    /**
     * View type codes returned by getItemViewType and switched on in onCreateViewHolder, where any
     * value not matched by a case, including this grid info code, produces the info cell holder.
     */
    private static final int VIEW_TYPE_LIST_CELL = 0;
    private static final int VIEW_TYPE_GRID_CELL = 1;
    private static final int VIEW_TYPE_GRID_INFO_CELL = 2;
    private static final int VIEW_TYPE_SEARCH_FOOTER = 3;

    /**
     * Used to inflate layouts, load drawables and read the cached merchant list on every count and
     * bind.
     */
    private Context context;
    /**
     * Set only when the adapter is attached; the click handlers and hideMerchantInfo call methods
     * on it, so they need the adapter attached first.
     */
    private RecyclerView recyclerView;

    /**
     * Chooses list rows over grid cells in getItemViewType; setListView changes it without
     * notifying, so the caller must trigger a refresh.
     */
    private boolean listView;

    /**
     * Static, so every adapter instance and the static nested holders share these values, with -1
     * meaning nothing is selected or inserted; the constructor resets both so a new adapter starts
     * with no selection.
     */
    private static int expandedPosition = -1;
    private static int gridInfoPosition = -1;

    private MerchantListClickListener listener;

    // if showing an info cell for a selected grid item then extra special actions are needed
    // this is because the infoCell is inserted as an extra item in the grid
    private boolean gridInfoShowing;

    // show / hide the no results footer cell
    private boolean searchFooter;

    public MerchantsAdapter(Context context, MerchantListClickListener listener) {
        this.context = context;
        this.listener = listener;
        // Resetting here stops a selection left over from an earlier adapter instance from
        // applying to this one.
        MerchantsAdapter.expandedPosition = -1;
        MerchantsAdapter.gridInfoPosition = -1;
    }

    // create the correct view holder depending on the view type
    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        // Each case inflates its layout with attachToRoot false, because RecyclerView adds the
        // item view itself.
        switch (viewType) {
            case VIEW_TYPE_LIST_CELL:
                View view = LayoutInflater.from(context).inflate(R.layout.list_cell_merchant, parent, false);
                return new MerchantListViewHolder(view, this.listener);
            case VIEW_TYPE_GRID_CELL:
                view = LayoutInflater.from(context).inflate(R.layout.grid_cell_merchant, parent, false);
                return new MerchantGridViewHolder(view, this.listener);
            case VIEW_TYPE_SEARCH_FOOTER:
                view = LayoutInflater.from(context).inflate(R.layout.search_footer, parent, false);
                return new SearchFooterHolder(view, this.listener);
            default:
                view = LayoutInflater.from(context).inflate(R.layout.grid_info_cell, parent, false);
                return new GridInfoViewHolder(view, this.listener);
        }
    }

    @Override
    public int getItemCount() {
        // The count is read from the cache on every call, so it follows whatever display list
        // CacheStore holds now; with no cached list the adapter reports zero items.
        MerchantList list = CacheStore.getMerchantList(this.context);
        if (null != list) {
            int count = 0;
            // The info cell and the footer are not in the display list, so each adds one position;
            // for example 7 merchants with both showing gives 9.
            if (this.gridInfoShowing) {
                count += 1;
            }
            if (this.searchFooter) {
                count += 1;
            }
            return list.getDisplayList().size() + count;
        } else {
            return 0;
        }
    }

    @Override
    public void onAttachedToRecyclerView(RecyclerView recyclerView) {
        super.onAttachedToRecyclerView(recyclerView);
        this.recyclerView = recyclerView;
    }

    public void setListView(boolean listView) {
        this.listView = listView;
    }

    public boolean isListView() {
        return this.listView;
    }

    @Override
    public int getItemViewType(int position) {
        // The footer check comes first so the last position is the footer in both list and grid
        // mode; list mode then ignores gridInfoPosition entirely, because no info cell is inserted
        // there.
        if (position == this.getItemCount() - 1 && this.searchFooter) {
            return VIEW_TYPE_SEARCH_FOOTER;
        }
        if (listView) {
            return VIEW_TYPE_LIST_CELL;
        }
        if (position == gridInfoPosition) {
            return VIEW_TYPE_GRID_INFO_CELL;
        }
        return VIEW_TYPE_GRID_CELL;
    }

    private void calcualteGridInfoCellPosition(int selectedMerchantPosition) {
        // Rounds the selected index up to the start of the next row: if GRID_COLUMNS were 3,
        // selecting 4 gives 4 + (3 - 1) = 6, and selecting 3 gives 3 + 3 = 6. With 7 merchants,
        // selecting 6 gives 9, which is clamped to 7 so the cell goes at the end of the list.
        gridInfoPosition = selectedMerchantPosition + (Constants.GRID_COLUMNS - (selectedMerchantPosition % Constants.GRID_COLUMNS));
        int numMerchants = CacheStore.getMerchantList(context).getDisplayList().size();
        if (gridInfoPosition > numMerchants) {
            gridInfoPosition = numMerchants;
        }
    }

    public int getGridInfoPosition() {
        return this.gridInfoPosition;
    }

    public void hideMerchantInfo() {
        // The grid branch needs all three values set; the other branch covers list mode, or a
        // selection without an info cell, where rebinding the old position is enough because
        // bindListViewHolder sets the details height to 0 once expandedPosition is -1.
        if (this.gridInfoShowing && gridInfoPosition != -1 && expandedPosition != -1) {
            int pos = this.gridInfoPosition;
            int expPos = this.expandedPosition;
            this.gridInfoPosition = -1;
            this.expandedPosition = -1;
            this.gridInfoShowing = false;
            // The icon is reset straight away on a visible holder; if the cell is off screen, the
            // rebind below sets the icon later.
            MerchantGridViewHolder holder = (MerchantGridViewHolder) this.recyclerView.findViewHolderForAdapterPosition(expPos);
            if (null != holder) {
                holder.imgInfo.setImageDrawable(ContextCompat.getDrawable(this.context, R.drawable.info_icon));
            }
            // The selected cell sits before the info cell, so its position is unchanged by the
            // removal; rebinding it clears its selected background.
            this.notifyItemChanged(expPos);
            this.notifyItemRemoved(pos);
        } else if (this.expandedPosition != -1) {
            int expPos = this.expandedPosition;
            this.expandedPosition = -1;
            this.notifyItemChanged(expPos);
        }
    }

    /**
     * Only sets the flag; the item count and last view type change from the next layout, so the
     * caller must notify the adapter.
     */
    public void showSearchFooter(boolean searchFooter) {
        this.searchFooter = searchFooter;
    }

    /**
     * The footer is always the last adapter position while it is shown; -1 means it is hidden.
     */
    public int getSearchFooterPosition() {
        if (this.searchFooter) {
            return this.getItemCount() - 1;
        }
        return -1;
    }


    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
        // Dispatches on the holder's class rather than on a view type, which keeps each bind
        // method typed to its own holder.
        if (holder instanceof MerchantListViewHolder) {
            this.bindListViewHolder((MerchantListViewHolder) holder, position);
        } else if (holder instanceof MerchantGridViewHolder) {
            this.bindGridViewHolder((MerchantGridViewHolder) holder, position);
        } else if (holder instanceof GridInfoViewHolder) {
            this.bindGridInfoViewHolder((GridInfoViewHolder) holder, position);
        } else if (holder instanceof SearchFooterHolder) {
            this.bindSearchFooterHolder((SearchFooterHolder) holder, position);
        }
    }

    private void bindSearchFooterHolder(SearchFooterHolder holder, int position) {
        MerchantList list = CacheStore.getMerchantList(context);
        // The label is the no-results string followed by the query term in double quotes.
        holder.lblNoResults.setText(this.context.getString(R.string.lbl_no_search_results) + "\"" + list.getQueryTerm() + "\"");
        // The footer can appear alongside results, and in that case only its buttons show, because
        // the label is hidden unless the display list is empty.
        holder.lblNoResults.setVisibility(list.getDisplayList().size() == 0 ? View.VISIBLE : View.GONE);
    }

    private void bindGridInfoViewHolder(GridInfoViewHolder holder, int position) {
        MerchantList list = CacheStore.getMerchantList(context);
        // The info cell shows the selected merchant, found by expandedPosition and not by its own
        // adapter position; when that index is out of range, the recycled views keep whatever text
        // they last held.
        if (expandedPosition >= 0 && expandedPosition <= list.getDisplayList().size() - 1) {
            Merchant merchant = list.getDisplayList().get(expandedPosition);
            holder.lblDescription.setText(merchant.getDescription());
            holder.layDonationDetails.setVisibility(merchant.isHideCommission() ? View.GONE : View.VISIBLE);
            holder.lblNumDonations.setText(Util.formatInt(merchant.getDonationCount()));
            holder.lblCauses.setText(Util.formatInt(merchant.getNumCausesAffected()));
            holder.lblAmountRaised.setText(Util.formatCurrency((float) merchant.getDonationTotal()));
            holder.lblName.setText(merchant.getFullName());
        }
    }

    private void bindGridViewHolder(MerchantGridViewHolder holder, int position) {
        // Maps the adapter position back to a display index: with the info cell at 6, adapter
        // position 7 shows merchant 6, while positions up to 6 map to themselves.
        int merchantPos = this.gridInfoShowing && position > this.gridInfoPosition ? position - 1 : position;
        Merchant merchant = CacheStore.getMerchantList(context).getDisplayList().get(merchantPos);
        if (merchant.getLogos().size() > 0) {
            Util.loadMerchantImage(this.context, merchant, holder.imgLogo);
        }
        holder.lblDonationAmount.setText(merchant.getHeadlineDonationText());
        // The highlighted background depends only on expandedPosition, so each notifyItemChanged
        // on an old or new selection redraws this state.
        if (this.expandedPosition == merchantPos) {
            holder.itemView.setBackground(ContextCompat.getDrawable(this.context, R.drawable.merchant_cell_selected_background));
        } else {
            holder.itemView.setBackground(ContextCompat.getDrawable(this.context, R.drawable.merchant_cell_background));
        }
        holder.imgInfo.setImageDrawable(null);
        holder.imgInfo.setImageDrawable(ContextCompat.getDrawable(this.context, position == expandedPosition ? R.drawable.info_icon_selected : R.drawable.info_icon));
        holder.imgFav.setImageResource(CacheStore.isFavourite(this.context, merchant.getId()) ? R.drawable.fav_selected : R.drawable.fav);
        // The holder is stored as the tag so the listener reads the holder's current adapter
        // position when tapped, not the position captured at bind time, since holders are reused.
        holder.layInfo.setTag(holder);
        // This replaces the listener the holder set on layInfo in its constructor, so a tap on the
        // info area toggles the info cell instead of reaching merchantSelected.
        holder.layInfo.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                int position = ((MerchantGridViewHolder) view.getTag()).getAdapterPosition();
                int previousSelected = MerchantsAdapter.this.expandedPosition;
                // when selecting an item in a grid the adapter positions do not match the actual
                // positions because there is an extra 'info' view in the grid.
                int merchantPosition = MerchantsAdapter.this.gridInfoShowing && position > gridInfoPosition ? position - 1 : position;

                Logger.f("Grid", "Merchant = " + merchantPosition + " True Pos = " + position + ", Info Cell = " + MerchantsAdapter.this.gridInfoPosition);
                // Tapping the already selected merchant while its info cell shows closes it: the
                // old cell is rebound and the info cell removed, and because the rebind runs at
                // the next layout, expandedPosition is already -1 by then and the normal
                // background returns.
                if (MerchantsAdapter.this.gridInfoShowing && merchantPosition == MerchantsAdapter.this.expandedPosition) {
                    MerchantsAdapter.this.gridInfoShowing = false;
                    MerchantsAdapter.this.notifyItemChanged(MerchantsAdapter.this.expandedPosition);
                    MerchantsAdapter.this.expandedPosition = -1;
                    // The removal is notified before gridInfoPosition is cleared, because the
                    // notification needs the cell's current position.
                    MerchantsAdapter.this.notifyItemRemoved(MerchantsAdapter.this.gridInfoPosition);
                    MerchantsAdapter.this.gridInfoPosition = -1;
                } else if (MerchantsAdapter.this.gridInfoShowing) {
                    // if same row then simply refresh the info cell, otherwise move it
                    int row1 = MerchantsAdapter.this.expandedPosition / Constants.GRID_COLUMNS;
                    int row2 = merchantPosition / Constants.GRID_COLUMNS;
                    if (row1 == row2) {
                        MerchantsAdapter.this.notifyItemChanged(MerchantsAdapter.this.expandedPosition);
                        MerchantsAdapter.this.expandedPosition = merchantPosition;
                        MerchantsAdapter.this.notifyItemChanged(MerchantsAdapter.this.expandedPosition);
                        // rebind the info cell with the newly selected merchant
                        MerchantsAdapter.this.notifyItemChanged(MerchantsAdapter.this.gridInfoPosition);
                        MerchantsAdapter.this.recyclerView.scrollToPosition(MerchantsAdapter.this.gridInfoPosition);
                    } else {
                        // Moving to another row rebinds the old selection and removes the info
                        // cell first, then computes the new info cell position from the new
                        // merchant and inserts it there.
                        MerchantsAdapter.this.notifyItemChanged(MerchantsAdapter.this.expandedPosition);
                        MerchantsAdapter.this.notifyItemRemoved(MerchantsAdapter.this.gridInfoPosition);
                        MerchantsAdapter.this.expandedPosition = merchantPosition;
                        MerchantsAdapter.this.notifyItemChanged(MerchantsAdapter.this.expandedPosition);
                        MerchantsAdapter.this.calcualteGridInfoCellPosition(merchantPosition);
                        // When the new info cell lands before the previous selection, that item
                        // moves one slot later, so previousSelected is bumped to keep pointing at
                        // the same cell.
                        if (MerchantsAdapter.this.gridInfoPosition < previousSelected) {
                            previousSelected += 1;
                        }
                        MerchantsAdapter.this.notifyItemInserted(MerchantsAdapter.this.gridInfoPosition);
                        MerchantsAdapter.this.recyclerView.scrollToPosition(MerchantsAdapter.this.gridInfoPosition);
                    }
                } else {
                    // With no info cell showing, the flag is set before the insert so that
                    // getItemCount already counts the new cell when the insertion is notified.
                    MerchantsAdapter.this.gridInfoShowing = true;
                    MerchantsAdapter.this.notifyItemChanged(MerchantsAdapter.this.expandedPosition);
                    MerchantsAdapter.this.expandedPosition = merchantPosition;
                    MerchantsAdapter.this.notifyItemChanged(MerchantsAdapter.this.expandedPosition);
                    MerchantsAdapter.this.calcualteGridInfoCellPosition(merchantPosition);
                    MerchantsAdapter.this.notifyItemInserted(MerchantsAdapter.this.gridInfoPosition);
                    // Scrolling to the info cell keeps it visible when the selected merchant sits
                    // near the bottom of the screen.
                    MerchantsAdapter.this.recyclerView.scrollToPosition(MerchantsAdapter.this.gridInfoPosition);
                }
                // The previous selection's icon is updated at once when its holder is on screen;
                // the notify makes sure it is also redrawn later if it is not.
                if (previousSelected != -1) {
                    MerchantGridViewHolder previousHolder = (MerchantGridViewHolder) MerchantsAdapter.this.recyclerView.findViewHolderForAdapterPosition(previousSelected);
                    if (previousHolder != null && previousHolder.imgInfo != null) {
                        previousHolder.imgInfo.setImageDrawable(ContextCompat.getDrawable(MerchantsAdapter.this.context, previousSelected == MerchantsAdapter.this.expandedPosition ? R.drawable.info_icon_selected : R.drawable.info_icon));
                    }
                    MerchantsAdapter.this.notifyItemChanged(previousSelected);
                }
                // The newly selected cell's icon is set directly so it changes right away without
                // waiting for a layout pass.
                if (MerchantsAdapter.this.expandedPosition != -1) {
                    MerchantGridViewHolder selectedHolder = (MerchantGridViewHolder) MerchantsAdapter.this.recyclerView.findViewHolderForAdapterPosition(MerchantsAdapter.this.expandedPosition);
                    selectedHolder.imgInfo.setImageDrawable(ContextCompat.getDrawable(MerchantsAdapter.this.context, R.drawable.info_icon_selected));
                }
            }
        });
    }

    private void bindListViewHolder(MerchantListViewHolder holder, int position) {
        // List mode never inserts an info cell, so the adapter position is the display index
        // itself.
        Merchant merchant = CacheStore.getMerchantList(context).getDisplayList().get(position);
        holder.lblDonationAmount.setText(merchant.getHeadlineDonationText());
        if (merchant.getLogos().size() > 0) {
            Util.loadMerchantImage(this.context, merchant, holder.imgLogo);
        }
        holder.lblDescription.setText(merchant.getDescription());
        holder.layDonationDetails.setVisibility(merchant.isHideCommission() ? View.GONE : View.VISIBLE);
        holder.lblNumDonations.setText(Util.formatInt(merchant.getDonationCount()));
        holder.lblCauses.setText(Util.formatInt(merchant.getNumCausesAffected()));
        holder.lblAmountRaised.setText(Util.formatCurrency((float) merchant.getDonationTotal()));
        holder.btnFavourite.setImageResource(CacheStore.isFavourite(this.context, merchant.getId()) ? R.drawable.fav_selected : R.drawable.fav);
        // The expanded state is rebuilt from expandedPosition on every bind, which keeps a
        // recycled row from keeping another row's open details.
        boolean expanded = position == expandedPosition;
        holder.btnDropDown.setImageDrawable(ContextCompat.getDrawable(holder.itemView.getContext(), expanded ? R.drawable.grey_up : R.drawable.grey_down));
        ViewGroup.LayoutParams layoutParams = holder.layDetails.getLayoutParams();
        layoutParams.height = expanded ? ViewGroup.LayoutParams.WRAP_CONTENT : 0;
        holder.layDetails.setLayoutParams(layoutParams);
        // set the tag here because the items can be reused
        holder.btnDropDown.setTag(holder);
        // Expanding and collapsing change the views directly through Util and send no adapter
        // notifications; only expandedPosition records the state for later binds.
        holder.btnDropDown.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // close previously expanded
                if (MerchantsAdapter.this.expandedPosition != -1) {
                    // The cast assumes list mode, where every item above the footer is a
                    // MerchantListViewHolder.
                    MerchantListViewHolder oldHolder = (MerchantListViewHolder) MerchantsAdapter.this.recyclerView.findViewHolderForAdapterPosition(MerchantsAdapter.this.expandedPosition);
                    if (null != oldHolder) {
                        // possible that the recycler has destroyed the item
                        oldHolder.btnDropDown.setImageDrawable(ContextCompat.getDrawable(view.getContext(), R.drawable.grey_down));
                        Util.collapse(oldHolder.layDetails);
                    }
                }

                MerchantListViewHolder holder = (MerchantListViewHolder) view.getTag();
                // If the tapped row was the expanded one, the block above has already collapsed
                // it; this branch then clears the position so the row stays closed instead of
                // reopening.
                if (MerchantsAdapter.this.expandedPosition == holder.getAdapterPosition()) {
                    // collapse
                    Util.collapse(holder.layDetails);
                    holder.btnDropDown.setImageDrawable(ContextCompat.getDrawable(view.getContext(), R.drawable.grey_down));
                    MerchantsAdapter.this.expandedPosition = -1;
                } else {
                    holder.btnDropDown.setImageDrawable(ContextCompat.getDrawable(view.getContext(), R.drawable.grey_up));
                    Util.expand(holder.layDetails);
                    MerchantsAdapter.this.expandedPosition = holder.getAdapterPosition();
                }
            }
        });
    }

    /**
     * The info cell inserted into the grid; it keeps only a weak reference to the listener, and
     * all its taps act on the merchant at the static expandedPosition.
     */
    public static class GridInfoViewHolder extends RecyclerView.ViewHolder implements View.OnClickListener {
        private WeakReference<MerchantListClickListener> listenerRef;
        public TextView lblDescription;
        public LinearLayout layDonationDetails;
        public TextView lblNumDonations;
        public TextView lblCauses;
        public TextView lblAmountRaised;
        public TextView lblName;

        public Button btnMoreInfo;
        public Button btnShopNow;

        public GridInfoViewHolder(View itemView, MerchantListClickListener listener) {
            super(itemView);
            this.listenerRef = new WeakReference<>(listener);
            this.lblDescription = (TextView) itemView.findViewById(R.id.lblDescription);
            this.layDonationDetails = (LinearLayout) itemView.findViewById(R.id.layDonationDetails);
            this.lblNumDonations = (TextView) itemView.findViewById(R.id.lblNumDonations);
            this.lblCauses = (TextView) itemView.findViewById(R.id.lblCauses);
            this.lblAmountRaised = (TextView) itemView.findViewById(R.id.lblAmountRaised);
            this.lblName = (TextView) itemView.findViewById(R.id.lblName);
            this.btnMoreInfo = (Button) itemView.findViewById(R.id.btnMoreInfo);
            this.btnMoreInfo.setOnClickListener(this);
            this.btnShopNow = (Button) itemView.findViewById(R.id.btnShopNow);
            this.btnShopNow.setOnClickListener(this);
            itemView.setOnClickListener(this);
        }

        @Override
        public void onClick(View v) {
            MerchantList list = CacheStore.getMerchantList(v.getContext());
            // Reads the static selection index directly, because the adapter position of the info
            // cell says nothing about which merchant it describes.
            Merchant merchant = list.getDisplayList().get(MerchantsAdapter.expandedPosition);

            // Only the More info button goes to moreInfoSelected; Shop now and a tap anywhere else
            // on the cell both go to merchantSelected.
            if (v.getId() == this.btnMoreInfo.getId()) {
                this.listenerRef.get().moreInfoSelected(merchant);
            } else {
                this.listenerRef.get().merchantSelected(merchant);
            }
        }
    }

    /**
     * A grid cell whose favourite area and whole cell report taps to the listener; its info area
     * listener is replaced at bind time.
     */
    public static class MerchantGridViewHolder extends MerchantViewHolder {

        private ImageView imgInfo;
        private ImageView imgFav;
        public RelativeLayout layFavourite;
        public RelativeLayout layInfo;

        public MerchantGridViewHolder(View itemView, MerchantListClickListener listener) {
            super(itemView, listener);
            this.layFavourite = (RelativeLayout) itemView.findViewById(R.id.layFavourite);
            this.layInfo = (RelativeLayout) itemView.findViewById(R.id.layInfo);
            this.layFavourite.setOnClickListener(this);
            this.layInfo.setOnClickListener(this);
            this.imgFav = (ImageView) itemView.findViewById(R.id.imgFav);
            this.imgInfo = (ImageView) itemView.findViewById(R.id.imgInfo);
        }

        @Override
        public void onClick(View v) {
            MerchantList list = CacheStore.getMerchantList(v.getContext());
            int position = this.getAdapterPosition();
            // getAdapterPosition returns -1 while the item is being removed or updates are
            // pending, and then the tap is ignored.
            if (position == -1) {
                return;
            }
            // With the info cell before this item, the display index is one below the adapter
            // position.
            Merchant merchant = list.getDisplayList().get(gridInfoPosition != -1 && position > gridInfoPosition ? position - 1 : position);
            if (v.getId() == this.layFavourite.getId()) {
                // After the listener toggles the favourite, the icon is set from the cache so it
                // shows the stored state rather than assuming the toggle worked.
                this.listenerRef.get().toggleFavourite(merchant);
                this.imgFav.setImageResource(CacheStore.isFavourite(v.getContext(), merchant.getId()) ? R.drawable.fav_selected : R.drawable.fav);
            } else {
                this.listenerRef.get().merchantSelected(merchant);
            }
        }
    }

    /**
     * A list row whose favourite, More info and Shop now buttons, plus the whole row through the
     * base class, all report taps to the listener.
     */
    public static class MerchantListViewHolder extends MerchantViewHolder {

        public ImageButton btnFavourite;
        public ImageButton btnDropDown;
        public LinearLayout layDetails;
        public LinearLayout layDonationDetails;
        public TextView lblDescription;
        public TextView lblNumDonations;
        public TextView lblCauses;
        public TextView lblAmountRaised;

        private Button btnMoreInfo;
        private Button btnShopNow;

        public MerchantListViewHolder(View itemView, MerchantListClickListener listener) {
            super(itemView, listener);
            this.lblNumDonations = (TextView) itemView.findViewById(R.id.lblNumDonations);
            this.lblCauses = (TextView) itemView.findViewById(R.id.lblCauses);
            this.lblAmountRaised = (TextView) itemView.findViewById(R.id.lblAmountRaised);
            this.btnDropDown = (ImageButton) itemView.findViewById(R.id.btnDropDown);
            this.layDetails = (LinearLayout) itemView.findViewById(R.id.layDetails);
            this.layDonationDetails = (LinearLayout) itemView.findViewById(R.id.layDonationDetails);
            this.lblDescription = (TextView) itemView.findViewById(R.id.lblDescription);
            this.btnFavourite = (ImageButton) itemView.findViewById(R.id.btnFavourite);
            this.btnFavourite.setOnClickListener(MerchantListViewHolder.this);
            this.btnMoreInfo = (Button) itemView.findViewById(R.id.btnMoreInfo);
            this.btnMoreInfo.setOnClickListener(MerchantListViewHolder.this);
            this.btnShopNow = (Button) itemView.findViewById(R.id.btnShopNow);
            this.btnShopNow.setOnClickListener(MerchantListViewHolder.this);
        }

        @Override
        public void onClick(View v) {
            MerchantList list = CacheStore.getMerchantList(v.getContext());
            // getAdapterPosition() can return -1 while adapter updates are pending
            int position = this.getAdapterPosition();
            if (position == -1) {
                return;
            }
            // No info cell exists in list mode, so the adapter position indexes the display list
            // directly.
            Merchant merchant = list.getDisplayList().get(position);
            if (v.getId() == this.btnFavourite.getId()) {
                this.listenerRef.get().toggleFavourite(merchant);
                // The icon is re-read from the cache after the toggle so it matches the stored
                // favourite state.
                this.btnFavourite.setImageResource(CacheStore.isFavourite(v.getContext(), merchant.getId()) ? R.drawable.fav_selected : R.drawable.fav);
            } else if (v.getId() == this.btnMoreInfo.getId()) {
                this.listenerRef.get().moreInfoSelected(merchant);
            } else {
                this.listenerRef.get().merchantSelected(merchant);
            }
        }
    }

    /**
     * Shared base for grid and list cells: it holds the listener through a weak reference and
     * registers the whole item view with the subclass's onClick, which handles taps on the cell
     * body.
     */
    public static abstract class MerchantViewHolder extends RecyclerView.ViewHolder implements View.OnClickListener {
        protected WeakReference<MerchantListClickListener> listenerRef;
        public ImageView imgLogo;
        public TextView lblDonationAmount;
        public TextView lblUpTo;

        public MerchantViewHolder(View itemView, MerchantListClickListener listener) {
            super(itemView);
            this.listenerRef = new WeakReference<>(listener);
            this.imgLogo = (ImageView) itemView.findViewById(R.id.imgLogo);
            this.lblDonationAmount = (TextView) itemView.findViewById(R.id.lblDonationAmount);
            itemView.setOnClickListener(this);
        }
    }

    public static class SearchFooterHolder extends RecyclerView.ViewHolder {
        private TextView lblNoResults;

        /**
         * The Amazon and eBay entries search those shops for the query through the listener.
         */
        public SearchFooterHolder(View itemView, final MerchantListClickListener listener) {
            super(itemView);
            this.lblNoResults = (TextView) itemView.findViewById(R.id.lblNoResults);
            // Each button's listener captures the constructor's listener argument directly instead
            // of going through a weak reference, and calls its own listener method with no
            // arguments.
            itemView.findViewById(R.id.btnAmazon).setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    listener.amazonSelected();
                }
            });
            itemView.findViewById(R.id.btnEbay).setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    listener.ebaySelected();
                }
            });
        }
    }
}
