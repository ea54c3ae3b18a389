/*
 * Shared screen state: chat jid, selected message ids, and whether all or only selected messages
 * apply.
 */
package com.fenvotor.saltim.imanage.ui.viewmodel

import androidx.lifecycle.ViewModel

class IManageSharedViewModel : ViewModel() {
  var jid: String? = null

  var selectedMessageIds: LongArray? = null

  var selectionMode: SelectionMode? = null

  enum class SelectionMode { SELECTED, ALL }
}
