/*
 * Builds a reusable popup with a title, message, optional image, one action button, a share button
 * and a close button, and reports taps through a TGMAlertListener. The constructor inflates the
 * layout once and wires every button to one ButtonHandler. The chained setters change those views
 * directly, so they work before or after show(). ButtonHandler and CancelHandler reach the current
 * Dialog and the listener through the outer fields, so show() must run before any button can be
 * tapped.
 */
package com.veltarex.shopandgive.ui.custom.alert;

import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.veltarex.shopandgive.R;
import com.veltarex.shopandgive.util.glide.GlideApp;

public class TGMAlert {

    private RelativeLayout alertLayout;
    /**
     * Null until show() runs; replaced on every later show().
     */
    private Dialog dialog;
    private LinearLayout mainContainer;
    private TextView lblTitle;
    private TextView lblMessage;
    private ImageView imgImage;
    private Button btnButton;
    private ImageButton btnShare;
    private ImageButton btnClose;
    /**
     * May be null; each callback checks it before use.
     */
    private TGMAlertListener listener;

    private CancelHandler cancelHandler;
    private ButtonHandler buttonHandler;

    public TGMAlert(Context context) {

        LayoutInflater inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);

        // Inflated with no parent, so it can later be attached to whichever Dialog show() builds.
        alertLayout = (RelativeLayout)inflater.inflate(R.layout.tgm_alert,null);
        mainContainer = alertLayout.findViewById(R.id.mainContainer);

        configureUI(context);

    }

    /**
     * Each call builds a new Dialog around the same inflated layout, taken out of the frame of the
     * dialog before, and only the latest one is kept for the button handler to cancel.
     */
    public void show(Context context) {

        // A View can have only one parent, so setContentView would throw while the layout still
        // sat inside the previous dialog.
        if (alertLayout.getParent() != null) {
            ((ViewGroup) alertLayout.getParent()).removeView(alertLayout);
        }

        dialog = new Dialog(context);
        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        dialog.setCancelable(true);
        // Back presses, taps outside and the cancel() calls in ButtonHandler all end up in
        // CancelHandler.
        dialog.setOnCancelListener(cancelHandler);
        dialog.setCanceledOnTouchOutside(true);
        // A transparent window background lets the layout's own shape show instead of the default
        // dialog background.
        dialog.getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
        dialog.setContentView(alertLayout);
        dialog.show();

    }

    private void configureUI(Context context) {

        buttonHandler = new ButtonHandler();
        cancelHandler = new CancelHandler();

        lblTitle = alertLayout.findViewById(R.id.lblTitle);
        imgImage = alertLayout.findViewById(R.id.imgImage);
        lblMessage = alertLayout.findViewById(R.id.lblMessage);
        btnButton = alertLayout.findViewById(R.id.btnButton);
        btnShare = alertLayout.findViewById(R.id.btnShare);
        btnClose = alertLayout.findViewById(R.id.btnAlertClose);

        btnClose.setOnClickListener(buttonHandler);
        btnButton.setOnClickListener(buttonHandler);
        btnShare.setOnClickListener(buttonHandler);

    }

    public TGMAlert setTitle(String title) {

        lblTitle.setText(title);

        return this;

    }

    public TGMAlert setMessage(String message) {

        lblMessage.setText(message);

        return this;

    }

    public ImageView getImageView() {
        return imgImage;
    }

    /**
     * Glide loads the image asynchronously into imgImage, tying the request to the given context's
     * lifecycle.
     */
    public TGMAlert loadImageUrl(Context context,String url) {

        GlideApp.with(context).load(url).into(imgImage);

        return this;

    }

    public TGMAlert setButtonLabel(String label) {

        btnButton.setText(label);

        return this;

    }

    public TGMAlert hideButton() {

        btnButton.setVisibility(View.GONE);

        return this;

    }

    public TGMAlert hideImageView() {

        imgImage.setVisibility(View.GONE);

        return this;

    }

    public TGMAlert hideShare() {

        btnShare.setVisibility(View.GONE);

        return this;

    }

    public TGMAlert setAlertListener(TGMAlertListener listener) {

        this.listener = listener;

        return this;

    }

    private class ButtonHandler implements View.OnClickListener {

        @Override
        public void onClick(View v) {

            // Views are matched by identity; any click that is neither close nor share is taken as
            // the action button.
            if(v == btnClose) {

                dialog.cancel();

            } else if(v == btnShare) {

                if(listener != null) {
                    listener.shareClicked();
                }

            } else {

                // Cancelling rather than dismissing also triggers CancelHandler, so the listener
                // receives cancelled() as well as buttonClicked().
                dialog.cancel();

                if(listener != null) {
                    String text = ((Button)v).getText().toString();
                    // The id is always 0 here; the label read back from the button is what tells
                    // callers which action was shown.
                    listener.buttonClicked(0,text);
                }

            }

        }

    }

    /**
     * Notifies the listener when the dialog is cancelled.
     */
    private class CancelHandler implements DialogInterface.OnCancelListener {

        @Override
        public void onCancel(DialogInterface dialog) {

            if (listener != null) {
                listener.cancelled();
            }

        }
    }

}
