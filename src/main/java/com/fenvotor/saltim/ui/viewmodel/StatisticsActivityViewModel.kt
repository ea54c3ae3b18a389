package com.fenvotor.saltim.ui.viewmodel

import androidx.lifecycle.ViewModel
import app.chat.XmppConnectionService

/**
 * View model of the statistics screen; it holds the connection the screen reports on.
 */
class StatisticsActivityViewModel(val xmppConnectionService: XmppConnectionService) : ViewModel()
