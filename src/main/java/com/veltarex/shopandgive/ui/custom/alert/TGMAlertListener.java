/*
 * Receives TGMAlert's action-button, share-button and cancel events.
 */
package com.veltarex.shopandgive.ui.custom.alert;

public interface TGMAlertListener {

    void buttonClicked(int id,String buttonLabel);
    void shareClicked();
    void cancelled();

}
