/*
 * Interface that the generated component is cast to; inject runs the fragment's injection.
 */
package app.fragment;

public interface FragmentInjector {
    void inject();
}
