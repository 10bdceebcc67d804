/*
 * Factory that turns a BluetoothServiceProvider from its injected provider into the
 * IBluetoothServiceProvider binding by calling the module method. The component wraps it in a
 * ScopedProvider, so get normally runs once per component. A null result from the module is
 * rejected with NullPointerException instead of being cached.
 */
package com.torledor.misa.generalapp.di;

import com.torledor.misa.core.bluetooth.BluetoothServiceProvider;
import com.torledor.misa.core.contracts.services.IBluetoothServiceProvider;

import dagger.internal.Factory;

import javax.inject.Provider;

public final class TorledorDaggerModule_ProvideBluetoothServiceProviderFactory
        implements Factory<IBluetoothServiceProvider> {
    private final TorledorDaggerModule module;
    private final Provider<BluetoothServiceProvider> providerProvider;

    public TorledorDaggerModule_ProvideBluetoothServiceProviderFactory(
            TorledorDaggerModule module, Provider<BluetoothServiceProvider> providerProvider) {
        // These asserts run only when assertions are enabled; otherwise a null argument surfaces
        // later, when get dereferences it.
        assert module != null;
        this.module = module;
        assert providerProvider != null;
        this.providerProvider = providerProvider;
    }

    @Override
    public IBluetoothServiceProvider get() {
        // Asks providerProvider for the concrete object only when get runs, so constructing this
        // factory builds nothing.
        IBluetoothServiceProvider provided =
                module.provideBluetoothServiceProvider(providerProvider.get());
        if (provided == null) {
            throw new NullPointerException(
                    "Cannot return null from a non-@Nullable @Provides method");
        }
        return provided;
    }

    public static Factory<IBluetoothServiceProvider> create(
            TorledorDaggerModule module, Provider<BluetoothServiceProvider> providerProvider) {
        return new TorledorDaggerModule_ProvideBluetoothServiceProviderFactory(
                module, providerProvider);
    }
}
