package android.databinding;

/**
 * The component data binding's build step makes for binding adapters; the app declares none.
 */
public interface DataBindingComponent {
}
