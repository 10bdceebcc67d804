/*
 * Dagger module that binds the core service interfaces to their concrete classes and supplies
 * FFmpeg from the application context. Most methods just return the object Dagger builds for their
 * parameter, so each binding's caching comes from the @Singleton marks here.
 * providesBluetoothService has no such mark, so its interface is not cached.
 */
package com.torledor.misa.generalapp.di;

import android.app.Application;

import com.github.hiteshsondhi88.libffmpeg.FFmpeg;
import com.torledor.misa.core.bluetooth.BluetoothBLE2Service;
import com.torledor.misa.core.bluetooth.BluetoothServiceProvider;
import com.torledor.misa.core.contracts.services.IActivityInjectionService;
import com.torledor.misa.core.contracts.services.IBluetoothService;
import com.torledor.misa.core.contracts.services.IBluetoothServiceProvider;
import com.torledor.misa.core.contracts.services.IVideoManipulationService;
import com.torledor.misa.core.service.VideoManipulationService;
import com.torledor.misa.generalapp.TorledorApp;

import dagger.Provides;

import javax.inject.Singleton;

@dagger.Module
public class TorledorDaggerModule {
    /**
     * Kept as TorledorApp; the constructor cast throws ClassCastException for any other
     * Application.
     */
    private final TorledorApp application;

    /**
     * Takes the base Application type but casts at once, so a wrong application fails when the
     * module is constructed, before any binding is used.
     */
    public TorledorDaggerModule(Application application) {
        this.application = (TorledorApp) application;
    }

    @Provides
    IBluetoothService providesBluetoothService(final BluetoothBLE2Service service) {
        return service;
    }

    @Provides
    @Singleton
    FFmpeg provideFFmpeg() {
        // Uses the application context, which lives as long as the process and so matches this
        // singleton's lifetime.
        return FFmpeg.getInstance(this.application.getApplicationContext());
    }

    @Provides
    @Singleton
    IVideoManipulationService provideVideoManipulationService(final VideoManipulationService videoManipulationService) {
        return videoManipulationService;
    }

    @Provides
    @Singleton
    IBluetoothServiceProvider provideBluetoothServiceProvider(final BluetoothServiceProvider bluetoothServiceProvider) {
        return bluetoothServiceProvider;
    }

    @Provides
    @Singleton
    IActivityInjectionService provideActivityInjectionService(final ActivityInjectionService activityInjectionService) {
        return activityInjectionService;
    }
}
