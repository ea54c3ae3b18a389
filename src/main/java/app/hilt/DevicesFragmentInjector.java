/*
 * Injection entry point that HiltFragment casts its generated component to in order to inject an
 * MPopDevicesFragment.
 */
package app.hilt;

import com.fenvotor.saltim.ui.mpop.devices.MPopDevicesFragment;

public interface DevicesFragmentInjector {
    void injectDevicesFragment(MPopDevicesFragment mPopDevicesFragment);
}
