/*
 * Handles the confirm click of a naming popup by reading the typed name and checking it against
 * all layout names from DBManager. A free name is saved and the dialog closed, while a taken one
 * shows an alert and keeps the dialog open. When panelName is null a new layout is added with the
 * type "Manual". Otherwise the panel is renamed and an analytics event is logged. The
 * ChangeNameListener hears the new name only after the database call.
 */
package com.teldeza.Listeners;

import android.app.Dialog;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import com.teldeza.DBManager;
import com.teldeza.EventAnalytics;
import com.teldeza.R;

import java.util.ArrayList;

public class PanelChangeNameListener implements View.OnClickListener {

    private final Dialog dialog;
    private final View popupLayout;
    private final String panelName;
    private final ChangeNameListener listener;
    /**
     * Sent to analytics on rename; the four-argument constructor leaves it null, which is then
     * reported as the string "null".
     */
    private final String log;

    public PanelChangeNameListener(Dialog dialog, View popupLayout, String panelName, ChangeNameListener listener) {
        this.dialog = dialog;
        this.popupLayout = popupLayout;
        this.panelName = panelName;
        this.listener = listener;
        log = null;
    }

    public PanelChangeNameListener(Dialog dialog, View popupLayout, String panelName, ChangeNameListener listener, String log) {
        this.dialog = dialog;
        this.popupLayout = popupLayout;
        this.panelName = panelName;
        this.listener = listener;
        this.log = log;
    }

    @Override
    public void onClick(View view) {
        String enteredName = ((EditText) popupLayout.findViewById(R.id.panel_name))
                .getText().toString();

        TextView alertText = (TextView) popupLayout.findViewById(R.id.panelAlertText);
        ArrayList<String> names = DBManager.getActiveInstance().getAllLayoutNames();

        // A null name list counts as no conflict, so the name is saved.
        if (names == null || !names.contains(enteredName)) {
            changeName(enteredName);
            dialog.dismiss();
        } else {
            // The name is taken; if it matches this panel's current name, the alert says so rather
            // than reporting a duplicate.
            if (panelName == null || !enteredName.equals(panelName)) {
                alertText.setText(R.string.already_exist);
                alertText.setVisibility(View.VISIBLE);
            } else {
                alertText.setText(R.string.current_name);
                alertText.setVisibility(View.VISIBLE);
            }
        }
    }

    private void changeName(String newName) {
        String oldName = panelName;
        DBManager dbManager = DBManager.getActiveInstance();
        // A null panelName means the popup creates a layout instead of renaming one.
        if (oldName != null) {
            dbManager.updatePanelName(oldName, newName);
            EventAnalytics.changePanelName(log == null ? "null" : log, newName, oldName);
        } else
            dbManager.addLayout(newName, "Manual");

        listener.changeName(newName);
    }

}
