package androidx.databinding;

/**
 * The per-app binding component interface that the data-binding compiler would generate. The app
 * declares no instance binding adapters, so it has no methods.
 */
public interface DataBindingComponent {
}
