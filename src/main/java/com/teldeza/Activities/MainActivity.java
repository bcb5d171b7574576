/*
 * Hosts the app's navigation drawer, its toolbar and a single content container, and swaps the
 * login, panel list and settings fragments in and out of that container. onCreate sets up the
 * process-wide Network state and loads settings into Helper, and stores itself in the static main
 * field. onResume then reads the starting intent: an NFC message, a view link or a "show_panels"
 * action. Saved preformed flags make sure each of these is handled at most once. Panels are shared
 * either by NFC beam, where createNdefMessage packs the screen size and panel JSON into records,
 * or by uploading through PanelShare and sending the returned link; on receipt, saveNfc and
 * savePanelToDb scale coordinates by the ratio of the two screen sizes. The toolbar menu and home
 * indicator are rebuilt through changeActionBar, clearMenu and setMenu, depending on which
 * fragment is in edit mode.
 */
package com.teldeza.Activities;

import android.app.AlertDialog;
import android.app.Dialog;
import android.app.Fragment;
import android.app.FragmentManager;
import android.app.FragmentTransaction;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.nfc.NdefMessage;
import android.nfc.NdefRecord;
import android.nfc.NfcAdapter;
import android.nfc.NfcEvent;
import android.os.Build;
import android.os.Bundle;
import android.os.Parcelable;
import android.os.PowerManager;
import android.preference.PreferenceManager;
import android.provider.Settings;
import android.support.annotation.NonNull;
import android.support.annotation.RequiresApi;
import android.support.design.widget.CoordinatorLayout;
import android.support.design.widget.NavigationView;
import android.support.design.widget.Snackbar;
import android.support.v4.view.GravityCompat;
import android.support.v4.widget.DrawerLayout;
import android.support.v7.app.ActionBar;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.DisplayMetrics;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewTreeObserver;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.RadioGroup;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.crashlytics.android.Crashlytics;
import com.google.firebase.auth.FirebaseAuth;
import com.google.firebase.database.DatabaseError;
import com.google.gson.Gson;
import com.teldeza.CloseService;
import com.teldeza.ColorPicker;
import com.teldeza.DBManager;
import com.teldeza.EventAnalytics;
import com.teldeza.Fragments.LoginFragment;
import com.teldeza.Fragments.MyPanelsFragment;
import com.teldeza.Fragments.SettingFragment;
import com.teldeza.Helper;
import com.teldeza.TeldeZaApp;
import com.teldeza.Listeners.ChangeNameListener;
import com.teldeza.Listeners.PanelChangeNameListener;
import com.teldeza.Networking.Network;
import com.teldeza.Networking.PanelShare;
import com.teldeza.NotificationUtils;
import com.teldeza.R;

import java.util.ArrayList;

/**
 * Both NFC beam callbacks point at this activity. The push-complete callback is registered in
 * onCreate whenever NFC is present. The push-message callback is registered only by shareNfc and
 * is cleared again when a push completes or panel edit mode ends.
 */
public class MainActivity extends AppCompatActivity
        implements NfcAdapter.CreateNdefMessageCallback, NfcAdapter.OnNdefPushCompleteCallback
{
    DrawerLayout mDrawerLayout;
    NavigationView navigationView;
    /**
     * Holds the menu passed to the last onPrepareOptionsMenu. Until that first call it is null,
     * and setMenu, clearMenu and the show*Menu methods then do nothing.
     */
    Menu menu;
    ActionBar ab;
    NfcAdapter nfcAdapter;

    /**
     * Stays null on a recreated activity until onRestoreInstanceState or one of the switch methods
     * fetches it, so every user checks it for null first.
     */
    FragmentManager fragmentManager = null;
    /**
     * Set to null in onCreate and replaced by a new fragment on a fresh start. After recreation it
     * is recovered in onRestoreInstanceState, but only when the panel list is the fragment
     * currently shown.
     */
    public MyPanelsFragment myPanels = null;
    /**
     * Only the shown fragment is recovered after recreation, so after a restore with the panel
     * list shown this field stays null until switchToLogin creates a fragment.
     */
    public LoginFragment login = null;
    LayoutInflater inflater;
    /**
     * Assigned in each onCreate, so it always points at the most recently created instance.
     */
    public static MainActivity main;
    FirebaseAuth mAuth;

    /**
     * Holds the upload or download progress dialog from showPopup. closePopup only reaches the
     * dialog most recently stored here.
     */
    AlertDialog popup;

    /**
     * Each preformed flag turns true once its intent action has been handled. The flags are saved
     * in onSaveInstanceState, restored in onCreate and reset by onNewIntent.
     */
    boolean preformedShare = false;
    boolean preformedShow = false;
    boolean preformedDownload = false;

    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);

        // Network.isInit lives on Network rather than on the activity, so it tells a brand new
        // process apart from a new activity in a process that is already running.
        if(savedInstanceState == null && !Network.isInit)
        {
            Network.init();
            Network.isInit = true;

            logUser();

            // With readAgain set to true, the XML defaults are read again on every call, but
            // setDefaultValues never overwrites a value the user has already stored.
            PreferenceManager.setDefaultValues(this, R.xml.preferences, true);

            // Runs only once per process, here on the very first creation.
            initSettingsFirstTime();
        }
        else if(savedInstanceState == null && Network.isInit)
        {
            // A new activity in an already initialised process only reloads the stored settings
            // into Helper.
            initSettingsEveryTime();
        }
        else if(savedInstanceState != null)
        {
            // The process may have been killed while the activity was in the background, so
            // Network can need initialising even when state was saved.
            if(!Network.isInit)
            {
                Network.init();
                Network.isInit = true;
            }

            initSettingsEveryTime();

            // The preformed flags are restored so that the intent redelivered after recreation is
            // not acted on a second time.
            preformedShow = savedInstanceState.getBoolean("preformedShow", false);
            preformedDownload = savedInstanceState.getBoolean("preformedDownload", false);
            preformedShare = savedInstanceState.getBoolean("preformedShare", false);
        }

        Crashlytics.log("main activity on create");

        // The theme is applied before setContentView so that the views inflated from the layout
        // pick it up.
        Helper.applyTheme(this);

        startService(new Intent(this, CloseService.class));

        mAuth = FirebaseAuth.getInstance();
        main = this;

        // Cleared here because a recreated activity gets the fragment back from
        // onRestoreInstanceState, while a fresh start creates it further down.
        myPanels = null;
        inflater = getLayoutInflater();

        setContentView(R.layout.activity_main);

        //initiating view elements
        Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);
        mDrawerLayout = (DrawerLayout) findViewById(R.id.drawer_layout);
        navigationView = (NavigationView) findViewById(R.id.nav_view);

        // setupDrawerContent also fills the drawer header through refresh, so it needs the
        // navigation view to exist.
        if(navigationView != null)
        {
            setupDrawerContent();
        }

        setTitle(R.string.login_toolBar_title);

        setSupportActionBar(toolbar);
        ab = getSupportActionBar();
        // The home button shows the menu icon. Outside edit mode, onOptionsItemSelected and
        // onBackPressed treat it as the drawer toggle.
        if(ab != null)
        {
            ab.setHomeAsUpIndicator(R.drawable.ic_menu);
            ab.setDisplayHomeAsUpEnabled(true);
        }

        // Check for available NFC Adapter
        nfcAdapter = NfcAdapter.getDefaultAdapter(this);
        // The push-complete callback is registered only when an adapter exists and Helper.hasNFC
        // agrees; both later NFC paths repeat this same pair of checks.
        if (nfcAdapter != null && Helper.hasNFC(getPackageManager()))
        {
            // Register callback
            nfcAdapter.setOnNdefPushCompleteCallback(this, this);
        }

        // After recreation the fragment manager restores the fragment that was shown, so no
        // fragment is added here and the first-run checks are skipped.
        if(savedInstanceState != null)
        {
            return;
        }

        //making the fragment manager for later use panel
        myPanels = new MyPanelsFragment();
        login = new LoginFragment();
        fragmentManager = getFragmentManager();
        FragmentTransaction fragmentTransaction = fragmentManager.beginTransaction();

        //If main activity started after settings were changed, show the setting fragment
        if(Helper.isAfterChange)
        {
            // Updating the title
            setTitle(getString(R.string.nav_settings));

            // Update menu item check
            navigationView.getMenu().findItem(R.id.nav_settings).setChecked(true);

            // After a settings change this shows the settings fragment instead of login, with the
            // matching drawer item checked.
            fragmentTransaction.replace(R.id.content, new SettingFragment());
            fragmentTransaction.commit();

            // The flag is reset so that only the first creation after a change opens settings.
            Helper.isAfterChange = false;
        }
        else
        {
            // Login is the default screen on a fresh start.
            navigationView.getMenu().findItem(R.id.nav_login).setChecked(true);
            fragmentTransaction.replace(R.id.content, login);
            fragmentTransaction.commit();
        }

        SharedPreferences appSharedPrefs = PreferenceManager
                .getDefaultSharedPreferences(this.getApplicationContext());

        SharedPreferences.Editor editor = appSharedPrefs.edit();

        //Showing the tutorial if it's the users first run of the app
        boolean firstRun = appSharedPrefs.getBoolean("first_run", true);
        boolean firstVersionRun = appSharedPrefs.getBoolean("first_version_run_2_1", true);

        // A first run shows the tutorial and never the what's-new popup, because the 2.1 key is
        // set false below either way. When first_run is false and the 2.1 key is still unset, the
        // popup is shown and the older version keys are removed.
        if(firstRun)
        {
            switchToTutorial();
        }
        else if(firstVersionRun)
        {
            showWhatsNewPopup();

            editor.remove("first_version_run_2_0");
            editor.remove("first_version_run_3");
            editor.remove("first_version_run_2");
            editor.remove("first_version_run_1");
            editor.remove("first_version_run");
        }

        // This is written on every fresh start, so the what's-new popup appears at most once while
        // the key is kept.
        editor.putBoolean("first_version_run_2_1",false);
        editor.apply();

        // The display metrics are only logged and are not used anywhere else here.
        DisplayMetrics dm = getResources().getDisplayMetrics();
        float density = dm.density;
        float xdpi = dm.xdpi;
        float ydpi = dm.ydpi;

        Helper.print("density " + density);
        Helper.print("xdpi " + xdpi);
        Helper.print("ydpi " + ydpi);
    }

    @Override
    protected void onResume()
    {
        super.onResume();
        Crashlytics.log("main activity on resume");

        //Updating height and width in Helper for later use
        Helper.getMainHeight();
        Helper.getMainWidth();

        // The anonymous sign-in is started without waiting for its result. It is retried on each
        // resume while no user exists.
        if(mAuth.getCurrentUser() == null)
        {
            Helper.print("sign in");
            mAuth.signInAnonymously();
        }

        Intent startingIntent = getIntent();
        String action = startingIntent == null ? null : startingIntent.getAction();

        // Only the first matching branch runs. Its flag blocks any repeat until onNewIntent clears
        // the flags.
        if (action != null )
        {
            // Any exception while reading the NDEF records, such as a missing record or a
            // non-numeric size, ends in the invalid NFC alert. The flag is still set afterwards,
            // so a bad message is not retried.
            if(action.equals(NfcAdapter.ACTION_NDEF_DISCOVERED) && !preformedShare)
            {
                try
                {
                    Parcelable[] rawMessages = startingIntent.getParcelableArrayExtra(NfcAdapter.EXTRA_NDEF_MESSAGES);
                    saveNfc(rawMessages);
                }
                catch (Exception e)
                {
                    showAlert(R.string.invalid_nfc, R.drawable.ic_error_outline_black_48dp, true);

                    Crashlytics.setString("comment", "got nfc from other app");
                    Crashlytics.logException(e);
                }

                preformedShare = true;
            }
            else if(action.equals(Intent.ACTION_VIEW) && !preformedDownload)
            {
                // The link data may be null; saveLink reports that as an invalid link.
                saveLink(startingIntent.getData());
                preformedDownload = true;
            }
            else if(action.equals("show_panels") && !preformedShow)
            {
                // The show_panels action counts a notification entry and then opens the panel
                // list.
                EventAnalytics.notificationEnter();

                switchToMyPanels();

                preformedShow = true;
            }

            // setIntent only changes the intent kept in memory, so a recreated activity receives
            // the original action again. The saved preformed flags stop it from being handled
            // twice.
            setIntent(getIntent().setAction(null));
        }
    }

    @Override
    public void onDestroy()
    {
        super.onDestroy();

        Crashlytics.log("main activity on destroy");

        // Cancels a progress dialog that is still showing before the activity's window is removed.
        closePopup();
    }

    @Override
    public boolean onPrepareOptionsMenu(Menu menu)
    {
        super.onPrepareOptionsMenu(menu);

        // Each menu preparation replaces the stored menu, and the edit mode methods inflate into
        // that menu.
        this.menu = menu;

        // In panel edit mode the menu is rebuilt with panel_menu. The share item is shown when NFC
        // is present or exactly one panel is selected, which matches the cases the share_panel
        // branch below can handle.
        if(myPanels != null && myPanels.getEditMode())
        {
            boolean nfc = Helper.hasNFC(getPackageManager());
            boolean one = myPanels.isOnlyOneSelected();

            changeActionBar(R.menu.panel_menu);
            showShareMenu(nfc || one);
        }

        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item)
    {
        // Handle item selection

        switch (item.getItemId())
        {
            case R.id.change_name:
                myPanels.changePanelName();
                return true;

            // finishEditMode runs before the delete, while the fragment still reports edit mode.
            // That way its panel branch resets the title and clears the NFC push callback.
            case R.id.delete:
                finishEditMode();
                myPanels.delete();
                return true;

            // An existing login fragment is refreshed in place. Otherwise switchToLogin creates
            // one and shows it.
            case R.id.refresh:
                if(login != null)
                {
                    login.refresh();
                }
                else
                {
                    switchToLogin();
                }

                return true;

            case android.R.id.home:
                // The home button first leaves panel edit mode, then login edit mode, and only
                // opens the drawer when neither is active. onBackPressed follows the same order.
                if(myPanels != null && myPanels.getEditMode())
                {
                    ab.setHomeAsUpIndicator(R.drawable.ic_menu);
                    setTitle(getString(R.string.my_panels_toolBar_title));
                    clearMenu();
                    myPanels.finishEditMode();

                    if (nfcAdapter != null && Helper.hasNFC(getPackageManager()))
                    {
                        nfcAdapter.setNdefPushMessageCallback(null, this);
                    }
                }
                else if(login != null && login.getEditMode())
                {
                    ab.setHomeAsUpIndicator(R.drawable.ic_menu);
                    clearMenu();
                    setTitle(getString(R.string.login_toolBar_title));
                    setMenu(R.menu.login_menu);

                    login.finishEditMode();
                }
                else
                {
                    mDrawerLayout.openDrawer(GravityCompat.START);
                }
                return true;

            case R.id.forget_password:
                finishEditMode();

                // login.delete returns how many servers were removed, and that count picks the
                // plural form; for example, 3 gives the "3 servers" variant. When the count is 0,
                // no toast appears.
                int len = login.delete();

                if (len > 0)
                {
                    String message = getResources().getQuantityString(R.plurals.delete_server, len, len);
                    Toast toast = Toast.makeText(getBaseContext(), message, Toast.LENGTH_SHORT);
                    toast.show();
                }
                return true;

            case R.id.share_panel:
                // nfcSupported and oneSelected together decide the route. Both true shows the
                // choice popup; only NFC (several panels selected) beams; only one selected
                // uploads a link; neither does nothing. There is no return in this case, so the
                // call then reaches super.onOptionsItemSelected.
                boolean nfcSupported = nfcAdapter != null && Helper.hasNFC(getPackageManager());
                boolean oneSelected = myPanels.isOnlyOneSelected();

                if(nfcSupported && oneSelected)
                {
                    showChooseSharePopup();
                }
                else if(nfcSupported)
                {
                    shareNfc();
                }
                else if(oneSelected)
                {
                    shareLink();
                }
        }

        return super.onOptionsItemSelected(item);
    }

    @Override
    public void onSaveInstanceState(Bundle savedInstanceState)
    {
        super.onSaveInstanceState(savedInstanceState);

        // The title is saved so onRestoreInstanceState can put it back, because onCreate resets it
        // to the login title.
        savedInstanceState.putString("title", getTitle().toString());

        if(myPanels != null)
        {
            savedInstanceState.putBoolean("editMode", myPanels.getEditMode());
            // The selected panel names are stored only while in edit mode; onRestoreInstanceState
            // reads them only when editMode is true.
            if(myPanels.getEditMode())
            {
                savedInstanceState.putStringArrayList("selected", myPanels.getSelectedPanels());
            }
        }

        // These let onCreate stop a recreated activity from handling the same intent again.
        savedInstanceState.putBoolean("preformedShare", preformedShare);
        savedInstanceState.putBoolean("preformedDownload", preformedDownload);
        savedInstanceState.putBoolean("preformedShow", preformedShow);
    }

    @Override
    public void onRestoreInstanceState(Bundle savedInstanceState)
    {
        super.onRestoreInstanceState(savedInstanceState);

        setTitle(savedInstanceState.getString("title"));

        // The value defaults to false when no panel fragment existed at save time.
        boolean editMode = savedInstanceState.getBoolean("editMode");

        //rebuilding fragment manager for later use
        if(fragmentManager == null)
        {
            fragmentManager = getFragmentManager();
        }

        // Only the fragment currently in the container can be found here, so exactly one of
        // myPanels and login, or neither, is reassigned.
        Fragment myFragment = fragmentManager.findFragmentById(R.id.content);

        if(myFragment instanceof MyPanelsFragment)
        {
            myPanels = (MyPanelsFragment) myFragment;
        }
        else if(myFragment instanceof LoginFragment)
        {
            login = (LoginFragment) myFragment;
        }

        // Edit mode is restarted with the saved selection. This happens only when the panel list
        // is the restored fragment.
        if(editMode && myPanels != null)
        {
            myPanels.startEditMode(savedInstanceState.getStringArrayList("selected"));
        }
    }

    @Override
    protected void onNewIntent(Intent intent)
    {
        // onResume gets called after this to handle the intent
        preformedShare = preformedDownload = preformedShow = false;
        // Without setIntent, getIntent would keep returning the intent that first created the
        // activity.
        setIntent(intent);
    }

    @Override
    public void onNdefPushComplete(NfcEvent event)
    {
        // This callback comes from a binder thread, so the toast is posted to the UI thread
        nfcAdapter.setNdefPushMessageCallback(null, this);
        // The push-message callback was cleared just before this, so another beam needs shareNfc
        // to register it again.
        runOnUiThread(new Runnable()
        {
            public void run()
            {
                Toast.makeText(getApplicationContext(), "finished pushing", Toast.LENGTH_SHORT).show();
            }
        });
    }

    @Override
    public NdefMessage createNdefMessage(NfcEvent event)
    {
        // We need the hight and width in order to calculate the panels x and y by other phone's resolution
        final View view = findViewById(R.id.main_layout);
        // The sender's layout size travels with the panels, so the receiver can scale positions by
        // the ratio of the two screens.
        int width = view.getWidth();
        int height = view.getHeight();

        Gson gson = new Gson();

        String[] panelNames = myPanels.getSelectedPanelNames();

        // Records 0 and 1 carry the width and height as decimal text, and each later record
        // carries one panel. Three selected panels, for example, give five records. saveNfc reads
        // them back in the same order.
        NdefRecord[] records = new NdefRecord[panelNames.length + 2];
        records[0] = new NdefRecord(NdefRecord.TNF_MIME_MEDIA, "text/plain".getBytes(), new byte[]{},
                String.valueOf(width).getBytes());
        records[1] = new NdefRecord(NdefRecord.TNF_MIME_MEDIA, "text/plain".getBytes(), new byte[]{},
                String.valueOf(height).getBytes());

        for(int i = 0; i < panelNames.length ; i++)
        {
            String panelName = panelNames[i];

            Helper.Shareable.Panel panel = new Helper.Shareable.Panel(panelName);
            byte[] payload = gson.toJson(panel).getBytes(); // the panel is sent as JSON

            // Every record uses the same text/plain MIME type with an empty id, so only its
            // position tells it apart.
            records[i + 2] = new NdefRecord(NdefRecord.TNF_MIME_MEDIA, "text/plain".getBytes(), new byte[]{}, payload);

            // Each beamed panel is counted separately with the "NFC" label.
            EventAnalytics.sharingPanel("NFC",panelName);
        }

        return new NdefMessage(records);
    }

    @Override
    public void onBackPressed()
    {
        // Back first leaves panel edit mode, then login edit mode, and falls back to the default
        // behaviour only when neither is active.
        if(myPanels != null && myPanels.getEditMode())
        {
            ab.setHomeAsUpIndicator(R.drawable.ic_menu);
            setTitle(getString(R.string.my_panels_toolBar_title));
            clearMenu();
            myPanels.finishEditMode();

            if (nfcAdapter != null && Helper.hasNFC(getPackageManager()))
            {
                nfcAdapter.setNdefPushMessageCallback(null, this);
            }
        }
        else if(login != null && login.getEditMode())
        {
            ab.setHomeAsUpIndicator(R.drawable.ic_menu);
            clearMenu();
            setTitle(getString(R.string.login_toolBar_title));
            setMenu(R.menu.login_menu);

            login.finishEditMode();
        }
        else
        {
            super.onBackPressed();
        }
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data)
    {
        super.onActivityResult(requestCode, resultCode, data);

        Helper.print("MainActivity - activity result");
        // Only successful results with request code 1 are handled; those come from the
        // PanelActivity launches in showNewPanelPopup and saveLink. The tutorial (6) and server
        // info (999) results are ignored here.
        if(resultCode == RESULT_OK)
        {
            if(requestCode == 1)
            {
                if (myPanels != null && myPanels.getView() != null)
                {
                    Helper.print("coming back from panel activity");
                    // The default of true means the list is refreshed when the extra is absent.
                    if (data.getBooleanExtra("isNameChanged", true))
                    {
                        Helper.print("updating panels list");
                        myPanels.updatePanelList();
                    }
                }

                // PanelActivity can ask to return to the login screen through the goLogin extra.
                if(data.getBooleanExtra("goLogin", false))
                {
                    switchToLogin();
                }
            }
        }
    }

    public void successfulConnection()
    {
        // The connected notification needs a server name, so it is skipped when no server is
        // connected.
        if(Network.getConnectedServer() != null)
            NotificationUtils.notifyConnected(Network.getConnectedServer().getName());

        // When a doze popup is shown, the success alert is not shown as well.
        if(handleDoze())
            return;

        // With showNegative false, the alert's only button is labelled confirm.
        showAlert(R.string.connection_success, R.drawable.ic_done_black_48dp, true, false);
    }

    /**
     * Returns true only when it has shown a doze popup. On versions before M, after the user's
     * opt-out, when the app is already exempt, or when neither intent resolves, it returns false.
     */
    private boolean handleDoze()
    {
        if(Build.VERSION.SDK_INT < Build.VERSION_CODES.M)
        {
            // Pre marshmallow
            return false;
        }
        else
        {
            // Marshmallow and above

            SharedPreferences dsp = PreferenceManager.getDefaultSharedPreferences(getBaseContext());

            // The request_ignore_doze preference is the opt-out set by the popup's checkbox.
            if(!dsp.getBoolean("request_ignore_doze", true))
            {
                return false;
            }

            String name = getApplicationContext().getPackageName();
            PowerManager pm = (PowerManager) getSystemService(Context.POWER_SERVICE);

            if(pm.isIgnoringBatteryOptimizations(name))
            {
                return false;
            }

            PackageManager packageManager = getPackageManager();

            Intent intent = new Intent();
            intent.setData(Uri.parse("package:" + name));
            intent.setAction(Settings.ACTION_REQUEST_IGNORE_BATTERY_OPTIMIZATIONS);

            // The direct exemption request is preferred. The popup offers it only after checking
            // that some activity can handle it.
            if(packageManager.queryIntentActivities(intent, 0).size() > 0)
            {
                showRequestIgnoreDozePopup(false);
                return true;
            }

            intent = new Intent();
            intent.setAction(Settings.ACTION_IGNORE_BATTERY_OPTIMIZATION_SETTINGS);

            // The fallback is the general battery optimisation settings list, which the popup
            // opens with its "take me there" button.
            if(packageManager.queryIntentActivities(intent, 0).size() > 0)
            {
                showRequestIgnoreDozePopup(true);
                return true;
            }

            return false;
        }
    }

    public void requestIgnoreDoze()
    {
        // Battery optimisation exemptions only exist from M on.
        if(Build.VERSION.SDK_INT < Build.VERSION_CODES.M)
        {
            // Pre marshmallow
            return;
        }

        String packageName = getApplicationContext().getPackageName();
        Intent intent = new Intent();
        intent.setAction(Settings.ACTION_REQUEST_IGNORE_BATTERY_OPTIMIZATIONS);
        intent.setData(Uri.parse("package:" + packageName));
        // handleDoze offers this path only after checking that the request intent resolves.
        startActivity(intent);
    }

    public void initSettingsEveryTime()
    {
        SharedPreferences appSharedPrefs = PreferenceManager
                .getDefaultSharedPreferences(this.getApplicationContext());

        String name = appSharedPrefs.getString("user_name", getString(R.string.user_name_default));
        // The timeout is stored as a string, so it is parsed here; the default "3" gives 3
        // seconds.
        int duration = Integer.valueOf(appSharedPrefs.getString("scanning_timeout", "3")); //(sec)
        boolean power_saving = appSharedPrefs.getBoolean("saving_mode", true);
        int theme = appSharedPrefs.getInt("theme", 0);

        // All four values are copied into Helper's static settings, so anything reading
        // Helper.Settings sees the values from the last call.
        Helper.loadTheme(theme);
        Helper.Settings.user_name = name;
        Helper.Settings.discovery_timeout = duration;
        Helper.Settings.power_saving = power_saving;
    }

    /**
     * Reloads the ordinary settings and also stores an MD5 hash of the device's ANDROID_ID under
     * the user_version_2.1 key.
     */
    public void initSettingsFirstTime()
    {
        SharedPreferences settings = PreferenceManager
                .getDefaultSharedPreferences(this.getApplicationContext());

        initSettingsEveryTime();

        SharedPreferences.Editor edit = settings.edit();
        edit.putString("user_version_2.1", Helper.calcMD5(Settings.Secure.getString(getBaseContext().getContentResolver(), Settings.Secure.ANDROID_ID)));
        edit.apply();
    }

    private void setupDrawerContent()
    {
        navigationView.setNavigationItemSelectedListener(
                new NavigationView.OnNavigationItemSelectedListener()
                {
                    @Override
                    public boolean onNavigationItemSelected(@NonNull MenuItem menuItem)
                    {
                        openSelection(menuItem);
                        // The drawer closes after every selection, including ones that start
                        // another app.
                        mDrawerLayout.closeDrawers();
                        return true;
                    }
                });

        ImageView info = (ImageView) navigationView.getHeaderView(0).findViewById(R.id.server_info);
        // The header's info button gets its background from Helper.
        info.setBackground(Helper.makeServerInfoBackground(getBaseContext()));

        info.setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View v)
            {
                EventAnalytics.serverInfo("Menu");

                Intent intent = new Intent(MainActivity.this, serverInfoActivity.class);
                // Request code 999 reaches onActivityResult, which does nothing for it beyond the
                // super call.
                startActivityForResult(intent, 999);
            }
        });

        // The header is filled once at setup; after that it changes only when refresh is called
        // again.
        refresh();
    }

    public void refresh()
    {
        // Refresh Nav drawer
        final View v = navigationView.getHeaderView(0);
        // The first branch reads getConnectedServer without a null check, so it relies on a
        // connected server whenever control is permitted.
        if (Network.isControlPermitted())
        {
            v.findViewById(R.id.content).setVisibility(View.VISIBLE);
            v.findViewById(R.id.title).setVisibility(View.GONE);

            ((TextView) v.findViewById(R.id.server_name)).setText(Network.getConnectedServer().getName());
            ((TextView) v.findViewById(R.id.server_ip)).setText(Network.getConnectedServer().getIp());
        }
        else
        {
            v.findViewById(R.id.content).setVisibility(View.GONE);
            v.findViewById(R.id.title).setVisibility(View.VISIBLE);
        }
    }

    private void openSelection(MenuItem menuItem)
    {
        switch (menuItem.getItemId())
        {
            case R.id.nav_my_panels:
                switchToMyPanels();
                break;

            case R.id.nav_login:
                switchToLogin();
                break;

            case R.id.nav_settings:
                switchToSetting();
                break;

            case R.id.nav_about:
                // The about page is opened directly when possible. When no activity handles it, a
                // chooser is shown instead.
                Uri uriUrl = Uri.parse("http://site.example/");
                Intent launchBrowser = new Intent(Intent.ACTION_VIEW, uriUrl);
                if (!tryLaunch(launchBrowser))
                {
                    startActivity(Intent.createChooser(launchBrowser, "open with"));
                }
                break;

            case R.id.nav_contact_us:
                // The mailto intent with subject and body always goes through a chooser.
                Intent intent = new Intent(Intent.ACTION_SENDTO, Uri.fromParts(
                        "mailto", "contact@mail.example", null));
                intent.putExtra(Intent.EXTRA_SUBJECT, getString(R.string.email_subject));
                intent.putExtra(Intent.EXTRA_TEXT, getString(R.string.email_content));
                startActivity(Intent.createChooser(intent, getString(R.string.choose_email_app)));
                break;

            case R.id.nav_rate_us:
                Intent visitMarket = new Intent(Intent.ACTION_VIEW);
                // The market scheme is tried first, then the same details page as a web address,
                // and a toast is shown only when both launches fail.
                visitMarket.setData(Uri.parse("market://details?id=com.teldeza"));
                if (!tryLaunch(visitMarket))
                {
                    visitMarket.setData(Uri.parse("https://play.google.com/store/apps/details?id=com.teldeza"));
                    if(!tryLaunch(visitMarket))
                    {
                        showToast(getString(R.string.could_not_open));
                    }
                }
                break;

            case R.id.nav_share_the_app:
                Intent sendIntent = new Intent();
                sendIntent.setAction(Intent.ACTION_SEND);
                sendIntent.setType("text/plain");
                sendIntent.putExtra(Intent.EXTRA_TEXT, getResources().getString(R.string.share_content));
                startActivity(Intent.createChooser(sendIntent, getString(R.string.share_via)));
                break;

            case R.id.nav_disconnect:
                // The header is refreshed before disconnectTCP runs, and the login screen is shown
                // after it.
                refresh();
                Network.disconnectTCP();
                switchToLogin();
                break;
        }
    }

    public void switchToLogin()
    {
        navigationView.getMenu().findItem(R.id.nav_login).setChecked(true);
        // update stays true only when an existing login fragment that still has a view is reused;
        // a freshly created fragment is not refreshed here.
        boolean update = true;
        clearMenu();
        setMenu(R.menu.login_menu);

        if(login == null || login.getView() == null)
        {
            login = new LoginFragment();
            update = false;
        }

        if(fragmentManager == null)
        {
            fragmentManager = getFragmentManager();
        }
        FragmentTransaction fragmentTransaction = fragmentManager.beginTransaction();

        fragmentTransaction.replace(R.id.content, login);
        // The commit is applied later, so login.refresh below runs before the transaction takes
        // effect.
        fragmentTransaction.commit();

        if(update)
        {
            login.refresh();
        }

        setTitle(getString(R.string.login_toolBar_title));
    }

    public void switchToMyPanels()
    {
        navigationView.getMenu().findItem(R.id.nav_my_panels).setChecked(true);
        clearMenu();

        // A fragment that still has a view is reused after refreshing its list. Otherwise a new
        // one is created, so myPanels is never null after this method.
        if (myPanels != null && myPanels.getView() != null)
        {
            // We should refresh the panels list before showing it cause user might have changed the name of a panel
            myPanels.updatePanelList();
        }
        else
        {
            myPanels = new MyPanelsFragment();
        }

        if(fragmentManager == null)
        {
            fragmentManager = getFragmentManager();
        }
        FragmentTransaction fragmentTransaction = fragmentManager.beginTransaction();

        fragmentTransaction.replace(R.id.content, myPanels);
        // commitAllowingStateLoss does not throw when state has already been saved. This method is
        // also reached from onResume intent handling and from download callbacks.
        fragmentTransaction.commitAllowingStateLoss();

        setTitle(getString(R.string.my_panels_toolBar_title));
    }

    public void switchToSetting()
    {
        EventAnalytics.applicationSettingEnter();

        navigationView.getMenu().findItem(R.id.nav_settings).setChecked(true);
        clearMenu();

        if(fragmentManager == null)
        {
            fragmentManager = getFragmentManager();
        }
        FragmentTransaction fragmentTransaction = fragmentManager.beginTransaction();

        // A new settings fragment is created on every switch.
        fragmentTransaction.replace(R.id.content, new SettingFragment());
        fragmentTransaction.commit();

        setTitle(getString(R.string.nav_settings));
    }

    public void switchToTutorial()
    {
        // Request code 6 is not handled in onActivityResult.
        startActivityForResult(new Intent(this, TutorialActivity.class), 6);
    }

    /**
     * Returns false only when no activity handles the intent; any other exception from
     * startActivity propagates.
     */
    private boolean tryLaunch(Intent intent)
    {
        try
        {
            startActivity(intent);
            return true;
        }
        catch (ActivityNotFoundException e)
        {
            return false;
        }
    }

    /**
     * Uses the application context, so it works as a static method and needs no activity instance.
     */
    public static void showToast(String msg)
    {
        int duration = Toast.LENGTH_SHORT;
        Context appContext = TeldeZaApp.getAppContext();
        Toast toast = Toast.makeText(appContext, msg, duration);
        toast.show();
    }

    @RequiresApi(api = Build.VERSION_CODES.M)
    public void showRequestIgnoreDozePopup(final boolean showSetting)
    {
        // The layout is inflated against mDrawerLayout only for its layout parameters and is not
        // attached to it.
        View contentView = inflater.inflate(R.layout.popup_request_ignore_doze, mDrawerLayout, false);

        final CheckBox dontAskAgain = (CheckBox) contentView.findViewById(R.id.dont_ask_again);
        TextView message = (TextView) contentView.findViewById(R.id.content);

        // showSetting chooses the message text and the positive label, and decides whether the
        // settings list or the direct request is opened.
        int title = showSetting ? R.string.request_ignore_doze_popup_content_setting : R.string.request_ignore_doze_popup_content;

        message.setText(title);

        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setView(contentView);
        builder.setCancelable(true);
        builder.setPositiveButton(showSetting ? R.string.take_me_there : R.string.yes, new DialogInterface.OnClickListener()
        {
            public void onClick(DialogInterface dialog, int id)
            {
                // Ticking "don't ask again" stores the opt-out with either button. Dismissing the
                // popup by tapping outside stores nothing.
                if(dontAskAgain.isChecked())
                {
                    SharedPreferences sp = PreferenceManager.getDefaultSharedPreferences(getBaseContext());
                    SharedPreferences.Editor edit = sp.edit();

                    edit.putBoolean("request_ignore_doze", false);
                    edit.apply();
                }

                if(showSetting)
                {
                    Intent intent = new Intent();
                    intent.setAction(Settings.ACTION_IGNORE_BATTERY_OPTIMIZATION_SETTINGS);
                    startActivity(intent);
                }
                else
                {
                    requestIgnoreDoze();
                }
            }
        });

        builder.setNegativeButton(R.string.no, new DialogInterface.OnClickListener()
        {

            @Override
            public void onClick(DialogInterface dialog, int which)
            {
                if(dontAskAgain.isChecked())
                {
                    SharedPreferences sp = PreferenceManager.getDefaultSharedPreferences(getBaseContext());
                    SharedPreferences.Editor edit = sp.edit();

                    edit.putBoolean("request_ignore_doze", false);
                    edit.apply();
                }
            }
        });

        Dialog d = builder.create();
        d.getWindow().getAttributes().windowAnimations = R.style.alert_dialog_animation;
        d.show();
    }

    public void showWhatsNewPopup()
    {
        // The popup's only button just dismisses it.
        View contentView = inflater.inflate(R.layout.popup_whats_new, mDrawerLayout, false);
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setView(contentView);
        builder.setCancelable(true);

        builder.setPositiveButton(R.string.popup_ok, new DialogInterface.OnClickListener()
        {
            public void onClick(DialogInterface dialog, int id)
            {

            }
        });

        Dialog d = builder.create();
        d.getWindow().getAttributes().windowAnimations = R.style.alert_dialog_animation;
        d.show();
    }

    public void showDeleteConfirmPopup()
    {
        View contentView = inflater.inflate(R.layout.popup_alert, mDrawerLayout, false);
        TextView alertText = (TextView) contentView.findViewById(R.id.alertText);
        alertText.setText(getString(R.string.delete_confirm));

        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setView(contentView);
        builder.setCancelable(true);

        builder.setPositiveButton(R.string.popup_confirm, new DialogInterface.OnClickListener()
        {
            public void onClick(DialogInterface dialog, int id)
            {
                // Confirming deletes every stored panel through the active DBManager and counts
                // the action.
                DBManager.getActiveInstance().deleteAllPanels();

                EventAnalytics.removeAllPanels();
            }
        });

        builder.setNegativeButton(R.string.popup_cancel, new DialogInterface.OnClickListener()
        {

            public void onClick(DialogInterface dialog, int id)
            {
                //nothing
            }
        });
        Dialog d = builder.create();
        d.getWindow().getAttributes().windowAnimations = R.style.alert_dialog_animation;
        d.show();
    }

    public void showForgetConfirmPopup()
    {
        View contentView = inflater.inflate(R.layout.popup_alert, mDrawerLayout, false);
        TextView alertText = (TextView) contentView.findViewById(R.id.alertText);
        alertText.setText(getString(R.string.forget_confirm));

        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setView(contentView);
        builder.setCancelable(true);

        builder.setPositiveButton(R.string.popup_confirm, new DialogInterface.OnClickListener()
        {
            public void onClick(DialogInterface dialog, int id)
            {
                // Confirming clears every saved password through the active DBManager and counts
                // the action.
                DBManager.getActiveInstance().clearAllPasswords();

                EventAnalytics.forgetAllPasswords();
            }
        });

        builder.setNegativeButton(R.string.popup_cancel, new DialogInterface.OnClickListener()
        {
            public void onClick(DialogInterface dialog, int id)
            {
                //nothing
            }
        });

        Dialog d = builder.create();
        d.getWindow().getAttributes().windowAnimations = R.style.alert_dialog_animation;
        d.show();
    }

    public void showColorPicker()
    {
        final RelativeLayout contentView = (RelativeLayout) getLayoutInflater().inflate(R.layout.empty_layout, mDrawerLayout, false);
        // The picker needs the measured width of the container, so it is built on the first global
        // layout pass.
        contentView.getViewTreeObserver().addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener()
        {
            @Override
            public void onGlobalLayout()
            {
                // The listener removes itself first, so the picker is built only once even if
                // layout runs again.
                contentView.getViewTreeObserver().removeOnGlobalLayoutListener(this);
                int layoutWidth = contentView.getMeasuredWidth();
                ArrayList<Integer> colors = Helper.getAllPrimaryColors(getBaseContext());
                ColorPicker.createLayout(getResources(), getBaseContext(), contentView, layoutWidth, colors, Helper.getPrimaryColor(getBaseContext()));
            }
        });

        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setView(contentView);
        builder.setCancelable(true);

        builder.setPositiveButton(R.string.popup_confirm, new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int id)
            {
                int chosen = ColorPicker.getChosenColor();
                // A value of -1 from ColorPicker means no colour was picked, in which case the
                // theme stays unchanged.
                if(chosen != -1)
                {
                    Helper.setTheme(MainActivity.this, ColorPicker.getChosenColor());
                }
            }
        });

        builder.setNegativeButton(R.string.popup_cancel, new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int id) {
                //nothing
            }
        });

        Dialog d = builder.create();
        d.show();
    }

    public void showNewPanelPopup()
    {
        View contentView = inflater.inflate(R.layout.popup_new_panel, mDrawerLayout, false);
        final EditText nameEditText = (EditText) contentView.findViewById(R.id.panel_name);
        final TextView warning = (TextView) contentView.findViewById(R.id.panelAlertText);
        // The warning is hidden at first and hidden again on each text change.
        // PanelChangeNameListener decides when it appears.
        warning.setVisibility(View.GONE);

        nameEditText.addTextChangedListener(new TextWatcher()
        {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after)
            {
                warning.setVisibility(View.GONE);
            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count)
            {

            }

            @Override
            public void afterTextChanged(Editable s)
            {

            }
        });

        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setView(contentView);
        builder.setCancelable(true);

        builder.setNegativeButton(R.string.popup_cancel, new DialogInterface.OnClickListener()
        {
            public void onClick(DialogInterface dialog, int id)
            {
                //nothing
            }
        });

        // This empty handler only makes the dialog create the positive button, so its listener can
        // be replaced once the dialog is shown.
        builder.setPositiveButton(R.string.popup_create, new DialogInterface.OnClickListener()
        {
            @Override
            public void onClick(DialogInterface dialog, int which)
            { }
        });

        // Called with the validated name. It refreshes the list, writes 4 to panel_open_counter
        // and opens PanelActivity for the new panel with request code 1, which onActivityResult
        // handles.
        ChangeNameListener cl = new ChangeNameListener()
        {
            @Override
            public void changeName(String name)
            {
                if(myPanels != null)
                {
                    myPanels.updatePanelList();
                }

                SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(TeldeZaApp.getAppContext());
                SharedPreferences.Editor edit = prefs.edit();
                edit.putInt("panel_open_counter", 4);
                edit.apply();

                Intent intent = new Intent(MainActivity.this, PanelActivity.class);
                Bundle extras = new Bundle();
                extras.putString("panelName", name);
                intent.putExtras(extras);
                startActivityForResult(intent, 1);
            }
        };

        final AlertDialog d = builder.create();
        d.getWindow().getAttributes().windowAnimations = R.style.info_dialog_animation;
        d.show();

        //Overriding the handler after show keeps the dialog open until the name is validated
        d.getButton(AlertDialog.BUTTON_POSITIVE).setOnClickListener(new PanelChangeNameListener(d, contentView, null, cl));
    }

    public void showChooseNamePopup(final String lastName)
    {
        // Reuses the new panel layout, with the title and icon changed and the field prefilled
        // with the current name.
        View contentView = inflater.inflate(R.layout.popup_new_panel, mDrawerLayout, false);
        final EditText nameEditText = (EditText) contentView.findViewById(R.id.panel_name);
        final TextView warning = (TextView) contentView.findViewById(R.id.panelAlertText);
        warning.setVisibility(View.GONE);

        TextView title = (TextView) contentView.findViewById(R.id.new_name_popup_title);
        title.setText(R.string.new_name_popup_title);
        title.setCompoundDrawablesRelativeWithIntrinsicBounds(R.drawable.ic_mode_edit_black_24dp, 0, 0, 0);
        nameEditText.setText(lastName);

        nameEditText.addTextChangedListener(new TextWatcher()
        {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after)
            {
                warning.setVisibility(View.GONE);
            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count)
            {

            }

            @Override
            public void afterTextChanged(Editable s)
            {

            }
        });

        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setView(contentView);
        // The popup cannot be dismissed without a button, so edit mode always ends through one of
        // the two buttons.
        builder.setCancelable(false);

        builder.setNegativeButton(R.string.popup_cancel, new DialogInterface.OnClickListener()
        {
            public void onClick(DialogInterface dialog, int id)
            {
                // Cancelling ends edit mode in both the activity's toolbar and the fragment.
                finishEditMode();
                myPanels.finishEditMode();
            }
        });

        builder.setPositiveButton(R.string.popup_confirm, new DialogInterface.OnClickListener()
        {
            @Override
            public void onClick(DialogInterface dialog, int which)
            { }
        });

        ChangeNameListener cl = new ChangeNameListener()
        {
            @Override
            public void changeName(String name)
            {
                //Closing the edit mode menu
                finishEditMode();
                myPanels.finishEditMode();
                myPanels.updatePanelName(lastName, name);
            }
        };

        final AlertDialog d = builder.create();
        d.getWindow().getAttributes().windowAnimations = R.style.info_dialog_animation;
        d.show();

        //Overriding the handler after show keeps the dialog open until the name is validated
        d.getButton(AlertDialog.BUTTON_POSITIVE).setOnClickListener(new PanelChangeNameListener(d, contentView, lastName, cl, "panel list"));
    }

    public void showChooseSharePopup()
    {
        View contentView = inflater.inflate(R.layout.popup_choose_share, mDrawerLayout, false);
        final RadioGroup selection = (RadioGroup) contentView.findViewById(R.id.selection);

        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setView(contentView);
        builder.setCancelable(true);

        builder.setNegativeButton(R.string.popup_cancel, new DialogInterface.OnClickListener()
        {
            public void onClick(DialogInterface dialog, int id)
            {
                //nothing
            }
        });

        builder.setPositiveButton(R.string.popup_confirm, new DialogInterface.OnClickListener()
        {
            public void onClick(DialogInterface dialog, int id)
            {
                // When no radio button is checked, confirming does nothing.
                int selected = selection.getCheckedRadioButtonId();

                switch (selected)
                {
                    case R.id.link:
                        shareLink();
                        break;

                    case R.id.nfc:
                        shareNfc();
                        break;

                    default:
                        break;
                }
            }
        });

        Dialog d = builder.create();
        d.getWindow().getAttributes().windowAnimations = R.style.info_dialog_animation;
        d.show();
    }

    public void showAlert(int text, int icon, boolean animated)
    {
        // These overloads default showNegative to true and resolve string resources, all ending in
        // the four-argument String version.
        showAlert(getString(text),icon,animated);
    }

    public void showAlert(String text, int icon, boolean animated)
    {
        showAlert(text, icon, animated, true);
    }

    public void showAlert(int text, int icon, boolean animated, boolean showNegative)
    {
        showAlert(getString(text),icon,animated, showNegative);
    }

    public void showAlert(String text, int icon, boolean animated, boolean showNegative)
    {
        View contentView = inflater.inflate(R.layout.popup_alert, mDrawerLayout, false);
        // The icon is placed at the end of the text.
        TextView alertText = (TextView) contentView.findViewById(R.id.alertText);
        alertText.setText(text);
        alertText.setCompoundDrawablesRelativeWithIntrinsicBounds(0, 0, icon,0);

        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setView(contentView);
        // The alert cannot be cancelled, so its single button is the only way to close it.
        builder.setCancelable(false);

        // There is only a negative button; showNegative just switches its label between cancel and
        // confirm, and both dismiss.
        builder.setNegativeButton(showNegative ? R.string.popup_cancel : R.string.popup_confirm, new DialogInterface.OnClickListener()
        {
            public void onClick(DialogInterface dialog, int id)
            {
                //nothing
            }
        });

        Dialog d = builder.create();
        // Without the animated flag, the default window animation is used.
        if(animated)
        {
            d.getWindow().getAttributes().windowAnimations = R.style.alert_dialog_animation;
        }

        d.show();
    }

    public void changeActionBar(int menuId)
    {
        // Switches the toolbar to edit-mode form: the menu is replaced and the home icon becomes
        // the done icon. The home button handling in onOptionsItemSelected reverses it.
        clearMenu();
        setMenu(menuId);

        ab.setHomeAsUpIndicator(R.drawable.ic_done_white_24dp);
    }

    /**
     * Inflates into the current menu without clearing it first, so callers call clearMenu
     * beforehand to avoid duplicate items.
     */
    public void setMenu(int menuId)
    {
        if(menu != null)
        {
            getMenuInflater().inflate(menuId, menu);
        }
    }

    public void clearMenu()
    {
        if(menu != null)
        {
            menu.clear();
        }
    }

    public void showEditNameMenu(boolean show)
    {
        if(menu != null)
        {
            MenuItem item = menu.findItem(R.id.change_name);
            item.setVisible(show);
        }
    }

    public void showShareMenu(boolean show)
    {
        if(menu != null)
        {
            MenuItem item = menu.findItem(R.id.share_panel);
            item.setVisible(show);
        }
    }

    /**
     * Resets only the activity's toolbar, title, menu and NFC push callback; callers end the
     * fragment's own edit mode themselves. Login is checked before the panel list.
     */
    public void finishEditMode()
    {
        ab.setHomeAsUpIndicator(R.drawable.ic_menu);
        clearMenu();

        if (login != null && login.getEditMode())
        {
            setTitle(getString(R.string.login_toolBar_title));
            setMenu(R.menu.login_menu);
        }
        else if (myPanels != null && myPanels.getEditMode())
        {
            setTitle(getString(R.string.my_panels_toolBar_title));

            if (nfcAdapter != null && Helper.hasNFC(getPackageManager()))
            {
                nfcAdapter.setNdefPushMessageCallback(null, this);
            }
        }
    }

    private void logUser()
    {
        // Every session is logged under the same fixed user name.
        Crashlytics.setUserName("PRO-DC-USER");
        Crashlytics.log("user entered app");
    }

    /**
     * Expects nfcAdapter to be non-null; every caller reaches this only when nfcSupported was
     * true.
     */
    private void shareNfc()
    {
        if(!nfcAdapter.isEnabled())
        {
            // When NFC is off, a snackbar offers an action that opens the wireless settings, and
            // nothing is registered.
            Snackbar.make(mDrawerLayout, R.string.nfc_disabled, Snackbar.LENGTH_LONG).setActionTextColor(Helper.getSelectedColor(this)).setAction(R.string.enable, new View.OnClickListener()
            {
                @Override
                public void onClick(View v)
                {
                    startActivity(new Intent(Settings.ACTION_WIRELESS_SETTINGS));
                }
            }).show();
        }
        else
        {
            // createNdefMessage is called when the beam is about to happen,
            // onNdefPushComplete when it is finished
            nfcAdapter.setNdefPushMessageCallback(this, this);
            // Registering the callback only arms the beam; the panels are packed later in
            // createNdefMessage.
            Toast.makeText(this, getString(R.string.nfc_share), Toast.LENGTH_SHORT).show();
        }
    }

    private void shareLink()
    {
        // The upload progress dialog is shown first; the upload callback closes it.
        showUpload();

        final View view = findViewById(R.id.main_layout);
        int width = view.getWidth();
        int height = view.getHeight();

        Gson gson = new Gson();
        // Index 0 is used because link sharing is offered only when exactly one panel is selected.
        final String name = myPanels.getSelectedPanelNames()[0];
        String panel = gson.toJson(new Helper.Shareable.Panel(name));

        // The upload carries the device's ANDROID_ID, the panel JSON and this screen's height and
        // width, so the receiver can scale positions the same way as with NFC.
        PanelShare.sharePanel(Settings.Secure.getString(getBaseContext().getContentResolver(), Settings.Secure.ANDROID_ID),panel, height, width, new PanelShare.UploadCallBack()
        {
            @Override
            public void shareLink(String link, DatabaseError error)
            {
                closePopup();

                // A non-null link is offered through a share chooser. A null link means failure,
                // and the error's details and message are then logged.
                if(link != null)
                {
                    EventAnalytics.sharingPanel("Link", name);

                    Intent intent = new Intent(Intent.ACTION_SEND);
                    intent.setType("text/plain");
                    intent.putExtra(Intent.EXTRA_TEXT, link);
                    startActivity(Intent.createChooser(intent, getString(R.string.share_via)));
                }
                else
                {
                    Toast.makeText(getBaseContext(), R.string.connection_error, Toast.LENGTH_SHORT).show();

                    String log = "Error uploading panel to the firebase db: \n";
                    log += "details: " + error.getDetails() + "\n";
                    log += "message: " + error.getMessage() + "\n";

                    Crashlytics.logException(new Exception(log));
                }
            }
        });
    }

    private void saveNfc(Parcelable[] rawMessages)
    {
        Gson gson = new Gson();

        int sWidth = Helper.getMainWidth();
        int sHeight = Helper.getMainHeight();
        double y_fix;
        double x_fix;

        // Only the first NDEF message in the array is read.
        NdefMessage message = (NdefMessage) rawMessages[0];

        NdefRecord[] records = message.getRecords();

        // The first two records hold the sender's width and height
        NdefRecord widthRec = records[0];
        // Records 0 and 1 are the sender's width and height as decimal text, written by
        // createNdefMessage.
        int w = Integer.valueOf(new String(widthRec.getPayload()));

        NdefRecord heightRec = records[1];
        int h = Integer.valueOf(new String(heightRec.getPayload()));

        // Each axis is scaled by the local size over the sender's. For example, a local width of
        // 1080 and a sender width of 720 give an x_fix of 1.5.
        y_fix = (double)sHeight / h;
        x_fix = (double)sWidth / w;

        // Each remaining record is one panel JSON, saved with the "NFC" label, so a message with
        // only the two size records saves nothing.
        for(int index = 2 ; index < records.length ; index++)
        {
            NdefRecord record = records[index];

            String json = new String(record.getPayload());
            Helper.Shareable.Panel panel = gson.fromJson(json, Helper.Shareable.Panel.class);

            panel.x_fix = x_fix;
            panel.y_fix = y_fix;

            DBManager.getActiveInstance().addLayout(panel, "NFC");
        }

        // The list is opened after saving so the new panels appear.
        switchToMyPanels();
    }

    private void saveLink(Uri uri)
    {
        // The download progress dialog and the panel list are shown before the link is checked.
        showLoad();
        switchToMyPanels();

        if(uri == null)
        {
            Toast.makeText(getBaseContext(), getString(R.string.invalid_link), Toast.LENGTH_LONG).show();
            closePopup();
        }
        else
        {
            final String link = uri.toString();

            // The callback is registered before the request starts, so it is in place before any
            // result arrives. The cancel button in showPopup replaces it with null.
            PanelShare.setDownloadCallback(new PanelShare.DownloadCallBack()
            {
                @Override
                public void saveToDb(String panel, int h, int w)
                {
                    // A null panel means the download failed or the link pointed at nothing
                    // usable.
                    if(panel == null)
                    {
                        Toast.makeText(getBaseContext(), R.string.invalid_link, Toast.LENGTH_LONG).show();
                        closePopup();
                    }
                    else
                    {
                        // The downloaded panel is saved with the "Link" label, and then it is
                        // opened in PanelActivity with request code 1.
                        String name = savePanelToDb(panel, h, w, "Link");

                        Intent intent = new Intent(MainActivity.this, PanelActivity.class);
                        Bundle extras = new Bundle();
                        extras.putString("panelName", name);
                        intent.putExtras(extras);

                        closePopup();
                        startActivityForResult(intent, 1);
                    }
                }
            });

            // A false result means PanelShare rejected the link itself, and no callback should be
            // expected.
            boolean validLink = PanelShare.getPanelData(link);

            if(!validLink)
            {
                Toast.makeText(getBaseContext(), getString(R.string.invalid_link), Toast.LENGTH_LONG).show();
                closePopup();
            }
        }
    }

    private String savePanelToDb(String panel, int height, int width, String header)
    {
        // switchToMyPanels guarantees myPanels is non-null for the list update below.
        switchToMyPanels();

        int sWidth = Helper.getMainWidth();
        int sHeight = Helper.getMainHeight();
        // The scaling is the same as in saveNfc. For example, a local height of 1920 and a sender
        // height of 1280 give a y_fix of 1.5.
        double y_fix = (double)sHeight / height;
        double x_fix = (double)sWidth / width;

        Gson gson = new Gson();
        Helper.Shareable.Panel pnl = gson.fromJson(panel, Helper.Shareable.Panel.class);

        pnl.x_fix = x_fix;
        pnl.y_fix = y_fix;

        DBManager.getActiveInstance().addLayout(pnl, header);
        myPanels.updatePanelList();

        closePopup();
        // Returns the name stored in the panel JSON, which the caller passes on to PanelActivity.
        return pnl.name;
    }

    private void showUpload()
    {
        showPopup(false);
    }

    private void showLoad()
    {
        showPopup(true);
    }

    /**
     * The load flag chooses both the text and what cancelling does. A download is cancelled by
     * detaching its callback; an upload is cancelled through PanelShare.cancelUpload.
     */
    private void showPopup(final boolean load)
    {
        CoordinatorLayout cl = (CoordinatorLayout) findViewById(R.id.root);

        View contentView = getLayoutInflater().inflate(R.layout.wait_for_permission, cl, false);
        TextView text = (TextView) contentView.findViewById(R.id.text);

        text.setText(load ? R.string.panel_download : R.string.panel_upload);

        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setView(contentView);
        // The dialog cannot be dismissed without its button, so it stays until closePopup or
        // cancel is reached.
        builder.setCancelable(false);

        builder.setNegativeButton(R.string.popup_cancel, new DialogInterface.OnClickListener()
        {
            public void onClick(DialogInterface dialog, int id)
            {
                if(load)
                {
                    PanelShare.setDownloadCallback(null);
                }
                else
                {
                    PanelShare.cancelUpload();
                }
            }
        });

        // Stored in popup so the upload and download callbacks and onDestroy can close it.
        popup = builder.create();
        popup.show();
    }

    private void closePopup()
    {
        // Does nothing when no dialog exists or it is already gone, so the repeated calls in the
        // download path are harmless.
        if(popup != null && popup.isShowing())
        {
            popup.cancel();
        }
    }
}
