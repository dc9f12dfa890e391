/*
 * Lets the user pick one of 38 color swatches and preview it. Each swatch click goes to onClick,
 * which records a one-based selectedIndex and paints colorView with the matching entry of
 * Constants.COLOR_PALETTE. The floating action button saves that index minus one to the
 * PreferenceStore and finishes. Back and the toolbar arrow leave without saving, and each time the
 * screen opens the selection starts at 1 rather than at the stored value.
 */
package com.gardatix.chocolate.nm.activities;

import android.graphics.Color;
import android.os.Bundle;
import android.support.design.widget.FloatingActionButton;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.util.Log;
import android.view.View;
import android.widget.LinearLayout;

import com.gardatix.chocolate.nfilter.R;
import com.gardatix.chocolate.nm.nologic.Constants;
import com.gardatix.chocolate.nm.nologic.PreferenceStore;

/**
 * The activity itself is the single click listener shared by all 38 swatch views registered in
 * onCreate.
 */
public class WallpapersActivity extends AppCompatActivity implements View.OnClickListener {

    private static final String logTag = MainActivity.class.getSimpleName();
    private Toolbar toolbar;
    private PreferenceStore prefs;
    /**
     * One-based swatch number. Because it starts at 1, saving without touching a swatch stores
     * index 0.
     */
    private int selectedIndex = 1;
    /**
     * Preview area repainted on every swatch click; onCreate does not paint it, so it shows the
     * layout's own background until the first click.
     */
    private LinearLayout colorView;

    /**
     * Leaving through back or the toolbar arrow writes nothing; only the floating action button
     * saves a selection.
     */
    @Override
    public void onBackPressed() {
        super.onBackPressed();
        finish();
    }

    @Override
    public void onClick(View view) {

        // The ids are tested in three consecutive if/else chains (swatches 1–20, 21–30 and 31–38).
        // A view id matches at most one test, so a swatch click runs exactly one assignment.
        if (view.getId() == R.id.wall_color_1) {
            selectedIndex = 1;
        } else
        if (view.getId() == R.id.wall_color_2) {
            selectedIndex = 2;
        } else
        if (view.getId() == R.id.wall_color_3) {
            selectedIndex = 3;
        } else
        if (view.getId() == R.id.wall_color_4) {
            selectedIndex = 4;
        } else
        if (view.getId() == R.id.wall_color_5) {
            selectedIndex = 5;
        } else

        if (view.getId() == R.id.wall_color_6) {
            selectedIndex = 6;
        } else
        if (view.getId() == R.id.wall_color_7) {
            selectedIndex = 7;
        } else
        if (view.getId() == R.id.wall_color_8) {
            selectedIndex = 8;
        } else
        if (view.getId() == R.id.wall_color_9) {
            selectedIndex = 9;
        } else
        if (view.getId() == R.id.wall_color_10) {
            selectedIndex = 10;
        } else


        if (view.getId() == R.id.wall_color_11) {
            selectedIndex = 11;
        } else
        if (view.getId() == R.id.wall_color_12){
                selectedIndex = 12;
            } else
        if (view.getId() == R.id.wall_color_13) {
            selectedIndex = 13;
        } else
        if (view.getId() == R.id.wall_color_14){
                selectedIndex = 14;
            } else
        if (view.getId() == R.id.wall_color_15) {
            selectedIndex = 15;
        } else
        if (view.getId() == R.id.wall_color_16) {
            selectedIndex = 16;
        } else
        if (view.getId() == R.id.wall_color_17) {
            selectedIndex = 17;
        } else
        if (view.getId() == R.id.wall_color_18) {
            selectedIndex = 18;
        } else
        if (view.getId() == R.id.wall_color_19) {
            selectedIndex = 19;
        } else
        if (view.getId() == R.id.wall_color_20){
                selectedIndex = 20;
            }

        if (view.getId() == R.id.wall_color_21) {
            selectedIndex = 21;
        } else
        if (view.getId() == R.id.wall_color_22) {
            selectedIndex = 22;
        } else
        if (view.getId() == R.id.wall_color_23){
                selectedIndex = 23;
            } else
        if (view.getId() == R.id.wall_color_24) {
            selectedIndex = 24;
        } else
        if (view.getId() == R.id.wall_color_25) {
            selectedIndex = 25;
        } else

        if (view.getId() == R.id.wall_color_26){
                selectedIndex = 26;
            } else
        if (view.getId() == R.id.wall_color_27) {
            selectedIndex = 27;
        } else
        if (view.getId() == R.id.wall_color_28) {
            selectedIndex = 28;
        } else
        if (view.getId() == R.id.wall_color_29) {
            selectedIndex = 29;
        } else
        if (view.getId() == R.id.wall_color_30){
                selectedIndex = 30;
            }

        if (view.getId() == R.id.wall_color_31) {
            selectedIndex = 31;
        } else
        if (view.getId() == R.id.wall_color_32) {
            selectedIndex = 32;
        } else
        if (view.getId() == R.id.wall_color_33) {
            selectedIndex = 33;
        } else
        if (view.getId() == R.id.wall_color_34) {
            selectedIndex = 34;
        } else
        if (view.getId() == R.id.wall_color_35){
                selectedIndex = 35;
            } else

        if (view.getId() == R.id.wall_color_36) {
            selectedIndex = 36;
        } else
        if (view.getId() == R.id.wall_color_37) {
            selectedIndex = 37;
        } else
        if (view.getId() == R.id.wall_color_38) {
            selectedIndex = 38;
        }

        // The palette is indexed at selectedIndex - 1, so swatch 1 shows COLOR_PALETTE[0] and
        // swatch 38 shows COLOR_PALETTE[37]. The palette therefore needs at least 38 entries, each
        // a string Color.parseColor accepts, or this line throws.
        colorView.setBackgroundColor(Color.parseColor(Constants.COLOR_PALETTE[selectedIndex - 1]));
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        Log.i(logTag, "onCreate");
        super.onCreate(savedInstanceState);
        setContentView(R.layout.wallpapers);
        toolbar = (Toolbar) this.findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        getSupportActionBar().setDisplayShowHomeEnabled(true);
        toolbar.setNavigationIcon(R.drawable.keyboard_backspace);

        toolbar.setNavigationOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                onBackPressed();
            }
        });


        prefs = PreferenceStore.getInstance(this);
        // Looked up before the swatch listeners are registered, since onClick paints it on the
        // first click.
        colorView = (LinearLayout) findViewById(R.id.ll_color_view);
        FloatingActionButton actionButton = (FloatingActionButton) findViewById(R.id.fab_wall_done);

        // Registers this activity on all 38 swatches. A swatch added to the layout also needs a
        // line here, a branch in onClick and a palette entry.
        findViewById(R.id.wall_color_1).setOnClickListener(this);
        findViewById(R.id.wall_color_2).setOnClickListener(this);
        findViewById(R.id.wall_color_3).setOnClickListener(this);
        findViewById(R.id.wall_color_4).setOnClickListener(this);
        findViewById(R.id.wall_color_5).setOnClickListener(this);
        findViewById(R.id.wall_color_6).setOnClickListener(this);
        findViewById(R.id.wall_color_7).setOnClickListener(this);
        findViewById(R.id.wall_color_8).setOnClickListener(this);
        findViewById(R.id.wall_color_9).setOnClickListener(this);
        findViewById(R.id.wall_color_10).setOnClickListener(this);

        findViewById(R.id.wall_color_11).setOnClickListener(this);
        findViewById(R.id.wall_color_12).setOnClickListener(this);
        findViewById(R.id.wall_color_13).setOnClickListener(this);
        findViewById(R.id.wall_color_14).setOnClickListener(this);
        findViewById(R.id.wall_color_15).setOnClickListener(this);


        findViewById(R.id.wall_color_16).setOnClickListener(this);
        findViewById(R.id.wall_color_17).setOnClickListener(this);
        findViewById(R.id.wall_color_18).setOnClickListener(this);
        findViewById(R.id.wall_color_19).setOnClickListener(this);
        findViewById(R.id.wall_color_20).setOnClickListener(this);

        findViewById(R.id.wall_color_21).setOnClickListener(this);
        findViewById(R.id.wall_color_22).setOnClickListener(this);
        findViewById(R.id.wall_color_23).setOnClickListener(this);
        findViewById(R.id.wall_color_24).setOnClickListener(this);
        findViewById(R.id.wall_color_25).setOnClickListener(this);

        findViewById(R.id.wall_color_26).setOnClickListener(this);
        findViewById(R.id.wall_color_27).setOnClickListener(this);
        findViewById(R.id.wall_color_28).setOnClickListener(this);
        findViewById(R.id.wall_color_29).setOnClickListener(this);
        findViewById(R.id.wall_color_30).setOnClickListener(this);

        findViewById(R.id.wall_color_31).setOnClickListener(this);
        findViewById(R.id.wall_color_32).setOnClickListener(this);
        findViewById(R.id.wall_color_33).setOnClickListener(this);
        findViewById(R.id.wall_color_34).setOnClickListener(this);
        findViewById(R.id.wall_color_35).setOnClickListener(this);

        findViewById(R.id.wall_color_36).setOnClickListener(this);
        findViewById(R.id.wall_color_37).setOnClickListener(this);
        findViewById(R.id.wall_color_38).setOnClickListener(this);


        actionButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Stores the zero-based index (swatch 5 saves 4) under this exact key string; any
                // reader of the value must use the identical string.
                prefs.putInt("KEY_SELECTED_COLOR_INDEX9iik", selectedIndex - 1);
                finish();
            }
        });
    }
}
