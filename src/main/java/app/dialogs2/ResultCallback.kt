/*
 * Receives a result list of unknown element type, so implementers must check the type of each
 * item.
 */
package app.dialogs2

import java.util.ArrayList

interface ResultCallback {
    fun onResult(result: ArrayList<*>)
}
