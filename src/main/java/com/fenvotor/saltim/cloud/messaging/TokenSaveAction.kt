/*
 * Passes a received token to JidFormatter.saveToken; used as the fetchFcmToken callback.
 */
package com.fenvotor.saltim.cloud.messaging

import app.chat.JidFormatter

object TokenSaveAction : (String) -> Unit {
    override fun invoke(token: String) {
        JidFormatter.saveToken(token)
    }
}
