/*
 * Declares the app's singleton-scoped Dagger graph over TorledorDaggerModule, the targets it can
 * fill, and a helper that builds it. Each inject overload takes one concrete class, so callers
 * holding only a Class value must pick the overload themselves, as ActivityInjectionService does.
 */
package com.torledor.misa.generalapp.di;

import com.torledor.misa.core.client.activities.CameraActivity;
import com.torledor.misa.core.client.activities.LoginActivity;
import com.torledor.misa.core.client.activities.MainActivity;
import com.torledor.misa.core.client.activities.PlayVideoActivity;
import com.torledor.misa.generalapp.TorledorApp;

import dagger.Component;

import javax.inject.Singleton;

@Singleton
@Component(modules = TorledorDaggerModule.class)
public interface TorledorDaggerComponent {
    void inject(TorledorApp torledorApplication);

    void inject(LoginActivity loginActivity);

    void inject(MainActivity mainActivity);

    void inject(CameraActivity cameraActivity);

    void inject(PlayVideoActivity playVideoActivity);

    final class DaggerComponentInitializer {
        /**
         * Builds a new graph on each call; call once per process, from TorledorApp.onCreate, so the
         * singletons stay single.
         */
        public static TorledorDaggerComponent init(TorledorApp torledorApp) {
            // The module wraps this app instance, and the FFmpeg binding later takes its context
            // from it.
            return DaggerTorledorDaggerComponent
                    .builder()
                    .torledorDaggerModule(new TorledorDaggerModule(torledorApp))
                    .build();
        }
    }
}
