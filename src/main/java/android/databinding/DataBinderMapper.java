package android.databinding;

import com.torledor.misa.core.BR;

/**
 * Maps layouts to their generated bindings, as data binding's build step makes it beside BR. No
 * layout of the app declares bindings, so every layout maps to none and DataBindingUtil only sets
 * the content.
 */
class DataBinderMapper {
    final static int TARGET_MIN_SDK = 21;

    public DataBinderMapper() {
    }

    public ViewDataBinding getDataBinder(DataBindingComponent bindingComponent, android.view.View view, int layoutId) {
        return null;
    }

    ViewDataBinding getDataBinder(DataBindingComponent bindingComponent, android.view.View[] views, int layoutId) {
        return null;
    }

    int getLayoutId(String tag) {
        return 0;
    }

    public String convertBrIdToString(int id) {
        return id == BR._all ? "_all" : null;
    }
}
