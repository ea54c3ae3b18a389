package viewholder

import android.view.View
import android.widget.ImageView
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import com.fenvotor.saltim.ui.custom.AvatarViewGroup
import fenvotor.com.saltim.R

/**
 * A conference participant row: avatar, name, call status and the speaking indicator. [reversed]
 * rows (the editable list) are laid out right to left.
 */
class ParticipantViewHolder(view: View, val reversed: Boolean) : RecyclerView.ViewHolder(view) {
    val indicator: ImageView = view.findViewById(R.id.indicator)
    val nameView: TextView = view.findViewById(R.id.participant_name)
    val statusView: TextView = view.findViewById(R.id.participant_status)
    val avatar: AvatarViewGroup = view.findViewById(R.id.avatar)
}
