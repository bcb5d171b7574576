/*
 * Shows details of the connected computer. On creation it styles the collapsing toolbar and status
 * bar, hides the info panel and starts LoadInfoTask. The task shows a blocking loading dialog and
 * fetches a Server from Network on a background thread. Back on the UI thread, setInfo fills the
 * views, or finishes the activity if the fetch failed or control is not permitted, and then the
 * dialog is closed. A close Runnable is registered with Network while the screen is open, and the
 * back, home and destroy paths, as well as the Runnable itself, clear that registration.
 */
package com.teldeza.Activities;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.support.design.widget.CollapsingToolbarLayout;
import android.support.design.widget.CoordinatorLayout;
import android.support.design.widget.FloatingActionButton;
import android.support.v4.content.ContextCompat;
import android.support.v7.app.ActionBar;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.view.Gravity;
import android.view.MenuItem;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.TextView;

import com.teldeza.Helper;
import com.teldeza.Networking.Network;
import com.teldeza.Networking.Server;
import com.teldeza.R;

import java.util.Locale;

/**
 * An activity that loads information about the connected windows computer.
 */
public class serverInfoActivity extends AppCompatActivity {

    // marks a battery time left that is reported while the computer is charging
    public static final int CONNECTED_TO_POWER = -1;

    // AlertDialog for popup information
    AlertDialog popup;
    /**
     * Registered with Network in onCreate so code outside this activity can close it; it clears
     * that registration before calling finish.
     */
    Runnable close;

    // Called when the activity is first created.
    @Override
    protected void onCreate (Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Helper.applyTheme(this);
        setContentView(R.layout.activity_server_info);

        Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);

        // set the navigation button to finish the activity on click.
        ActionBar actionBar = getSupportActionBar();
        if (actionBar != null) {
            actionBar.setDisplayHomeAsUpEnabled(true);
        }

        CollapsingToolbarLayout collapsingToolbarLayout = (CollapsingToolbarLayout) findViewById(R.id.collapsing_toolbar);
        // Title alignment follows the layout direction, so right-to-left locales get the title on
        // the right both when collapsed and when expanded.
        if (getResources().getConfiguration().getLayoutDirection() ==
                View.LAYOUT_DIRECTION_RTL) {
            // if the layout direction is set to RTL, align the title in the right.
            collapsingToolbarLayout.setCollapsedTitleGravity(Gravity.RIGHT);
            collapsingToolbarLayout.setExpandedTitleGravity(Gravity.BOTTOM | Gravity.RIGHT);
        } else {
            collapsingToolbarLayout.setCollapsedTitleGravity(Gravity.LEFT);
            collapsingToolbarLayout.setExpandedTitleGravity(Gravity.BOTTOM | Gravity.LEFT);
        }
        // paint the collapsed toolbar and the status bar in the server_info_actionbar color.
        int color = ContextCompat.getColor(getBaseContext(), R.color.server_info_actionbar);
        collapsingToolbarLayout.setContentScrimColor(color);
        Window window = getWindow();
        // setStatusBarColor exists only from Lollipop on; the translucent status flag must be
        // cleared and system bar backgrounds enabled, otherwise the color is not drawn.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            window.clearFlags(WindowManager.LayoutParams.FLAG_TRANSLUCENT_STATUS);
            window.addFlags(WindowManager.LayoutParams.FLAG_DRAWS_SYSTEM_BAR_BACKGROUNDS);
            window.setStatusBarColor(color);
        }
        // The info panel stays hidden until setInfo receives a server, so a failed load never
        // shows empty fields.
        findViewById(R.id.info).setVisibility(View.GONE);
        FloatingActionButton fab = (FloatingActionButton) findViewById(R.id.fab);
        fab.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick (View view) {
                // Runs the load again to refresh the shown values; each run shows its own loading
                // dialog.
                new LoadInfoTask().execute();
            }
        });

        close = new Runnable() {
            @Override
            public void run () {
                Network.setCloseServerInfo(null);
                finish();
            }
        };
        Network.setCloseServerInfo(close);

        loadServerInfo();
    }

    // Called when the activity is destroyed.
    @Override
    protected void onDestroy () {
        super.onDestroy();
        // Dismisses a loading dialog that is still showing, since a dialog left open after its
        // activity is destroyed leaks its window.
        closeWait();
        Network.setCloseServerInfo(null);
    }

    // Called when the back buttons is pressed.
    @Override
    public void onBackPressed () {
        // Back skips the default handling and clears the Network callback itself before finishing.
        Network.setCloseServerInfo(null);
        closeWait();
        finish();
    }

    // Called when an item of the dropdown menu is clicked.
    @Override
    public boolean onOptionsItemSelected (MenuItem item) {
        int id = item.getItemId();

        //noinspection SimplifiableIfStatement
        if (id == android.R.id.home) {
            // The toolbar's up arrow closes the screen the same way as back, clearing the Network
            // callback first.
            Network.setCloseServerInfo(null);
            finish();
            return true;
        }
        return super.onOptionsItemSelected(item);
    }

    /**
     * Loads the information to the server info views.
     */
    private void setInfo (Server server) {
        final CollapsingToolbarLayout collapsingToolbarLayout = (CollapsingToolbarLayout) findViewById(R.id.collapsing_toolbar);
        // if no control permission is given, close the information.
        if (!Network.isControlPermitted() || server == null) {
            finish();
        } else {
            findViewById(R.id.info).setVisibility(View.VISIBLE);
            ((TextView) findViewById(R.id.server_name_info)).setText(server.getName());
            collapsingToolbarLayout.setTitle(server.getName());

            //noinspection ResourceType
            ((TextView) findViewById(R.id.server_version_info)).setText(server.getServer_version());

            //noinspection ResourceType
            ((TextView) findViewById(R.id.connected_user_info)).setText(String.format(Locale.getDefault(), "%d", server.getConnected_users_count()));

            //noinspection ResourceType
            ((TextView) findViewById(R.id.network_name_info)).setText(server.getNetwork_name());

            //noinspection ResourceType
            ((TextView) findViewById(R.id.user_name)).setText(server.getWin_user_name());

            //noinspection ResourceType
            ((TextView) findViewById(R.id.operating_system)).setText(server.getOs_version());

            //noinspection ResourceType
            ((TextView) findViewById(R.id.ip)).setText(server.getIp());

            //noinspection ResourceType
            ((TextView) findViewById(R.id.battery_percentage)).setText(server.getBattery_percentage_string() + "%");

            TextView working_time = (TextView) findViewById(R.id.working_time);
            // Index 2 of the battery time array flags charging: CONNECTED_TO_POWER there replaces
            // the hours and minutes text with a fixed message.
            if (server.getBattery_time_left()[2] != CONNECTED_TO_POWER) {
                StringBuilder sb = new StringBuilder();

                // Indexes 0 and 1 hold hours and minutes, each rendered through a plural resource
                // so the unit word matches the count. A zero part is left out, except the minutes
                // when both are zero.
                if (server.getBattery_time_left()[0] != 0)
                    sb.append(getResources().getQuantityString(R.plurals.hours, server.getBattery_time_left()[0], server.getBattery_time_left()[0]));
                // The joining word is added only when both parts are nonzero: 2 hours and 5
                // minutes gets it, while 2 hours and 0 minutes shows "2 hours".
                if (server.getBattery_time_left()[0] != 0 && server.getBattery_time_left()[1] != 0) {
                    sb.append(" ").append(getString(R.string.and)).append(" ");
                }
                if (server.getBattery_time_left()[1] != 0 || server.getBattery_time_left()[0] == 0)
                    sb.append(getResources().getQuantityString(R.plurals.minutes, server.getBattery_time_left()[1], server.getBattery_time_left()[1]));

                working_time.setText(sb.toString());
            } else {
                working_time.setText(R.string.connected_to_a_power_source);
            }
        }
    }

    /**
     * Starts loading the server information in an background thread.
     */
    private void loadServerInfo () {
        new LoadInfoTask().execute();
    }

    /**
     * Shows a cancelable popup with 'loading' text.
     */
    public void showWait () {
        CoordinatorLayout coordinatorLayout = (CoordinatorLayout) findViewById(R.id.root);
        View wait_for_permission = getLayoutInflater().inflate(R.layout.wait_for_permission, coordinatorLayout, false);
        TextView text = (TextView) wait_for_permission.findViewById(R.id.text);
        text.setText(R.string.loading);
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setView(wait_for_permission);
        // Back presses and outside taps do not dismiss the dialog; the only way out while loading
        // is the cancel button, which closes the whole activity.
        builder.setCancelable(false);
        builder.setNegativeButton(R.string.popup_cancel, new DialogInterface.OnClickListener() {
            @Override
            public void onClick (DialogInterface dialog, int which) {
                finish();
            }
        });
        // Each call replaces popup, so closeWait acts only on the most recently shown dialog.
        popup = builder.create();
        popup.show();
    }

    /**
     * Hides the 'loading' popup.
     */
    public void closeWait () {
        // Does nothing when no dialog has been created yet or it is already dismissed.
        if (popup != null && popup.isShowing()) {
            popup.cancel();
        }
    }

    /**
     * Hands the fetched Server, or null on any failure, from the background thread to
     * onPostExecute.
     */
    private class LoadInfoTask extends AsyncTask<Void, Void, Server> {

        @Override
        protected Server doInBackground (Void... params) {
            Server server = null;
            try {
                server = Network.requestServerInfo();
            } catch (Exception e) {
                e.printStackTrace();
                // A failed request also drops the TCP connection; the null result then makes
                // setInfo finish the activity.
                Network.disconnectTCP();
            }
            // Runs on success and failure alike, so the loading dialog stays up for at least half
            // a second.
            Helper.sleepMillis(500);
            return server;
        }

        @Override
        protected void onPreExecute () {
            showWait();
        }

        @Override
        protected void onCancelled () {
            super.onCancelled();
            // A cancelled task never reaches onPostExecute, so the dialog has to be closed here.
            closeWait();
        }

        @Override
        protected void onPostExecute (Server server) {
            super.onPostExecute(server);
            // setInfo may finish the activity; closeWait still runs after it, so the dialog is
            // dismissed either way.
            setInfo(server);
            closeWait();
        }
    }
}
