/*
 * Lists six controller kinds for a panel and forwards the chosen one to ControllerSettingActivity,
 * carrying over the panel name, width and height received in the launching extras. When that
 * settings screen returns RESULT_OK under request code 3, this screen hands the same data back to
 * its own caller and closes, so the caller receives the configured controller directly. The help
 * menu item logs an analytics event and walks through each list row with a tap-target tutorial.
 */
package com.teldeza.Activities;

import android.content.Intent;
import android.os.Bundle;
import android.support.v7.app.ActionBar;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ListAdapter;
import android.widget.ListView;

import com.crashlytics.android.Crashlytics;
import com.getkeepsafe.taptargetview.TapTarget;
import com.getkeepsafe.taptargetview.TapTargetSequence;
import com.teldeza.EventAnalytics;
import com.teldeza.Helper;
import com.teldeza.R;

import java.util.ArrayList;

public class ChooseControllerActivity extends AppCompatActivity {

    /**
     * Panel name, width and height are read once from the launching extras and copied unchanged
     * into every intent sent to the settings screen.
     */
    private String panelName;
    private ListView lv;
    private int width;
    private int height;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Helper.applyTheme(this);
        setContentView(R.layout.activity_choose_controller);

        Bundle bundle = getIntent().getExtras();
        // Without extras the activity logs to Crashlytics and backs out before any view setup, so
        // the fields keep their defaults and the list listener is never attached.
        if (bundle == null) {
            Crashlytics.logException(new Exception("the bundle that containing the panel name and other data is null, closing activity..."));
            onBackPressed();
            return;
        }

        panelName = bundle.getString("panelName");
        width = bundle.getInt("width");
        height = bundle.getInt("height");

        setTitle(R.string.choose_controller_toolBar_title);

        Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);
        ActionBar actionBar = getSupportActionBar();
        if (actionBar != null)
            actionBar.setDisplayHomeAsUpEnabled(true);

        lv = (ListView) findViewById(R.id.ControllersListView);
        // The order of these six labels fixes the positions 0 to 5 that the click switch maps to
        // buttonType values and that the tutorial highlights; reordering or adding an entry means
        // changing all three places.
        ArrayList<String> menuItems = new ArrayList<>();
        menuItems.add(getString(R.string.button));
        menuItems.add(getResources().getString(R.string.toggle_button));
        menuItems.add(getString(R.string.joystickKeys));
        menuItems.add(getString(R.string.joystickMouse));
        menuItems.add(getString(R.string.touch_pad));
        menuItems.add(getString(R.string.motion_control));

        // Each row uses the controller_view layout with its label in the R.id.controller view, the
        // same id getView looks up for the tutorial.
        ListAdapter adapter = new ArrayAdapter<>(this, R.layout.controller_view, R.id.controller, menuItems);
        lv.setAdapter(adapter);

        lv.setOnItemClickListener(new AdapterView.OnItemClickListener() {

            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {

                Intent intent = new Intent(ChooseControllerActivity.this, ControllerSettingActivity.class);
                Bundle bundle = new Bundle();

                // Position picks the buttonType string; for example, tapping the fifth row
                // (position 4) sends "touchpad". The adapter holds exactly six items, so every
                // position has a case.
                switch (position) {
                    case 0:
                        bundle.putString("buttonType", "simple_button");
                        break;
                    case 1:
                        bundle.putString("buttonType", "toggle_button");
                        break;
                    case 2:
                        bundle.putString("buttonType", "joystickKeys");
                        break;
                    case 3:
                        bundle.putString("buttonType", "joystickMouse");
                        break;
                    case 4:
                        bundle.putString("buttonType", "touchpad");
                        break;
                    case 5:
                        bundle.putString("buttonType", "gyroscope");
                        break;
                }

                bundle.putString("panelName", panelName);
                bundle.putInt("width", width);
                bundle.putInt("height", height);
                // The request code also travels in the extras so the settings screen can read it;
                // 3 is the value onActivityResult checks.
                bundle.putInt("requestCode", 3);
                intent.putExtras(bundle);

                startActivityForResult(intent, 3);
            }
        });
    }

    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        super.onPrepareOptionsMenu(menu);
        // Prepared again each time the menu is shown, so the items inflated before are cleared.
        menu.clear();
        MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.help_menu, menu);
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // The up arrow finishes without calling setResult, so the caller receives RESULT_CANCELED.
        switch (item.getItemId()) {
            case android.R.id.home:
                finish();
                return true;
            case R.id.help:
                // send event to analytics.
                EventAnalytics.helpView("controller type");

                showTutorial();
        }
        return super.onOptionsItemSelected(item);
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

        // Only a successful result for request code 3 is forwarded; a cancelled settings screen
        // leaves the user on this list to pick another kind.
        if (resultCode == RESULT_OK && requestCode == 3) {
            // The settings screen's data intent is passed on unchanged as this activity's own
            // result.
            setResult(RESULT_OK, data);
            finish();
        }
    }

    /**
     * Builds one highlight per list row, in list order, and plays them as a sequence. Each
     * target's radius is half the width of the view getView returns, passed through Helper.toDp;
     * for example, a 400-pixel-wide label gives Helper.toDp(200, resources).
     */
    private void showTutorial() {

        final TapTarget target1 = TapTarget.forView(getView(0), getString(R.string.button_title), getString(R.string.button_content))
                .drawShadow(true)
                .targetRadius(Helper.toDp(getView(0).getWidth() / 2, getResources()));

        final TapTarget target2 = TapTarget.forView(getView(1), getString(R.string.switch_title), getString(R.string.switch_content))
                .drawShadow(true)
                .targetRadius(Helper.toDp(getView(1).getWidth() / 2, getResources()));

        final TapTarget target3 = TapTarget.forView(getView(2), getString(R.string.joystick_key_title), getString(R.string.joystick_key_content))
                .drawShadow(true)
                .targetRadius(Helper.toDp(getView(2).getWidth() / 2, getResources()));

        final TapTarget target4 = TapTarget.forView(getView(3), getString(R.string.joystick_mouse_title), getString(R.string.joystick_mouse_content))
                .drawShadow(true)
                .targetRadius(Helper.toDp(getView(3).getWidth() / 2, getResources()));

        final TapTarget target5 = TapTarget.forView(getView(4), getString(R.string.touchpad_title), getString(R.string.touchpad_content))
                .drawShadow(true)
                .targetRadius(Helper.toDp(getView(4).getWidth() / 2, getResources()));

        final TapTarget target6 = TapTarget.forView(getView(5), getString(R.string.motion_title), getString(R.string.motion_content))
                .drawShadow(true)
                .targetRadius(Helper.toDp(getView(5).getWidth() / 2, getResources()));


        // continueOnCancel(true) keeps the sequence going when a target is dismissed, and
        // considerOuterCircleCanceled(true) treats a tap on the outer circle as such a dismissal,
        // so the user can step through all six targets by tapping around them.
        new TapTargetSequence(this)
                .targets(target1, target2, target3, target4, target5, target6)
                .continueOnCancel(true)
                .considerOuterCircleCanceled(true)
                .listener(new TapTargetSequence.Listener() {
                    @Override
                    public void onSequenceFinish() {
                        // there is nothing to do here.
                    }

                    @Override
                    public void onSequenceStep(TapTarget lastTarget, boolean targetClicked) {
                        // there is nothing to do here.
                    }

                    @Override
                    public void onSequenceCanceled(TapTarget lastTarget) {
                        // there is nothing to do here.
                    }
                }).start();
    }

    /**
     * Looks up the label view inside the list row at the given position, matching the
     * R.id.controller view the adapter fills. The list holds only the rows on screen, counted from
     * the first visible one; a row off screen is shown by the whole list.
     */
    private View getView(int position) {
        View row = lv.getChildAt(position - lv.getFirstVisiblePosition());
        return row == null ? lv : row.findViewById(R.id.controller);
    }
}
