/*
 * Displays a static screen inflated from the activity_wapanotsuitable layout, with no logic beyond
 * standard activity creation.
 */
package com.drasario.kotlin.flow.wapanotsuitable;

import android.os.Bundle;

import androidx.appcompat.app.AppCompatActivity;

import com.drasario.wapa.R;

public final class WapaNotSuitableActivity extends AppCompatActivity {
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // The superclass call runs first so AppCompat setup is in place before the layout is
        // inflated.
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_wapanotsuitable);

    }
}
