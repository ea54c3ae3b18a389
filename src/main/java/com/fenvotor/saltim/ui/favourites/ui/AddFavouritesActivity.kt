/*
 * A FrameLayout built in code is the whole content view, so no layout file is needed.
 */
package com.fenvotor.saltim.ui.favourites.ui

import android.os.Bundle
import android.widget.FrameLayout
import app.favourites.ui.AddFavouritesFragment
import com.fenvotor.saltim.ui.activities.BaseActivity
import fenvotor.com.saltim.R

/** Hosts the favourites picker. */
class AddFavouritesActivity : BaseActivity() {
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        val container = FrameLayout(this)
        // The id lets the transaction target this container and lets the restored fragment find it
        // again.
        container.id = R.id.fragment_container
        setContentView(container)
        // After recreation the fragment manager restores the fragment itself. Adding it again
        // would stack a second copy.
        if (savedInstanceState == null) {
            supportFragmentManager.beginTransaction().add(container.id, AddFavouritesFragment()).commit()
        }
    }
}
