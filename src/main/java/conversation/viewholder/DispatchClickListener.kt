/*
 * Two click listeners that pass a tap on. One hands its fixed message to the holder's conversation
 * listener as a selection. The other calls a supplied callback with its fixed workspace.
 */
package conversation.viewholder

import android.view.View
import com.fenvotor.saltim.db.Message2
import com.fenvotor.saltim.imanage.network.entities.Workspace

// Lambda class.
class DispatchClickListener2(private val holder: MessageViewHolder2, private val message: Message2) : View.OnClickListener {

    override fun onClick(view: View) {
        holder.conversationListener.onMessageSelected(
            message
        )
    }
}

// Lambda class.
class DispatchClickListener(private val onClick: (i: Workspace) -> Unit, private val workspace: Workspace) : View.OnClickListener {

    override fun onClick(view: View) {
        onClick.invoke(workspace)
    }
}
