package androidx.databinding;

/**
 * Generated into every data-binding app by the data binding compiler; written here by hand because
 * the app's binding classes are kept in generated form. The app has no instance binding adapters,
 * so the component has no getters.
 */
public interface DataBindingComponent {
}
