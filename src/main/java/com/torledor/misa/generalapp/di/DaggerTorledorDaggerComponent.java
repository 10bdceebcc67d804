/*
 * Concrete Dagger component made of three parts: a Builder that requires the module, an initialize
 * step that wires every provider once, and inject methods that hand each activity to its members
 * injector. The FFmpeg, video service and Bluetooth service provider bindings are wrapped in
 * ScopedProvider, so each is created once per component and shared between activities. The
 * IBluetoothService binding is not wrapped, so its module method runs on every request. Providers
 * are lazy, and nothing is built until an inject call asks for it.
 */
package com.torledor.misa.generalapp.di;

import com.github.hiteshsondhi88.libffmpeg.FFmpeg;
import com.torledor.misa.core.bluetooth.BluetoothBLE2Service_Factory;
import com.torledor.misa.core.bluetooth.BluetoothServiceProvider_Factory;
import com.torledor.misa.core.client.activities.CameraActivity;
import com.torledor.misa.core.client.activities.CameraActivity_MembersInjector;
import com.torledor.misa.core.client.activities.LoginActivity;
import com.torledor.misa.core.client.activities.MainActivity;
import com.torledor.misa.core.client.activities.MainActivity_MembersInjector;
import com.torledor.misa.core.client.activities.PlayVideoActivity;
import com.torledor.misa.core.client.activities.PlayVideoActivity_MembersInjector;
import com.torledor.misa.core.contracts.services.IBluetoothService;
import com.torledor.misa.core.contracts.services.IBluetoothServiceProvider;
import com.torledor.misa.core.contracts.services.IVideoManipulationService;
import com.torledor.misa.core.service.VideoManipulationService;
import com.torledor.misa.core.service.VideoManipulationService_Factory;
import com.torledor.misa.generalapp.TorledorApp;

import dagger.MembersInjector;
import dagger.internal.MembersInjectors;
import dagger.internal.ScopedProvider;

import javax.inject.Provider;

public final class DaggerTorledorDaggerComponent implements TorledorDaggerComponent {
    /**
     * Assigned once in initialize and afterwards only read by the inject methods.
     */
    private Provider<FFmpeg> provideFFmpegProvider;
    private Provider<VideoManipulationService> videoManipulationServiceProvider;
    private Provider<IVideoManipulationService> provideVideoManipulationServiceProvider;
    private Provider<IBluetoothServiceProvider> provideBluetoothServiceProvider;
    private Provider<IBluetoothService> providesBluetoothServiceProvider;
    private MembersInjector<MainActivity> mainActivityMembersInjector;
    private MembersInjector<CameraActivity> cameraActivityMembersInjector;
    private MembersInjector<PlayVideoActivity> playVideoActivityMembersInjector;

    /**
     * The assert only fires with assertions enabled; the Builder's own checks are what guarantee a
     * module is present.
     */
    private DaggerTorledorDaggerComponent(Builder builder) {
        assert builder != null;
        initialize(builder);
    }

    public static Builder builder() {
        return new Builder();
    }

    @SuppressWarnings("unchecked")
    private void initialize(final Builder builder) {
        // Order matters because each provider is passed into the next: FFmpeg must exist before
        // the video service factory that takes it, and the video service before its interface
        // binding.
        this.provideFFmpegProvider = ScopedProvider.create(TorledorDaggerModule_ProvideFFmpegFactory.create(builder.torledorDaggerModule));
        this.videoManipulationServiceProvider = VideoManipulationService_Factory.create(provideFFmpegProvider);
        // The concrete VideoManipulationService provider is unscoped, so sharing one instance
        // depends on this wrapper caching the first result.
        this.provideVideoManipulationServiceProvider = ScopedProvider.create(TorledorDaggerModule_ProvideVideoManipulationServiceFactory.create(builder.torledorDaggerModule, videoManipulationServiceProvider));
        this.provideBluetoothServiceProvider = ScopedProvider.create(TorledorDaggerModule_ProvideBluetoothServiceProviderFactory.create(builder.torledorDaggerModule, BluetoothServiceProvider_Factory.create()));
        // Left unwrapped, so each MainActivity injection asks the module for a new
        // IBluetoothService value.
        this.providesBluetoothServiceProvider = TorledorDaggerModule_ProvidesBluetoothServiceFactory.create(builder.torledorDaggerModule, BluetoothBLE2Service_Factory.create());
        // MainActivity receives the same video service and Bluetooth provider objects as the other
        // activities, plus its own IBluetoothService.
        this.mainActivityMembersInjector = MainActivity_MembersInjector.create(MembersInjectors.noOp(), provideVideoManipulationServiceProvider, provideBluetoothServiceProvider, providesBluetoothServiceProvider);
        this.cameraActivityMembersInjector = CameraActivity_MembersInjector.create(MembersInjectors.noOp(), provideBluetoothServiceProvider);
        this.playVideoActivityMembersInjector = PlayVideoActivity_MembersInjector.create(MembersInjectors.noOp(), provideVideoManipulationServiceProvider);
    }

    @Override
    public void inject(TorledorApp torledorApp) {
        // TorledorApp and LoginActivity have no injected members, so these calls do nothing.
        MembersInjectors.<TorledorApp>noOp().injectMembers(torledorApp);
    }

    @Override
    public void inject(LoginActivity loginActivity) {
        MembersInjectors.<LoginActivity>noOp().injectMembers(loginActivity);
    }

    @Override
    public void inject(MainActivity mainActivity) {
        mainActivityMembersInjector.injectMembers(mainActivity);
    }

    @Override
    public void inject(CameraActivity cameraActivity) {
        cameraActivityMembersInjector.injectMembers(cameraActivity);
    }

    @Override
    public void inject(PlayVideoActivity playVideoActivity) {
        playVideoActivityMembersInjector.injectMembers(playVideoActivity);
    }

    /**
     * Makes the one required module mandatory: the setter rejects null up front, and build refuses
     * to run if the setter was never called.
     */
    public static final class Builder {
        private TorledorDaggerModule torledorDaggerModule;

        private Builder() {
        }

        public TorledorDaggerComponent build() {
            // Checked here so that a missing module fails with a clear message before initialize
            // hands it to the factories.
            if (torledorDaggerModule == null) {
                throw new IllegalStateException("torledorDaggerModule must be set");
            }
            return new DaggerTorledorDaggerComponent(this);
        }

        public Builder torledorDaggerModule(TorledorDaggerModule torledorDaggerModule) {
            if (torledorDaggerModule == null) {
                throw new NullPointerException("torledorDaggerModule");
            }
            this.torledorDaggerModule = torledorDaggerModule;
            return this;
        }
    }
}
