package com.fenvotor.saltim.ui.mpop

import android.os.Bundle
import app.mpop3.MPopHostBase
import com.fenvotor.saltim.SaltIMApplication
import com.fenvotor.saltim.ui.mpop.devices.MPopDevicesFragment
import fenvotor.com.saltim.R

/**
 * The devices screen (settings, new-device dialog): lists the account's devices, where one can be
 * added or removed.
 */
class MPopHostActivity : MPopHostBase(R.layout.activity_mpop_host) {

    override fun onCreate(savedInstanceState: Bundle?) {
        setTheme(SaltIMApplication.themeResId)
        super.onCreate(savedInstanceState)
        if (savedInstanceState == null) {
            supportFragmentManager.beginTransaction()
                .add(R.id.mpop_fragment_container, MPopDevicesFragment())
                .commit()
        }
    }
}
