/*
 * Routes an injection request to the component's inject overload that matches the activity. The
 * component has one overload per concrete activity type, and a Class value alone cannot choose
 * among them.
 */
package com.torledor.misa.generalapp.di;

import android.app.Activity;

import com.torledor.misa.core.Helper.Constants;
import com.torledor.misa.core.client.activities.CameraActivity;
import com.torledor.misa.core.client.activities.LoginActivity;
import com.torledor.misa.core.client.activities.MainActivity;
import com.torledor.misa.core.client.activities.PlayVideoActivity;
import com.torledor.misa.core.contracts.services.IActivityInjectionService;
import com.torledor.misa.generalapp.TorledorApp;

import javax.inject.Inject;

public class ActivityInjectionService implements IActivityInjectionService {
    @Inject
    public ActivityInjectionService() {
    }

    @Override
    public void resolveDependencies(Class<?> activityClass, Activity activity) {
        // Compares by reference against the classes TorledorApp stored in Constants, so any other
        // class, including a subclass, falls through and nothing is injected. If activityClass
        // does not match the activity's real type, the cast throws ClassCastException.
        if (activityClass == Constants.CameraActivityClass) {
            TorledorApp.component(activity).inject((CameraActivity) activity);
        } else if (activityClass == Constants.MainActivityClass) {
            TorledorApp.component(activity).inject((MainActivity) activity);
        } else if (activityClass == Constants.LoginActivityClass) {
            TorledorApp.component(activity).inject((LoginActivity) activity);
        } else if (activityClass == Constants.PlayVideoActivityClass) {
            TorledorApp.component(activity).inject((PlayVideoActivity) activity);
        }
    }
}
