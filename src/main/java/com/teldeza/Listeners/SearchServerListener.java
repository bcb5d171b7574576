package com.teldeza.Listeners;

import android.app.Dialog;
import android.util.Patterns;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import com.teldeza.R;

/**
 * Click handler for the manual search dialog. It keeps the dialog open with a warning until the
 * typed IP is a well-formed IPv4 address, then closes it and runs the connection.
 */
public class SearchServerListener implements View.OnClickListener {

    private final Dialog dialog;
    private final View popupView;
    private final Runnable onValid;

    public SearchServerListener(Dialog dialog, View popupView, Runnable onValid) {
        this.dialog = dialog;
        this.popupView = popupView;
        this.onValid = onValid;
    }

    @Override
    public void onClick(View view) {
        String ip = ((EditText) popupView.findViewById(R.id.ip_text)).getText().toString();

        if (Patterns.IP_ADDRESS.matcher(ip).matches()) {
            dialog.dismiss();
            onValid.run();
        } else {
            TextView alertText = (TextView) popupView.findViewById(R.id.panelAlertText);
            alertText.setText(R.string.invalid_ip);
            alertText.setVisibility(View.VISIBLE);
        }
    }
}
