package com.jalvibex.example;

import android.app.Application;

import com.jalvibex.library.Jalvibex;

import java.util.HashMap;

/**
 * The example app: starts the SDK when the app starts. The server it talks to is the "endpoint"
 * launch option (here the stub server of stubs/, whose URL the runner passes as the system property
 * jalvibex.endpoint).
 */
public class ExampleApplication extends Application {
    public static final String APP_TOKEN = "example-app-token";

    @Override
    public void onCreate() {
        super.onCreate();
        HashMap<String, Object> options = new HashMap<>();
        options.put("endpoint", System.getProperty("jalvibex.endpoint", "http://127.0.0.1:8080/"));
        Jalvibex.launch(this, APP_TOKEN, options);
    }
}
