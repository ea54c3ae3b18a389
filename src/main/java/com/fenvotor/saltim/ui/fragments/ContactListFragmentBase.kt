package com.fenvotor.saltim.ui.fragments

import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.LinearLayout
import androidx.recyclerview.widget.RecyclerView
import app.contacts.BaseContactFragment

/**
 * A contacts page that shows its own list rather than the contact rows: it names its load thread
 * and runnable and builds its view, and the contact page base loads it on resume and on contact
 * changes.
 */
abstract class ContactListFragmentBase : BaseContactFragment() {
    abstract val handlerThreadName: String

    abstract val refreshRunnable: Runnable

    lateinit var recyclerView: RecyclerView

    val noResultsLayout: LinearLayout
        get() = no_results_layout

    abstract fun createCirclesView(inflater: LayoutInflater, container: ViewGroup?): View

    override fun getThreadName() = handlerThreadName

    override fun createLoadRunnable() = refreshRunnable

    override fun inflateView(inflater: LayoutInflater, container: ViewGroup?) = createCirclesView(inflater, container)
}
