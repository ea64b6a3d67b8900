package androidx.databinding;

/**
 * The binding component type that the data-binding compiler writes for each app; this app's layouts
 * use no binding adapters that need an instance, so it has no members.
 */
public interface DataBindingComponent {
}
