/*
 * Relaunches a shared item in SolneVoEngage once the user picks a mode. The choice travels only as
 * the push_mode extra on a copy of the launching intent.
 */
package io.solnevo.app;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;

import androidx.appcompat.app.AppCompatActivity;

/**
 * Asks whether a shared item should be saved or streamed, then forwards it to SolneVoEngage with
 * push_mode set.
 */
public class SolneVoSelect extends AppCompatActivity {
    /**
     * The copy keeps the original share extras and action; finish drops this screen once
     * SolneVoEngage has been started.
     */
    private void callEngage(String mode) {
        Intent intent = getIntent();
        Intent intentNew = new Intent(intent);
        intentNew.putExtra("push_mode", mode);
        Class to = SolneVoEngage.class;
        intentNew.setClass(this, to);
        startActivity(intentNew);
        finish();
    }

    private void save() {
        callEngage("save");
    }

    private void stream() {
        callEngage("stream");
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.select);

        // The buttons pass "stream" and "save", the same push_mode values that the direct-share
        // targets put in their bundles.
        findViewById(R.id.buttonStream).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                stream();
            }
        });

        findViewById(R.id.buttonSave).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                save();
            }
        });
    }
}
