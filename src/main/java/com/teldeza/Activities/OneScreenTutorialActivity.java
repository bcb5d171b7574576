package com.teldeza.Activities;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.support.design.widget.FloatingActionButton;
import android.support.v7.app.AppCompatActivity;
import android.view.View;
import android.widget.ImageView;

import com.teldeza.Helper;
import com.teldeza.R;

/**
 * Shows a single tutorial screen and, when closed by the button or back, writes false to the given
 * preference key so it is not shown again.
 */
public class OneScreenTutorialActivity extends AppCompatActivity implements View.OnClickListener {

    String key;

    /**
     * creates an intent used to launch the activity
     * @param context the context which created the event
     * @param key the preference that will be set to false once the tutorial is dismissed
     * @param layoutDrawableId either the layout id or the drawable id
     * @param isDrawable true if we need to launch the scren with a drawable, false if with a layout
     */
    public static Intent createIntent(Context context, String key, int layoutDrawableId, boolean isDrawable){
        Intent intent = new Intent(context, OneScreenTutorialActivity.class);
        Bundle bundle = new Bundle();
        bundle.putInt("recId", layoutDrawableId);
        bundle.putBoolean("isImage", isDrawable);
        bundle.putString("key", key);
        intent.putExtras(bundle);
        return intent;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Helper.applyTheme(this, 0);
        Bundle params = getIntent().getExtras();
        // Without extras the edit panel drawable is shown and the "first_panel" preference is the
        // one cleared.
        int resourceId = R.drawable.edit_panel;
        boolean image = true;
        if(params != null){
            resourceId = params.getInt("recId");
            image = params.getBoolean("isImage");
            key = params.getString("key");
        }
        else
            key = "first_panel";
        if(image) {
            setContentView(R.layout.activity_one_screen_tutorial);
            ((ImageView) findViewById(R.id.content)).setImageResource(resourceId);
        }
        else setContentView(resourceId);
        ((FloatingActionButton) findViewById(R.id.fab)).setOnClickListener(this);
    }

    @Override
    public void onClick(View v) {
        SharedPreferences.Editor editor = PreferenceManager
                .getDefaultSharedPreferences(getApplicationContext())
                .edit();
        // Clears the flag passed in as key, which callers read with a default of true to decide
        // whether to show this screen.
        editor.putBoolean(key, false);
        editor.apply();
        setResult(RESULT_OK);
        finish();
    }

    @Override
    public void onBackPressed() {
        // Back does the same as the button, so leaving either way marks the tutorial as seen.
        SharedPreferences.Editor editor = PreferenceManager
                .getDefaultSharedPreferences(getApplicationContext())
                .edit();
        editor.putBoolean(key, false);
        editor.apply();
        setResult(RESULT_OK);
        finish();
    }
}
