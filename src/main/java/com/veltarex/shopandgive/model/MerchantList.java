package com.veltarex.shopandgive.model;

import android.content.Context;
import android.util.JsonReader;

import com.google.gson.Gson;
import com.veltarex.shopandgive.util.CacheStore;
import com.veltarex.shopandgive.util.Logger;

import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;

/**
 * Data class holding a list of merchants.
 */
public class MerchantList {
    
    /**
     * Filter codes for setFilter; any value other than the three filter codes shows the full list.
     */
    public static final int FILTER_NONE = 4;
    public static final int FILTER_POPULAR = 1;
    public static final int FILTER_FEATURED = 2;
    public static final int FILTER_MY_SHOPS = 3;
    
    private int filter = FILTER_NONE;
 
    private String logTag = MerchantList.class.getSimpleName();
    private String lastQuery = "";
    private Comparator<Merchant> comparator;
    private List<Merchant> searchResults = new ArrayList<Merchant>();
    private List<Merchant> filteredMerchants = new ArrayList<Merchant>();
    private List<Merchant> merchants = new ArrayList<Merchant>();
    
    /**
     * Reads a JSON array of merchants; an entry that fails to parse is logged and skipped, so one
     * bad entry does not lose the rest.
     */
    public MerchantList(Context context, InputStream source) throws IOException {
        
        JsonReader reader = new JsonReader(new InputStreamReader(source, "UTF-8"));
        try {
            reader.beginArray();
            while (reader.hasNext()) {
                try {
                    merchants.add(new Merchant(reader));
                } catch (Exception ex) {
                    Logger.w(logTag, "Failed to parse Merchant", ex);
                }
            }
            reader.endArray();
        } finally {
            reader.close();
        }
        // Set favourites etc.
        refreshMyShops(context);
        refreshFeatured(context);
        refreshPopular(context);
        
    }
    
    /**
     * This is the live list, sorted in place by setComparator, not a copy.
     */
    public List<Merchant> getMerchants() {
        return merchants;
    }
    
    public void refreshMyShops(Context context) {
        for (Merchant merchant : merchants) {
            // The cached sets are fetched again for every merchant and every flag.
            merchant.setFavourite(CacheStore.getFavourites(context).contains(merchant.getId()));
            merchant.setRecent(CacheStore.getRecents(context).contains(merchant.getId()));
        }
        if (filter == FILTER_MY_SHOPS) {
            filterMerchants();
        }
    }
    
    public void refreshFeatured(Context context) {
        for (Merchant merchant : merchants) {
            merchant.setFeatured(CacheStore.getRecommended(context).contains(merchant.getId()));
        }
        if (filter == FILTER_FEATURED) {
            filterMerchants();
        }
    }
    
    public void refreshPopular(Context context) {
        for (Merchant merchant : merchants) {
            merchant.setPopular(CacheStore.getPopular(context).contains(merchant.getId()));
        }
        if (filter == FILTER_POPULAR) {
            filterMerchants();
        }
    }
    
    @Override
    public String toString() {
        return new Gson().toJson(merchants);
    }
    
    /**
     * Try to filter the list, returning only merchants whose names contain the query term.
     * Query term limited but should be perfectly adequate for this use case.
     * @param query Search term, case-insensitive.
     */
    public void setQueryTerm(String query) {
        // Names and query are both upper-cased, so the match ignores case; an empty query clears
        // the results and makes getDisplayList fall back to the filter or full list.
        String upperQuery = query.toUpperCase();
        if (query.length() == 0) {
            searchResults.clear();
            
        // If there is an existing search result and we're not backtracking, all other merchants
        // will be excluded
        } else if (searchResults.size() == 0 || !query.startsWith(lastQuery)) {
            searchResults.clear();
            for (Merchant merchant : merchants) {
                if (merchant.getFullName().toUpperCase().contains(upperQuery)) {
                    searchResults.add(merchant);
                }
            }
        } else {
            // The index steps back after each removal, so the element that moves into the freed
            // slot is checked too.
            for (int i = 0; i < searchResults.size(); i++) {
                if (!searchResults.get(i).getFullName().toUpperCase().contains(upperQuery)) {
                    searchResults.remove(i--);
                }
            }
        }
        lastQuery = query;
    }
    
    public String getQueryTerm() {
        return lastQuery;
    }
    
    /**
     * Comparator that can be used to sort.
     * @return Comparator in use, or null if not sorted.
     */
    public Comparator<Merchant> getComparator() {
        return comparator;
    }
    
    /**
     * Sort using a given comparator.
     * @param comparator Comparator to use.
     */
    public void setComparator(Comparator<Merchant> comparator) {
        this.comparator = comparator;
        Collections.sort(merchants, comparator);
        // Search results and the filtered list are rebuilt from the newly sorted list so they keep
        // the same order; an empty one is left empty.
        if (searchResults.size() > 0) {
            searchResults.clear();
            setQueryTerm(lastQuery);
        }
        if (filteredMerchants.size() > 0) {
            filteredMerchants.clear();
            setFilter(getFilter());
        }
    }
    
    /**
     * Sort alphabetically, A to Z or Z to A
     * @param az True for A to Z, false for Z to A.
     */
    public void sortAlphabetically(boolean az) {
        setComparator(new AlphaComparator(az));
    }
    
    /**
     * Sort by donation amount, with the biggest commissions first.
     */
    public void sortByDonationAmount() {
        setComparator(new DonationAmountComparator());
    }
        
    public void setFilter(int filter) {
        this.filter = filter;
        filterMerchants();
    }
    
    public int getFilter() {
        return filter;
    }
    
    /**
     * Returns a list of either (a) the original merchant list, (b) the filtered version, or (c)
     * search results. The last of these takes priority, the first is used if there is no filter.
     * @see #setQueryTerm(String)
     * @see #setFilter(int)
     * @return List instance.
     */
    public List<Merchant> getDisplayList() {
        // A non-empty query wins over any filter, and the query is matched against all merchants,
        // not the filtered ones.
        if (lastQuery.length() > 0) {
            return searchResults;
        } else if (filter == FILTER_FEATURED || filter == FILTER_POPULAR || filter == FILTER_MY_SHOPS) {
            return filteredMerchants;
        } else {
            return merchants;
        }
    }
    
    /**
     * Rebuilt from the full list in its current order; for FILTER_NONE or an unknown code it stays
     * empty.
     */
    private void filterMerchants() {
        filteredMerchants.clear();
        switch (filter) {
            case FILTER_FEATURED:
                for (Merchant m : merchants) {
                    if (m.isFeatured()) {
                        filteredMerchants.add(m);
                    }
                }
                break;
                
            case FILTER_POPULAR:
                for (Merchant m : merchants) {
                    if (m.isPopular()) {
                        filteredMerchants.add(m);
                    }
                }
                break;
                
            case FILTER_MY_SHOPS:
                for (Merchant m : merchants) {
                    if (m.isMyShop()) {
                        filteredMerchants.add(m);
                    }
                }
                break;
        }
    }
    
    /**
     * Slow, linear version.
     * @param id Merchant id to look for.
     * @return Matching merchant, or null if none.
     */
    public Merchant getMerchant(int id) {
        for (Merchant merchant : merchants) {
            if (merchant.getId() == id) {
                return merchant;
            }
        }
        return null;
    }
    
    /**
     * Merchants with a commission come before those without; with equal type ids the larger max
     * comes first, for example 7.5 before 3.0; otherwise type id 2 sorts first.
     */
    private class DonationAmountComparator implements Comparator<Merchant> {

        @Override
        public int compare(Merchant lhs, Merchant rhs) {
            
            if (lhs.getMerchantCommission() == null && rhs.getMerchantCommission() == null) {
                return 0;
            } else if (lhs.getMerchantCommission() != null && rhs.getMerchantCommission() == null) {
                return -1;
            } else if (lhs.getMerchantCommission() == null && rhs.getMerchantCommission() != null) {
                return 1;
            }
            int type = lhs.getMerchantCommission().getCommissionTypeId();
            if (type == rhs.getMerchantCommission().getCommissionTypeId()) {
                return Double.compare(rhs.getMerchantCommission().getMax(), lhs.getMerchantCommission().getMax());
            } else if (type == 2) {
                return -1;
            } else {
                return 1;
            }
            
        }
        
    }
    
    private class AlphaComparator implements Comparator<Merchant> {

        private boolean asc;
        
        public AlphaComparator(boolean asc) {
            this.asc = asc;
        }

        @Override
        public int compare(Merchant lhs, Merchant rhs) {
            // Compares upper-cased full names; asc false swaps the operands to reverse the order.
            return asc ?
                lhs.getFullName().toUpperCase().compareTo(rhs.getFullName().toUpperCase()) :
                rhs.getFullName().toUpperCase().compareTo(lhs.getFullName().toUpperCase());
        }
        
    }
    
}
