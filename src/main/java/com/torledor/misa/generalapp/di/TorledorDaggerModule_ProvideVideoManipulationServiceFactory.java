/*
 * Dagger factory that builds the interface binding in two steps: get asks the provider for a
 * concrete VideoManipulationService, then hands it to the module, and the module's return value is
 * what code injecting IVideoManipulationService receives.
 */
package com.torledor.misa.generalapp.di;

import com.torledor.misa.core.contracts.services.IVideoManipulationService;
import com.torledor.misa.core.service.VideoManipulationService;

import dagger.internal.Factory;

import javax.inject.Provider;

/**
 * Wraps the module method so the binding of the interface goes through the module.
 */
public final class TorledorDaggerModule_ProvideVideoManipulationServiceFactory
        implements Factory<IVideoManipulationService> {
    private final TorledorDaggerModule module;
    /**
     * The provider is asked on every get, so how many service instances exist depends on that
     * provider's scope.
     */
    private final Provider<VideoManipulationService> videoManipulationServiceProvider;

    public TorledorDaggerModule_ProvideVideoManipulationServiceFactory(
            TorledorDaggerModule module, Provider<VideoManipulationService> videoManipulationServiceProvider) {
        assert module != null;
        this.module = module;
        // These asserts only run with assertions enabled, so without them a null provider first
        // fails inside get.
        assert videoManipulationServiceProvider != null;
        this.videoManipulationServiceProvider = videoManipulationServiceProvider;
    }

    @Override
    public IVideoManipulationService get() {
        IVideoManipulationService provided =
                module.provideVideoManipulationService(videoManipulationServiceProvider.get());
        // A null from the module is turned into a NullPointerException, so consumers of the
        // interface never receive null.
        if (provided == null) {
            throw new NullPointerException(
                    "Cannot return null from a non-@Nullable @Provides method");
        }
        return provided;
    }

    /**
     * Static entry point that builds the same factory as the constructor.
     */
    public static Factory<IVideoManipulationService> create(
            TorledorDaggerModule module, Provider<VideoManipulationService> videoManipulationServiceProvider) {
        return new TorledorDaggerModule_ProvideVideoManipulationServiceFactory(
                module, videoManipulationServiceProvider);
    }
}
