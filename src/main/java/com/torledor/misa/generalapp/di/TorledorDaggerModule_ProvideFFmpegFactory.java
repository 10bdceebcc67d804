/*
 * Dagger factory whose get calls the module's provideFFmpeg again on every call, so whether one
 * instance is shared depends on the module and component.
 */
package com.torledor.misa.generalapp.di;

import com.github.hiteshsondhi88.libffmpeg.FFmpeg;

import dagger.internal.Factory;

/**
 * Wraps the module method that gives the shared FFmpeg.
 */
public final class TorledorDaggerModule_ProvideFFmpegFactory implements Factory<FFmpeg> {
    private final TorledorDaggerModule module;

    public TorledorDaggerModule_ProvideFFmpegFactory(TorledorDaggerModule module) {
        // The assert is only checked when JVM assertions are on, so otherwise a null module first
        // fails inside get.
        assert module != null;
        this.module = module;
    }

    @Override
    public FFmpeg get() {
        FFmpeg provided = module.provideFFmpeg();
        // A null from the module becomes a NullPointerException here, so injection fails at once
        // instead of passing null on.
        if (provided == null) {
            throw new NullPointerException(
                    "Cannot return null from a non-@Nullable @Provides method");
        }
        return provided;
    }

    public static Factory<FFmpeg> create(TorledorDaggerModule module) {
        return new TorledorDaggerModule_ProvideFFmpegFactory(module);
    }
}
