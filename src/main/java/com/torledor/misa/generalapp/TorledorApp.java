/*
 * Application entry point that prepares process-wide state before any activity runs. It fills the
 * shared Constants with the concrete activity classes and the Parse class URL, installs the
 * activity injection service, builds the Dagger graph, and then starts Parse and the Facebook SDK.
 * Activities later reach the graph through the static component(Context) lookup, which reads the
 * field set here.
 */
package com.torledor.misa.generalapp;

import android.app.Application;
import android.content.Context;

import com.facebook.FacebookSdk;
import com.facebook.appevents.AppEventsLogger;
import com.parse.Parse;
import com.parse.ParseFacebookUtils;
import com.torledor.misa.core.Helper.Constants;
import com.torledor.misa.core.Helper.IocUtilities;
import com.torledor.misa.core.client.activities.CameraActivity;
import com.torledor.misa.core.client.activities.LoginActivity;
import com.torledor.misa.core.client.activities.MainActivity;
import com.torledor.misa.core.client.activities.PlayVideoActivity;
import com.torledor.misa.generalapp.di.ActivityInjectionService;
import com.torledor.misa.generalapp.di.TorledorDaggerComponent;

public class TorledorApp extends Application {
    /**
     * The Parse server's address; the JVM property parse.server points it elsewhere.
     */
    private static final String PARSE_SERVER = System.getProperty("parse.server", "https://parse-server.example/parse/");
    private TorledorDaggerComponent component;

    /**
     * Casts the application context to TorledorApp, so it throws ClassCastException if the manifest
     * names another Application class, and returns null before onCreate has set the component.
     */
    public static TorledorDaggerComponent component(Context context) {
        return ((TorledorApp) context.getApplicationContext()).component;
    }

    @Override
    public void onCreate() {
        super.onCreate();

        // Runs first, so Constants already holds the activity classes that
        // ActivityInjectionService compares against in resolveDependencies.
        InitConstants();

        component = TorledorDaggerComponent.DaggerComponentInitializer.init(this);

        Parse.initialize(new Parse.Configuration.Builder(this)
                .applicationId("YOUR_PARSE_APPLICATION_ID")
                .server(PARSE_SERVER)
                .enableLocalDataStore()
                .build()
        );

        // Order here is Parse, then the Facebook SDK, then the helper that joins the two, so each
        // is started before the helper uses it.
        FacebookSdk.sdkInitialize(getApplicationContext());
        AppEventsLogger.activateApp(this);
        ParseFacebookUtils.initialize(this);
    }

    private void InitConstants() {
        Constants.LoginActivityClass = LoginActivity.class;
        Constants.CameraActivityClass = CameraActivity.class;
        Constants.PlayVideoActivityClass = PlayVideoActivity.class;
        Constants.MainActivityClass = MainActivity.class;

        Constants.GeneralApp = true;
        // Plain concatenation, so PARSE_SERVER needs its trailing slash: a server value ending in
        // /parse/ yields .../parse/classes/.
        Constants.ParseUrl = PARSE_SERVER + "classes/";

        // Installed statically so core activity code can ask for injection without knowing this
        // app's component type.
        IocUtilities.activityInjectionService = new ActivityInjectionService();
    }
}
