package com.fenvotor.saltim.ui.fragments

import android.content.Context
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import androidx.fragment.app.Fragment
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import app.chat.broadcast.SelectableContactAdapter

/**
 * The contact picker list: favourites first, then every contact, each with a check box. The host
 * reads the selection from [adapter].
 */
class ContactSelectorFragment : Fragment() {

    lateinit var adapter: SelectableContactAdapter

    override fun onAttach(context: Context) {
        super.onAttach(context)
        adapter = SelectableContactAdapter(requireActivity())
        adapter.reloadContacts()
    }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View {
        val recycler = RecyclerView(inflater.context)
        recycler.layoutManager = LinearLayoutManager(inflater.context)
        recycler.adapter = adapter
        return recycler
    }
}
