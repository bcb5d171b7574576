/*
 * Lists servers found by a background network scan and takes the user through logging in to one,
 * either from the list or by typing an IP address. Logging in is two chained AsyncTasks:
 * ConnectTask checks that the server exists and opens TCP, then PermissionTask asks for control,
 * fetches server info, optionally stores the password and hands off to MainActivity. Both tasks
 * share the active task fields and the single wait dialog in popup, so cancelling from the dialog
 * or in onStop can stop whichever step is running. Long-pressing rows enters an edit mode whose
 * selected rows can have their saved passwords cleared through delete().
 */
package com.teldeza.Fragments;

import android.app.AlertDialog;
import android.app.Fragment;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.AsyncTask;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.support.design.widget.FloatingActionButton;
import android.text.Editable;
import android.text.TextWatcher;
import android.text.method.PasswordTransformationMethod;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.AnimationUtils;
import android.view.animation.LayoutAnimationController;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.crashlytics.android.Crashlytics;
import com.teldeza.Activities.MainActivity;
import com.teldeza.Activities.TutorialActivity;
import com.teldeza.Activities.serverInfoActivity;
import com.teldeza.DBManager;
import com.teldeza.EventAnalytics;
import com.teldeza.Helper;
import com.teldeza.TeldeZaApp;
import com.teldeza.Listeners.SearchServerListener;
import com.teldeza.Networking.Network;
import com.teldeza.Networking.Server;
import com.teldeza.R;

import java.util.ArrayList;

public class LoginFragment extends Fragment {
    ListView lv;
    FloatingActionButton fab;
    ArrayAdapter<String> adapter;
    ArrayList<String> values;

    /**
     * Non-null only while that step is in flight; each task clears its own field in onPostExecute,
     * and onStop or the wait dialog's cancel button clears it after cancelling.
     */
    private PermissionTask active_permission_task;
    private ConnectTask active_connection_task;
    /**
     * Overwritten by every onCreateView, so getActive_login_fragment returns the most recently
     * created view's fragment.
     */
    private static LoginFragment active_login_fragment;

    /**
     * editMode is true exactly while selectedItemValue holds at least one row, and the list's size
     * is what the activity title shows during selection.
     */
    boolean editMode = false;
    /**
     * Holds the row views themselves, not positions or server strings; delete() reads the server
     * text back out of each view.
     */
    ArrayList<View> selectedItemValue = new ArrayList<>();
    RelativeLayout layout;
    /**
     * Only the latest dialog from showWait is kept, so closeWait can dismiss only that one.
     */
    AlertDialog popup;
    /**
     * Set through showLoading; while a scan is running refresh returns at once, so scans never
     * overlap.
     */
    boolean isLoading;
    LayoutInflater inflater;
    /**
     * Static, and reset by every showPasswordPopup; true means the Login button uses the password
     * stored in DBManager instead of the typed text.
     */
    public static boolean useSavedPassword;

    /**
     * Rescans from scratch: empties the list, starts a DiscoverTask, and shows the
     * connected-server banner only while control is permitted.
     */
    public void refresh() {
        if (isLoading)
            return;

        clearServers();
        discoverTask();

        LinearLayout banner = (LinearLayout) layout.findViewById(R.id.linearLayout);
        if (Network.isControlPermitted()) {
            banner.setVisibility(View.VISIBLE);
            TextView server_name = (TextView) layout.findViewById(R.id.server_name);
            server_name.setText(Network.getConnectedServer().toString());
        } else {
            banner.setVisibility(View.GONE);
        }
    }

    @Override
    public void onStop() {
        super.onStop();
        if (active_permission_task != null) {
            active_permission_task.cancel(true);
            active_permission_task = null;
            Network.disconnectTCP();
        }
        if (active_connection_task != null) {
            active_connection_task.cancel(true);
            active_connection_task = null;
            Network.disconnectTCP();
        }

        // Runs after the tasks are cancelled so the wait dialog, whose cancel button refers to
        // them, disappears as well.
        closeWait();
    }

    @Override
    public void onDestroy() {
        super.onDestroy();

        closeWait();
    }

    @Override
    public View onCreateView(LayoutInflater Inflater, ViewGroup container, Bundle savedInstanceState) {
        active_login_fragment = this;
        inflater = Inflater;

        layout = (RelativeLayout) inflater.inflate(R.layout.login, container, false);
        lv = (ListView) layout.findViewById(R.id.listView);

        values = new ArrayList<String>();
        adapter = new ArrayAdapter<String>(container.getContext(), R.layout.server_view, R.id.server_name, values);
        // Each row starts its animation a tenth of the animation's length after the previous one;
        // DiscoverTask replays it with startLayoutAnimation when results arrive.
        LayoutAnimationController controller = new LayoutAnimationController(AnimationUtils.loadAnimation(container.getContext(), R.anim.grow_top_to_bottom_animation), 0.1f);
        lv.setLayoutAnimation(controller);
        lv.setAdapter(adapter);
        // Multiple-choice mode lets the checked state of each row serve as the selection in edit
        // mode.
        lv.setChoiceMode(ListView.CHOICE_MODE_MULTIPLE);

        lv.setOnItemLongClickListener(new AdapterView.OnItemLongClickListener() {
            @Override
            public boolean onItemLongClick(AdapterView<?> parent, final View view, int position, long id) {
                // The check is toggled before addView runs, so addView sees the new state; outside
                // edit mode the first long-press checks the row and starts edit mode with a count
                // of 1.
                lv.setItemChecked(position, !lv.isItemChecked(position));
                if (editMode) {
                    addView(view, position);
                } else {
                    selectedItemValue.add(view);
                    getActivity().setTitle(Integer.toString(selectedItemValue.size()));
                    ((MainActivity) getActivity()).changeActionBar(R.menu.server_menu);
                    editMode = true;
                    fab.hide();
                }
                return true;
            }
        });
        lv.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> a, View view, int position, long id) {
                // In multiple-choice mode the ListView toggles the row's check before calling this
                // listener, so addView sees the new state; outside edit mode the automatic check
                // is undone and a tap opens the password popup.
                if (editMode) {
                    addView(view, position);

                } else {
                    lv.setItemChecked(position, false);
                    // Rows hold the server name and IP separated by a newline, which
                    // showPasswordPopup splits apart.
                    String server = (String) lv.getItemAtPosition(position);
                    showPasswordPopup(server);
                }
            }
        });

        // Indicators start hidden, then refresh starts the first scan and sets the banner.
        showLoading(false);
        showEmpty(false);

        refresh();

        fab = (FloatingActionButton) layout.findViewById(R.id.fab);
        fab.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                showSearchPopup();
            }
        });

        // Tapping the connected-server banner opens the server info screen, except during edit
        // mode, where taps are reserved for selection.
        LinearLayout banner = (LinearLayout) layout.findViewById(R.id.linearLayout);
        banner.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                if (editMode)
                    return;
                EventAnalytics.serverInfo("Login");
                Intent i = new Intent(getActivity(), serverInfoActivity.class);
                startActivityForResult(i, 999);
            }
        });

        // All three share views trigger the same plain-text share.
        layout.findViewById(R.id.share_link).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                shareSiteLink();
            }
        });

        layout.findViewById(R.id.share_link1).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                shareSiteLink();
            }
        });

        layout.findViewById(R.id.share_link2).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                shareSiteLink();
            }
        });

        return layout;
    }

    /**
     * Sends a fixed site link as plain text through the system chooser, so the user picks the
     * receiving app.
     */
    private void shareSiteLink() {
        Intent sharingIntent = new Intent(android.content.Intent.ACTION_SEND);
        sharingIntent.setType("text/plain");
        String shareBody = "http://app-home.example/home";
        sharingIntent.putExtra(android.content.Intent.EXTRA_TEXT, shareBody);
        startActivity(Intent.createChooser(sharingIntent, getString(R.string.share_via)));
    }

    /**
     * Brings selectedItemValue in line with the row's new checked state; with two rows selected,
     * unchecking one sets the title to 1, and unchecking the last leaves edit mode through
     * MainActivity.
     */
    private void addView(final View view, int position) {
        if (!lv.isItemChecked(position)) {
            selectedItemValue.remove(view);
            if (selectedItemValue.isEmpty()) {
                ((MainActivity) getActivity()).finishEditMode();
                editMode = false;
                fab.show();
                // Returns before setTitle, so the title is never set to 0 when edit mode ends.
                return;
            }
        } else {
            selectedItemValue.add(view);
        }
        getActivity().setTitle(Integer.toString(selectedItemValue.size()));
    }

    /**
     * Clears the saved passwords of every selected server, looking each up by the name parsed from
     * the row's displayed text, then leaves edit mode; with three rows selected it returns 3, and
     * with none it returns 0 and does nothing. The rows themselves stay in the list.
     */
    public int delete() {
        int deletedNumber = 0;
        if (selectedItemValue != null && !selectedItemValue.isEmpty()) {
            deletedNumber = selectedItemValue.size();
            for (int i = 0; i < selectedItemValue.size(); i++) {
                View view = selectedItemValue.get(i);
                TextView server_name = (TextView) view.findViewById(R.id.server_name);
                DBManager dbManager = DBManager.getActiveInstance();
                dbManager.clearPasswords(Server.getNameParse(server_name.getText().toString()));
                EventAnalytics.forgetServerPass();
            }
            finishEditMode();
        }

        return deletedNumber;
    }

    /**
     * Does nothing when no row is selected; otherwise unchecks every row, redraws the adapter so
     * the checks vanish, and shows the button again.
     */
    public void finishEditMode() {
        if (selectedItemValue != null && !selectedItemValue.isEmpty()) {
            editMode = false;
            lv.clearChoices();
            adapter.notifyDataSetChanged();
            selectedItemValue.clear();
            fab.show();
        }
    }

    public boolean getEditMode() {
        return editMode;
    }

    /**
     * The activity menu is cleared while a scan runs and login_menu is restored when it ends; the
     * activity checks let this run while the fragment is detached.
     */
    public void showLoading(boolean loading) {
        isLoading = loading;
        final ProgressBar progress_bar = (ProgressBar) layout.findViewById(R.id.progressBar);
        final TextView text = (TextView) layout.findViewById(R.id.scanning);
        if (getActivity() != null) {
            ((MainActivity) getActivity()).clearMenu();
        }
        if (loading) {
            progress_bar.setVisibility(View.VISIBLE);
            text.setVisibility(View.VISIBLE);
        } else {
            if (getActivity() != null) {
                ((MainActivity) getActivity()).setMenu(R.menu.login_menu);
            }
            progress_bar.setVisibility(View.GONE);
            text.setVisibility(View.GONE);
        }
    }

    /**
     * Shows a non-cancelable dialog whose only button cancels whichever connection task is running
     * and drops TCP. If the activity is gone or finishing, no dialog is shown, an exception is
     * logged, and popup keeps its previous value.
     */
    public void showWait(final int message_id) {
        View popupView = inflater.inflate(R.layout.wait_for_permission, layout, false);

        TextView text_info = (TextView) popupView.findViewById(R.id.text);
        text_info.setText(message_id);

        AlertDialog.Builder alertDialog;
        if (getActivity() != null && !getActivity().isFinishing()) {
            alertDialog = new AlertDialog.Builder(getActivity());
            alertDialog.setView(popupView);
            alertDialog.setCancelable(false);
            alertDialog.setNegativeButton(R.string.popup_cancel, new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    if (active_permission_task != null) {
                        active_permission_task.cancel(true);
                        active_permission_task = null;
                    }
                    if (active_connection_task != null) {
                        active_connection_task.cancel(true);
                        active_connection_task = null;
                    }
                    closeWait();
                    Network.disconnectTCP();
                }
            });

            popup = alertDialog.create();
            // show can still throw if the activity's window is no longer usable, so the failure is
            // logged instead of ending the app.
            try {
                popup.show();
            } catch (Exception e) {
                Crashlytics.log("Exception - cant show popup: activity null?" + (getActivity() == null) + " activity finishing?" + ((getActivity() != null) ? getActivity().isFinishing() : null));
                Crashlytics.logException(e);
            }
        } else {
            Crashlytics.logException(new Exception("cant show popup: activity null?" + (getActivity() == null) + " activity finishing?" + (getActivity() != null ? getActivity().isFinishing() : null)));
        }
    }

    /**
     * Does nothing when no dialog exists or it is already hidden, so onStop, onDestroy and task
     * callbacks can all call it in any order.
     */
    public void closeWait() {
        if (popup != null && popup.isShowing())
            popup.cancel();
    }

    public static LoginFragment getActive_login_fragment() {
        return active_login_fragment;
    }

    /**
     * Toggles the view that tells the user no servers were found.
     */
    public void showEmpty(boolean show) {
        View notAvailable = layout.findViewById(R.id.not_available);
        if (show)
            notAvailable.setVisibility(View.VISIBLE);
        else
            notAvailable.setVisibility(View.GONE);
    }

    /**
     * Starts a background scan for servers.
     */
    private void discoverTask() {
        // A new task is created for each scan because an AsyncTask instance can only be executed
        // once.
        DiscoverTask task = new DiscoverTask();
        task.execute();
    }

    /**
     * Asks for the password of a server and connects to it.
     *
     * @param server_and_ip combined servername and ip
     */
    private void showPasswordPopup(final String server_and_ip) {
        // The popup decides between a stored password and a typed one, and the Login button then
        // starts ConnectTask with the chosen password.
        final DBManager dbManager = DBManager.getActiveInstance();

        View popupView = inflater.inflate(R.layout.popup_password, layout, false);

        TextView server_name = (TextView) popupView.findViewById(R.id.server_name);
        server_name.setText(getString(R.string.popup_text).concat(" ").concat(server_and_ip));
        final EditText password = (EditText) popupView.findViewById(R.id.server_password);
        final CheckBox show_password = (CheckBox) popupView.findViewById(R.id.show_password);
        final CheckBox save_password = (CheckBox) popupView.findViewById(R.id.save_password);

        final String serverIp = server_and_ip.split("\n")[1];
        final String serverName = server_and_ip.split("\n")[0];

        // Reset here because the flag is static and may still be set from an earlier popup.
        useSavedPassword = false;
        // When a password is stored, the field shows a fixed mask and the show and save boxes are
        // hidden; the real password is read from DBManager only when Login is pressed.
        if (dbManager.getServerPassword(serverName) != null) {
            show_password.setVisibility(View.GONE);
            save_password.setVisibility(View.GONE);

            password.setText("**********");
            useSavedPassword = true;
        }

        password.setOnFocusChangeListener(new View.OnFocusChangeListener() {
            @Override
            public void onFocusChange(View view, boolean hasFocus) {
                // The first focus on the field discards the mask and switches to manual entry,
                // bringing the show and save boxes back.
                if (hasFocus && useSavedPassword) {
                    password.setText("");
                    show_password.setVisibility(View.VISIBLE);
                    save_password.setVisibility(View.VISIBLE);

                    useSavedPassword = false;
                }
            }
        });

        show_password.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                if (isChecked) {
                    // A null transformation shows the password as plain text; the password
                    // transformation masks it again.
                    password.setTransformationMethod(null);
                } else {
                    password.setTransformationMethod(PasswordTransformationMethod.getInstance());
                }
            }
        });

        AlertDialog.Builder alertDialog = new AlertDialog.Builder(getActivity());
        alertDialog.setView(popupView);
        alertDialog.setCancelable(true);
        alertDialog.setPositiveButton(R.string.popup_Login, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                // Any earlier TCP connection is dropped before a new attempt starts.
                Network.disconnectTCP();

                String password_text = password.getText().toString();
                // The stored password is read at click time, so the value current in DBManager is
                // the one sent.
                if (useSavedPassword) {
                    password_text = dbManager.getServerPassword(serverName);
                }
                EventAnalytics.serverConnect("Scan");
                connectToServer(serverIp, password_text, save_password.isChecked());
            }
        });
        alertDialog.setNegativeButton(R.string.popup_cancel, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {

            }
        });
        final AlertDialog alert = alertDialog.create();
        // The window animation has to be set before show for it to apply.
        alert.getWindow().getAttributes().windowAnimations = R.style.info_dialog_animation;
        alert.show();
    }

    /**
     * Second step of a login, called from ConnectTask once TCP is open; the save flag is passed to
     * the task before it executes.
     */
    private void connectPermission(String password_text, boolean save_password) {
        active_permission_task = new PermissionTask();
        if (save_password) {
            active_permission_task.savePassword();
        }
        active_permission_task.execute(password_text);
    }

    /**
     * First step of a login: ConnectTask receives the IP and password as execute parameters, in
     * that order.
     */
    private void connectToServer(String ip, String password_text, boolean savePassword) {
        active_connection_task = new ConnectTask();
        active_connection_task.setSavePassword(savePassword);
        active_connection_task.execute(ip, password_text);
    }

    /**
     * Builds the manual connection dialog; the last IP and password are prefilled only when both
     * were stored in the default shared preferences.
     */
    private void showSearchPopup() {
        View popupView = inflater.inflate(R.layout.popup_search, layout, false);

        final EditText ip = (EditText) popupView.findViewById(R.id.ip_text);
        final EditText password = (EditText) popupView.findViewById(R.id.ip_server_password);
        final TextView warning = (TextView) popupView.findViewById(R.id.panelAlertText);
        final CheckBox box = (CheckBox) popupView.findViewById(R.id.ip_show_password);
        final CheckBox save_search = (CheckBox) popupView.findViewById(R.id.save_search);

        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(TeldeZaApp.getAppContext());
        String lastIP = prefs.getString("last_ip", "");
        String lastPass = prefs.getString("last_pass", "");
        if (!lastIP.equals("") && !lastPass.equals("")) {
            ip.setText(lastIP);
            password.setText(lastPass);
        }

        // Run by SearchServerListener once the input passes its checks: stores or forgets the last
        // IP and password according to the checkbox, then connects without saving the password to
        // DBManager.
        final Runnable searchRunnable = new Runnable() {
            @Override
            public void run() {
                Network.disconnectTCP();

                String text_password = password.getText().toString();
                String text_ip = ip.getText().toString();

                SharedPreferences.Editor editor = PreferenceManager.getDefaultSharedPreferences(TeldeZaApp.getAppContext()).edit();
                if (save_search.isChecked()) {
                    editor.putString("last_ip", text_ip);
                    editor.putString("last_pass", text_password);
                } else {
                    editor.remove("last_ip");
                    editor.remove("last_pass");
                }
                // apply writes the preferences in the background, so the connection attempt does
                // not wait for the disk.
                editor.apply();
                EventAnalytics.serverConnect("Direct");
                connectToServer(text_ip, text_password, false);
            }
        };

        ip.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
                // Hides the validation warning as soon as the IP text starts to change.
                warning.setVisibility(View.GONE);
            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {

            }

            @Override
            public void afterTextChanged(Editable s) {

            }
        });

        AlertDialog.Builder alertDialog = new AlertDialog.Builder(getActivity());
        alertDialog.setView(popupView);
        alertDialog.setCancelable(true);
        alertDialog.setNegativeButton(R.string.popup_cancel, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {

            }
        });
        // An empty listener is enough here because the button's click handler is replaced once the
        // dialog is shown.
        alertDialog.setPositiveButton(R.string.popup_Login, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {

            }
        });

        // Opens the tutorial at its search page; the dialog itself is dismissed like any dialog
        // button press.
        alertDialog.setNeutralButton(R.string.help, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialogInterface, int i) {
                EventAnalytics.helpView("computer search");
                Intent intent = new Intent(getActivity(), TutorialActivity.class);
                Bundle b = new Bundle();
                b.putBoolean("search_page", true);
                intent.putExtras(b);
                startActivityForResult(intent, 999);
            }
        });


        box.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                if (isChecked) {
                    password.setTransformationMethod(null);
                } else {
                    password.setTransformationMethod(PasswordTransformationMethod.getInstance());
                }
            }
        });

        // The dialog has to be shown before getButton returns the positive button, so the handler
        // is replaced only after show.
        final AlertDialog alert = alertDialog.create();
        alert.getWindow().getAttributes().windowAnimations = R.style.info_dialog_animation;
        alert.show();

        // Replaces the default handler so the dialog stays open until the input is validated.
        Button b = alert.getButton(DialogInterface.BUTTON_POSITIVE);
        b.setOnClickListener(new SearchServerListener(alert, popupView, searchRunnable));
    }

    /**
     * Scans the network for servers in the background and fills the list.
     */
    private class DiscoverTask extends AsyncTask<Void, Void, ArrayList<String>> {

        /**
         * Any failure during discovery is logged and returns the empty list, so the user sees the
         * empty view instead of an error.
         */
        @Override
        protected ArrayList<String> doInBackground(Void... params) {
            ArrayList<String> tmp_list = new ArrayList<>();
            try {
                ArrayList<Server> serverList = Network.discoverNetwork();
                for (String server : Helper.serversToString(serverList)) {
                    tmp_list.add(server);
                }
            } catch (Exception e) {
                Helper.safeLog("DiscoverTask", e.getMessage());
            }
            return tmp_list;
        }

        @Override
        protected void onPreExecute() {
            showEmpty(false);
            showLoading(true);
        }

        public DiscoverTask() {
            super();
        }

        @Override
        protected void onCancelled() {
            super.onCancelled();
        }

        @Override
        protected void onPostExecute(ArrayList<String> list) {
            super.onPostExecute(list);
            showLoading(false);
            values.clear();
            for (String server : list) {
                if (values.indexOf(server) == -1)
                    values.add(server);
            }
            if (Network.isControlPermitted() && values.contains(Network.getConnectedServer().toString())) {
                removeServer(Network.getConnectedServer().toString());
            }
            // The animation and redraw run only when something was found; otherwise the empty view
            // is shown.
            if (values.size() != 0) {
                lv.startLayoutAnimation();
                adapter.notifyDataSetChanged();
            }
            showEmpty(values.size() == 0);
        }
    }

    /**
     * params[0] is the IP and params[1] the password; the password is only kept here so it can be
     * passed on to PermissionTask.
     */
    private class ConnectTask extends AsyncTask<String, Void, Boolean> {
        private String ip;
        private String password;
        private boolean save_password;

        @Override
        protected Boolean doInBackground(String... params) {
            ip = params[0];
            password = params[1];
            // Only checks that a server answers at the IP, off the UI thread; the TCP connection
            // is opened in onPostExecute.
            return Network.checkServerExists(ip);
        }

        public ConnectTask() {
            super();
        }

        public void setSavePassword(boolean save_password) {
            this.save_password = save_password;
        }

        @Override
        protected void onPreExecute() {
            LoginFragment.this.showWait(R.string.connecting);
        }

        @Override
        protected void onCancelled() {
            super.onCancelled();
        }

        @Override
        protected void onPostExecute(Boolean server_exists) {
            super.onPostExecute(server_exists);
            closeWait();
            active_connection_task = null;
            if (!server_exists && LoginFragment.this.getActivity() != null) {
                ((MainActivity) LoginFragment.this.getActivity()).showAlert(R.string.could_not_find, R.drawable.ic_error_outline_black_48dp, true);
                refresh();
                return;
            }

            // TCP is opened to the checked IP, then PermissionTask is started with the password
            // and save flag carried over from this task.
            Network.connectTCP(ip, 6789);

            connectPermission(password, save_password);
        }
    }

    /**
     * Requests control of the server with the password. Success also requires the server info to
     * arrive; if that fails, the connection is dropped and the result is false.
     */
    private class PermissionTask extends AsyncTask<String, Void, Boolean> {
        private boolean save_password;
        private String password;

        @Override
        protected Boolean doInBackground(String... params) {
            password = params[0];

            boolean connected_to_server = false;
            try {
                // An exception here counts the same as a refusal.
                connected_to_server = Network.connectControl(password);
            } catch (Exception e) {
                Helper.safeLog("login fragment connection", e.getMessage());
            }

            if (connected_to_server) {
                // Permission is recorded before the server info is requested, and the server
                // returned becomes the connected server the banner and DiscoverTask compare
                // against.
                Network.permit();
                try {
                    Server server = Network.requestServerInfo();
                    Network.setConnectedServer(server);
                    EventAnalytics.serverConnectVersion(server.getServer_version());

                } catch (Exception e) {
                    e.printStackTrace();
                    connected_to_server = false;
                    Network.disconnectTCP();
                }
            }
            return connected_to_server;
        }

        public void savePassword() {
            save_password = true;
        }

        @Override
        protected void onPreExecute() {
            // Replaces the connecting dialog, which ConnectTask closed just before starting this
            // task, with the waiting-for-permission dialog.
            showWait(R.string.wait_for_permission);
        }

        @Override
        protected void onCancelled() {
            super.onCancelled();
        }

        @Override
        protected void onPostExecute(Boolean success) {
            super.onPostExecute(success);
            active_permission_task = null;
            if (getActivity() == null)
                return;
            DBManager dbManager = DBManager.getActiveInstance();

            if (success) {
                ((MainActivity) getActivity()).successfulConnection();
            } else {
                ((MainActivity) getActivity()).showAlert(R.string.connection_denied, R.drawable.ic_error_outline_black_48dp, true);
            }
            closeWait();

            // The password is saved under the connected server's name only after control and
            // server info both succeeded, then the activity refreshes and switches to the panels
            // screen.
            if (success) {
                if (save_password) {
                    dbManager.savePassword(Network.getConnectedServer().getName(), password);
                }
                ((MainActivity) getActivity()).refresh();
                ((MainActivity) getActivity()).switchToMyPanels();
            }
        }
    }

    /**
     * Removes only the first entry equal to the given string and redraws the list.
     */
    public void removeServer(String server) {
        values.remove(server);
        adapter.notifyDataSetChanged();
    }

    /**
     * Empties the backing list and redraws, so the list shows nothing until the next scan
     * finishes.
     */
    public void clearServers() {
        values.clear();
        adapter.notifyDataSetChanged();
    }
}
