/*
 * Declares resolveDependencies, which takes a target class and an Android Activity.
 */
package com.torledor.misa.core.contracts.services;

import android.app.Activity;

public interface IActivityInjectionService {
    void resolveDependencies(Class<?> injectClass, Activity activity);
}
