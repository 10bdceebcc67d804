/*
 * An empty Fragment subclass with only an explicit no-argument constructor.
 */
package com.torledor.misa.core.client.fragments;

import android.app.Fragment;

public class BaseFragment extends Fragment{
    public BaseFragment() {
    }
}
