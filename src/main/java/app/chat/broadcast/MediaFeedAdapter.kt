/*
 * Feeds a grid of media tiles from one mixed list: Strings become section titles, Messages become
 * image or video tiles, and any other entry becomes a count tile. getItemViewType picks a view
 * type from each entry's class and mime type, and onCreateViewHolder inflates the matching holder.
 * onBindViewHolder binds that holder and then sizes it. Every holder is sized from the same
 * selectedIndex and tileSize. updateItems diffs a new list against the current one and replaces
 * the contents in place, and taps go back out through OnItemClickListener.
 */
package app.chat.broadcast

import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.TextView
import androidx.recyclerview.widget.DiffUtil
import androidx.recyclerview.widget.GridLayoutManager
import androidx.recyclerview.widget.RecyclerView
import app.conversation.callbacks.ToolbarClickListener
import app.files.FileService
import app.lifecycle.GlideProvider
import com.fenvotor.saltim.db.Attachment
import com.fenvotor.saltim.db.Message2 as Message
import fenvotor.com.saltim.R

class MediaFeedAdapter constructor(
    private val items: ArrayList<Any>,
    private val listener: OnItemClickListener,
    private val tileSize: Int,
    private val fileService: FileService
) : RecyclerView.Adapter<MediaFeedAdapter.MediaViewHolder>() {

    /**
     * Must be assigned before the first count tile is created, because onCreateViewHolder passes
     * it to MoreViewHolder; an empty array leaves that tile's image unloaded.
     */
    lateinit var thumbData: ByteArray

    private val titleIndices =
        IntArray(items.count { it is String })

    /**
     * -1 means tiles fill the row width at tileSize height; any other value is used as both width
     * and height in pixels.
     */
    private var selectedIndex = -1

    interface OnItemClickListener {
        fun onMoreClicked()
        fun onItemClick(message: Message, position: Int)
    }

    open class MediaViewHolder(view: View) : RecyclerView.ViewHolder(view) {
        open fun bind(item: Any, onItemClicked: OnItemClickListener) {}
        open fun setSize(selectedIndex: Int, tileSize: Int) {}
    }

    class TitleViewHolder(view: View) :
        MediaViewHolder(view) {

        private val titleView = view.findViewById<TextView>(androidx.media.R.id.title)

        override fun bind(item: Any, onItemClicked: OnItemClickListener) {
            titleView.text = item as String
        }
    }

    class ImageViewHolder(view: View, private val fileService: FileService) :
        MediaViewHolder(view) {

        private val imageView = view.findViewById<ImageView>(R.id.imagePreview)
        // It's important we keep track of the attached so that Glide doesn't load
        // the same attachment every time the view is scrolled.
        private var boundAttachment: Attachment? = null

        /**
         * Example: selectedIndex 300 gives a 300 by 300 tile; the layout params are replaced only
         * when the height changes, so rebinding a tile of the same size does not request a new
         * layout.
         */
        override fun setSize(selectedIndex: Int, tileSize: Int) {
            if (selectedIndex == -1) {
                itemView.layoutParams = GridLayoutManager.LayoutParams(GridLayoutManager.LayoutParams.MATCH_PARENT, tileSize)
            } else {
                val layoutParams = GridLayoutManager.LayoutParams(selectedIndex, selectedIndex)
                if (itemView.layoutParams.height != layoutParams.height)
                    itemView.layoutParams = layoutParams
            }
        }

        override fun bind(item: Any, onItemClicked: OnItemClickListener) {
            // Recycling is turned off so each holder keeps its own boundAttachment, which the byte
            // comparison below depends on.
            setIsRecyclable(false)

            val message = item as Message

            // True when nothing is bound yet or the attachment bytes differ, so rebinding the same
            // data skips the Glide load.
            val recycle = (boundAttachment?.data == null) ||
                    !boundAttachment?.data.contentEquals(message.attachment.data)

            if (recycle) {
                boundAttachment = message.attachment

                when {
                    // Videos show their stored thumbnail bytes and decodable images show a high
                    // resolution thumbnail from FileService; anything else clears the view and
                    // cancels its pending load.
                    fileService.isVideoMime(boundAttachment?.mime) -> {
                        GlideProvider.with(itemView.context)
                            .load(boundAttachment?.thumbnail_data)
                            .into(imageView)
                    }
                    fileService.isDecodableImage(boundAttachment) -> {
                        GlideProvider.with(itemView.context)
                            .load(fileService.getHighResThumbnail(message.attachment))
                            .into(imageView)
                    }
                    else -> {
                        // Cancel any in progress requests
                        GlideProvider.with(itemView.context).clear(imageView)
                    }
                }
            }

            // A new listener is attached on every bind, so a tap reports the message currently
            // shown.
            imageView.setOnClickListener(
                MessageClickListener(
                    this,
                    onItemClicked,
                    message
                )
            )
        }
    }

    class MoreViewHolder(view: View, private val thumbData: ByteArray) :
        MediaViewHolder(view) {

        private val titleView = view.findViewById<TextView>(androidx.media.R.id.title)
        private val imageView = view.findViewById<ImageView>(R.id.imagePreview)

        override fun setSize(selectedIndex: Int, tileSize: Int) {
            if (selectedIndex == -1) {
                val layoutParams = GridLayoutManager.LayoutParams(
                    GridLayoutManager.LayoutParams.MATCH_PARENT,
                    tileSize
                )
                itemView.layoutParams = layoutParams
            } else {
                val layoutParams = GridLayoutManager.LayoutParams(selectedIndex, selectedIndex)
                itemView.layoutParams = layoutParams
            }
        }

        override fun bind(item: Any, onItemClicked: OnItemClickListener) {
            // A Pair shows its first value; any other item must be a Long, so 12L becomes "+12".
            val count = "+${if (item is Pair<*, *>) item.first else (item as Long)}"
            titleView.text = count

            if(thumbData.isNotEmpty()) {
                GlideProvider.with(itemView.context).load(thumbData).into(imageView)
            }

            imageView.setOnClickListener(ToolbarClickListener(onItemClicked, 2))
        }
    }

    override fun getItemCount(): Int = items.size

    /**
     * Messages with mime video/mp4 map to 2 and any other mime maps to 1; Strings map to 0 and
     * every other entry maps to 3.
     */
    override fun getItemViewType(position: Int): Int {
        return when {
            items[position] is Message -> {
                when ((items[position] as Message).attachment.mime) {
                    "image/jpeg" -> 1
                    "video/mp4" -> 2
                    else -> 1
                }
            }
            items[position] is String -> 0
            else -> 3
        }
    }

    override fun onBindViewHolder(holder: MediaViewHolder, position: Int) {
        holder.bind(items[position], listener)
        // Sizing after bind applies the current selectedIndex to every rebound tile.
        holder.setSize(selectedIndex, tileSize)
    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): MediaViewHolder {
        // Types 1 and 2 share ImageViewHolder and differ only in layout; an unknown type gets a
        // base holder whose bind and setSize do nothing.
        return when (viewType) {
            0 -> // title
                TitleViewHolder(
                    LayoutInflater.from(parent.context).inflate(
                        R.layout.row_media_feed_title,
                        parent,
                        false
                    )
                )
            1 -> // IMG
                ImageViewHolder(
                    LayoutInflater.from(parent.context).inflate(
                        R.layout.row_media_feed_image, parent, false
                    ), fileService
                )
            2 -> // VIDEO
                ImageViewHolder(
                    LayoutInflater.from(parent.context).inflate(
                        R.layout.row_media_feed_video, parent, false
                    ), fileService
                )
            3 -> // MORE
                MoreViewHolder(
                    LayoutInflater.from(parent.context).inflate(
                        R.layout.row_media_feed_more, parent, false
                    ), thumbData
                )
            else -> MediaViewHolder(
                LayoutInflater.from(parent.context).inflate(
                    R.layout.row_media_feed_image, parent, false
                )
            )
        }
    }

    // Each payload is bound on its own to render partial updates
    override fun onBindViewHolder(
        holder: MediaViewHolder,
        position: Int,
        payloads: MutableList<Any>
    ) {
        // The base implementation first runs the full two-argument bind and sizing. Each payload
        // is then passed to bind as if it were the item, so payloads must have the type the holder
        // casts to.
        super.onBindViewHolder(holder, position, payloads)

        for (any in payloads) {
            holder.bind(any, listener)
        }
    }

    fun updateItems(newItems: ArrayList<Any>) {
        // The diff is calculated before items is cleared because the callback receives that same
        // list as the old contents; the list passed to the constructor is modified in place.
        val diff = MessageDiffCallback(items, newItems)
        val diffResult = DiffUtil.calculateDiff(diff)
        items.clear()
        items.addAll(newItems)
        diffResult.dispatchUpdatesTo(this)
    }

}
