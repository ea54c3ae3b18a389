package com.fenvotor.saltim.ui.viewmodel

import androidx.lifecycle.ViewModel
import app.resources.ResourceService

/** The post screen's view model: it gives the screen its localised severity names. */
class NewBroadcastPostActivityViewModel(val resourceProvider: ResourceService) : ViewModel()
