/*
 * Lets the user build a set of key codes by picking from twelve category spinners, and shows the
 * set as one line joined by accent-coloured plus signs. The starting set comes from the "keys"
 * extra, and Save returns the current set under the same extra. Every pick toggles a key in the
 * shared keys list and resets its spinner to the placeholder first entry. With the "onlyOne" extra
 * the list holds at most one key; otherwise it holds at most maxKeys.
 */
package com.teldeza.Activities;

import android.content.Intent;
import android.os.Bundle;
import android.support.v7.app.ActionBar;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.text.Html;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Spinner;
import android.widget.TextView;

import com.teldeza.Helper;
import com.teldeza.R;

import java.util.ArrayList;

public class ChooseKeyActivity extends AppCompatActivity {

    private TextView controls;
    /**
     * Upper bound on the list size: a new key beyond it is ignored, but keys already in the list
     * can still be picked to remove them.
     */
    private int maxKeys = 4;
    private ArrayList<Integer> keys;
    private boolean onlyOne;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Helper.applyTheme(this);
        setContentView(R.layout.activity_choose_key);

        Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);

        setTitle(R.string.choose_key_toolbar_title);

        ActionBar actionBar = getSupportActionBar();
        if (actionBar != null)
            actionBar.setDisplayHomeAsUpEnabled(true);

        controls = (TextView) findViewById(R.id.controls);

        Intent intent = getIntent();
        keys = intent.getIntegerArrayListExtra("keys");
        if (keys == null)
            keys = new ArrayList<>();
        // When true, a pick replaces the stored key instead of adding to the list.
        onlyOne = intent.getBooleanExtra("onlyOne", false);

        // Shows the keys passed in before any spinner is wired up.
        setSelected(keys);

        // Each call pairs a spinner, its label array and a key-code array; the codes sit one index
        // below the labels because label 0 is the placeholder.
        addSpinner(R.id.abc, R.array.abc_key, Helper.Keycodes.abc);
        addSpinner(R.id.number, R.array.number_key, Helper.Keycodes.number);
        addSpinner(R.id.numpad, R.array.numpad_key, Helper.Keycodes.numpad);
        addSpinner(R.id.f, R.array.f_key, Helper.Keycodes.f);
        addSpinner(R.id.music, R.array.music_key, Helper.Keycodes.music);
        addSpinner(R.id.mouse, R.array.mouse_key, Helper.Keycodes.mouse);
        addSpinner(R.id.edit, R.array.edit_key, Helper.Keycodes.edit);
        addSpinner(R.id.navigation, R.array.navigation_key, Helper.Keycodes.navigation);
        addSpinner(R.id.windows, R.array.windows_key, Helper.Keycodes.windows);
        addSpinner(R.id.symbols, R.array.symbols_key, Helper.Keycodes.symbols);
        addSpinner(R.id.browser, R.array.browser_key, Helper.Keycodes.browser);
        addSpinner(R.id.power_mode, R.array.powerMode_key, Helper.Keycodes.powerMode);
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.key_menu, menu);
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        switch (item.getItemId()) {
            case android.R.id.home:
                finish();
                return true;

            case R.id.clear:
                // Clear empties the shared list in place and resets the text the same way
                // setSelected does for an empty list.
                controls.setText(R.string.your_keys);
                keys.clear();
                return true;

            case R.id.save:
                // Save returns the current list; leaving by the up arrow returns RESULT_CANCELED
                // and no keys.
                Intent intent = new Intent();
                intent.putIntegerArrayListExtra("keys", keys);
                setResult(RESULT_OK, intent);
                finish();
                return true;
        }
        return super.onOptionsItemSelected(item);
    }

    private void addSpinner(int id , int array, final int[] array_keys) {

        final Spinner spinner = (Spinner) findViewById(id);
        ArrayAdapter<CharSequence> adapter = ArrayAdapter.createFromResource(this, array, R.layout.key_view);
        adapter.setDropDownViewResource(R.layout.key_view);

        spinner.setAdapter(adapter);

        spinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {

            @Override
            public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {

                // Returning to the placeholder lets the same entry be picked again later to toggle
                // it off.
                spinner.setSelection(0);

                // Position 0 is the placeholder entry and changes nothing.
                if (position == 0) {
                    return;
                }

                // For example, position 3 maps to array_keys[2].
                final int selectedKey = array_keys[position - 1];

                // For example, with four keys stored, picking a fifth new key is dropped, while
                // picking one of the four passes this check and removes it.
                if (keys.size() >= maxKeys && !keys.contains(selectedKey)) {
                    return;
                }

                // With onlyOne, picking the stored key clears the list and picking any other key
                // replaces it.
                if (onlyOne) {
                    if (keys.contains(selectedKey))
                        keys.clear();
                    else {
                        keys.clear();
                        keys.add(selectedKey);
                    }
                }

                else {
                    // The Integer cast selects remove(Object), so the key value is removed rather
                    // than the element at that index.
                    if (keys.contains(selectedKey))
                        keys.remove((Integer) selectedKey);
                    else
                        keys.add(selectedKey);
                }

                setSelected(keys);
                Helper.print("my keys = " + keys);
            }

            @Override
            public void onNothingSelected(AdapterView<?> parent) {
                // nothing to do here.
            }
        });
    }

    /**
     * Builds HTML from the key names given by Helper.codeToString, with a coloured " + " between
     * consecutive names; three keys give two separators.
     */
    private void setSelected(ArrayList<Integer> keys) {

        if (keys.size() == 0) {
            controls.setText(R.string.your_keys);
            return;
        }

        String data = "";
        for (int i = 0; i < keys.size(); i++) {

            data += Helper.codeToString(getResources(), keys.get(i));

            if (i != keys.size() - 1)
                data += "<font color='" + String.format("#%06X", 0xFFFFFF & Helper.getAccentColor(getBaseContext())) + "'> + </font>";
        }

        // Html.fromHtml turns the font tags into styled text for the TextView.
        controls.setText(Html.fromHtml(data));
    }
}
