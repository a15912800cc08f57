package com.jalvibex.example;

import android.app.Activity;
import android.os.Bundle;
import android.widget.TextView;

/** The example app's one screen. */
public class ExampleActivity extends Activity {
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        TextView text = new TextView(this);
        text.setText("Jalvibex example");
        setContentView(text);
    }
}
