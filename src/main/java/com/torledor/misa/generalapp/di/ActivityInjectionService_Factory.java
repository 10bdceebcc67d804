/*
 * Single-instance factory whose get builds a new ActivityInjectionService on every call, while
 * create returns the same enum constant each time.
 */
package com.torledor.misa.generalapp.di;

import dagger.internal.Factory;

public enum ActivityInjectionService_Factory implements Factory<ActivityInjectionService> {
    INSTANCE;

    @Override
    public ActivityInjectionService get() {
        return new ActivityInjectionService();
    }

    public static Factory<ActivityInjectionService> create() {
        return INSTANCE;
    }
}
