/*
 * Factory that adapts a BluetoothBLE2Service from its injected provider into the IBluetoothService
 * binding through the module method. The component uses it without a scope wrapper, so every get
 * calls the concrete provider and the module again. As in the other module factory, a null from
 * the module raises NullPointerException.
 */
package com.torledor.misa.generalapp.di;

import com.torledor.misa.core.bluetooth.BluetoothBLE2Service;
import com.torledor.misa.core.contracts.services.IBluetoothService;

import dagger.internal.Factory;

import javax.inject.Provider;

public final class TorledorDaggerModule_ProvidesBluetoothServiceFactory
        implements Factory<IBluetoothService> {
    private final TorledorDaggerModule module;
    private final Provider<BluetoothBLE2Service> bluetoothServiceProvider;

    public TorledorDaggerModule_ProvidesBluetoothServiceFactory(
            TorledorDaggerModule module,
            Provider<BluetoothBLE2Service> bluetoothServiceProvider) {
        assert module != null;
        this.module = module;
        assert bluetoothServiceProvider != null;
        this.bluetoothServiceProvider = bluetoothServiceProvider;
    }

    @Override
    public IBluetoothService get() {
        IBluetoothService provided =
                module.providesBluetoothService(bluetoothServiceProvider.get());
        // The module method returns its argument unchanged, so a null here can only have come from
        // bluetoothServiceProvider.
        if (provided == null) {
            throw new NullPointerException(
                    "Cannot return null from a non-@Nullable @Provides method");
        }
        return provided;
    }

    /**
     * Used by the component's initialize; it stores the module and provider without calling
     * either.
     */
    public static Factory<IBluetoothService> create(
            TorledorDaggerModule module,
            Provider<BluetoothBLE2Service> bluetoothServiceProvider) {
        return new TorledorDaggerModule_ProvidesBluetoothServiceFactory(
                module, bluetoothServiceProvider);
    }
}
