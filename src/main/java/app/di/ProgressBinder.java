package app.di;

import android.view.View;

/**
 * The app's binding adapters, called from the generated bindings in app.databinding: a view's
 * visibility follows a loading flag, and a label's selected state follows its button's state.
 */
public final class ProgressBinder {
    private ProgressBinder() {
    }

    /** Shows the view while show is true. */
    public static void showProgress(View view, boolean show) {
        view.setVisibility(show ? View.VISIBLE : View.GONE);
    }

    /** A loading indicator: visible while loading. */
    public static void setLoading(View view, boolean loading) {
        view.setVisibility(loading ? View.VISIBLE : View.GONE);
    }

    /** Content that waits for its data: hidden while loading. */
    public static void bindLoading(View view, boolean loading) {
        view.setVisibility(loading ? View.GONE : View.VISIBLE);
    }

    public static void setSelectedState(View view, boolean selected) {
        view.setSelected(selected);
    }
}
