/*
 * Callbacks for merchant list actions; three receive the Merchant concerned and two take none.
 */
package com.veltarex.shopandgive.ui.home;

import com.veltarex.shopandgive.model.Merchant;

public interface MerchantListClickListener {

    void moreInfoSelected(Merchant merchant);
    void ebaySelected();
    void amazonSelected();
    void toggleFavourite(Merchant merchant);
    void merchantSelected(Merchant merchant);

}
