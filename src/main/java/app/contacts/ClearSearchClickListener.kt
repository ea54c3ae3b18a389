package app.contacts

import android.view.View
import android.widget.EditText

/** The search's clear button: empties the search text and shows every conversation again. */
class ClearSearchClickListener(private val fragment: MessagesFragment, private val searchText: EditText) : View.OnClickListener {
    override fun onClick(v: View) {
        searchText.setText("")
        fragment.filterMessages("")
    }
}
