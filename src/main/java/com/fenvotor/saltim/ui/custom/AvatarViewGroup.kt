/*
 * Shows one avatar in an inflated layout that holds an image view and an initials view. Each load
 * call shows one of these views and hides the other. loadContact, loadAvatar, loadGroupMember and
 * refreshAvatar first check the initials preference. They then either show initials, load a round
 * remote image through Glide, or draw a square brand or group icon. The injected preferenceService
 * must be assigned before any load call; construction and edit-mode preview never read it.
 */
package com.fenvotor.saltim.ui.custom

import app.chat.JidHolder
import android.content.Context
import android.util.AttributeSet
import android.util.TypedValue
import android.view.LayoutInflater
import basewidgets.AvatarViewGroupBase
import app.databinding.AvatarBinding
import com.bumptech.glide.Glide
import com.fenvotor.saltim.db.Contact
import com.fenvotor.saltim.db.Group2
import com.fenvotor.saltim.db.GroupMember
import app.profile.AppConfig
import app.device.PreferenceService
import fenvotor.com.saltim.R
import timber.log.Timber
import ui.BadgeImageTarget
import ui.CheckedRoundedImageTarget
import ui.DirectRoundedImageTarget
import ui.GroupIconResolver
import ui.RoundedImageTarget
import ui.ViewHelpers

class AvatarViewGroup(context: Context, attrs: AttributeSet?) :
    AvatarViewGroupBase(context, attrs, 0) {

    /**
     * Set from outside after construction. Every load path reads it through isInitialsEnabled or
     * getMyAvatar.
     */
    lateinit var preferenceService: PreferenceService
    /**
     * Inflated unattached so init can add its root itself. It is declared before init, so it
     * already exists when init runs.
     */
    private val binding = AvatarBinding.inflate(LayoutInflater.from(context), this, false)

    init {

        binding.initials.apply {
            // The fallbacks 12 and 8 are pixel values, because getDimensionPixelSize returns
            // pixels.
            context.theme.obtainStyledAttributes(attrs, R.styleable.AvatarViewGroup, 0, 0).let { typedArray ->
                try {
                    val textSize = typedArray.getDimensionPixelSize(
                        R.styleable.AvatarViewGroup_avatarTextSize,
                        12
                    ).toFloat()
                    val textPadding = typedArray.getDimensionPixelSize(
                        R.styleable.AvatarViewGroup_avatarPadding,
                        8
                    )
                    // The pixel unit is needed because textSize already holds pixels. The default
                    // sp unit would scale it a second time.
                    setTextSize(TypedValue.COMPLEX_UNIT_PX, textSize)
                    setPadding(textPadding, textPadding, textPadding, textPadding)
                } finally {
                    // Recycled in finally, so the typed array is released even if reading an
                    // attribute throws.
                    typedArray.recycle()
                }
            }
        }

        addView(binding.root)

        if (isInEditMode) {
            binding.initials.apply {
                setName("Edit Mode")
                ViewHelpers.showView(this)
            }

            binding.image.apply {
                ViewHelpers.hideView(this)
            }
        }
    }

    private fun getMyAvatar(): String? {
        val initialsEnabled = preferenceService.getString("my_avatar", null)
        Timber.i("Returning avatar url: $initialsEnabled")
        return initialsEnabled
    }

    /**
     * In edit mode this returns true without touching preferences. Otherwise the stored flag is
     * used, and it defaults to false.
     */
    private fun isInitialsEnabled() = if (isInEditMode) true else preferenceService.getBoolean(
        "initial_avatars_enabled",
        false
    )

    /**
     * Initials are used when the preference is on, or when the image is null or empty. Only a
     * non-empty image URL goes to Glide. A null contact gets the brand placeholder.
     */
    fun loadContact(contact: Contact?) {
        if (contact != null) {
            if (isInitialsEnabled()) {
                Timber.i("Loading contact initials: ${contact.name}")
                loadInitials(contact.name)
            } else {
                if (contact.image.isNullOrEmpty()) {
                    Timber.i("Loading contact initials: ${contact.name}")
                    loadInitials(contact.name)
                } else {
                    Timber.i("Loading contact image: ${contact.image}")
                    loadImage(contact.image)
                }
            }
        } else {
            loadPlaceholder()
        }
    }

    private fun loadImage(image: String) {
        binding.image.apply {
            ViewHelpers.showView(this)
            ViewHelpers.hideView(binding.initials)
            // A radius of 1000 exceeds half of any avatar size, so the target clips the photo to a
            // circle. The placeholder paths reset it to 0.
            cornerRadius = 1000f

            // The brand icon shows while the URL loads. ENVESTNET and WABASH have their own icon,
            // and every other profile gets the default.
            Glide.with(context).load(image)
                .placeholder(when (AppConfig.getProfileName()) {
                    "ENVESTNET" -> R.drawable.ic_conversation_envestnet
                    "WABASH" -> R.drawable.ic_conversation_wabash
                    else -> R.drawable.ic_conversation
                })
                .into(CheckedRoundedImageTarget(this))
        }
    }

    private fun loadInitials(name: String) {
        binding.initials.apply {
            setName(name)
            ViewHelpers.showView(this)
            ViewHelpers.hideView(binding.image)
        }
    }

    private fun loadPlaceholder() {
        binding.image.apply {
            ViewHelpers.showView(this)
            ViewHelpers.hideView(binding.initials)
            cornerRadius = 0f

            Glide.with(this)
                .load(
                    when (AppConfig.getProfileName()) {
                        "ENVESTNET" -> R.drawable.ic_conversation_envestnet
                        "WABASH" -> R.drawable.ic_conversation_wabash
                        else -> R.drawable.ic_conversation
                    }
                )
                .into(this)
        }
    }

    /**
     * Group avatars never show initials. With the preference on or no group image, the resolver's
     * group icon is drawn square. A non-empty image loads round, with that icon as placeholder.
     */
    fun loadAvatar(group: Group2?) {
        if (isInitialsEnabled()) {
            binding.image.apply {
                ViewHelpers.showView(this)
                ViewHelpers.hideView(binding.initials)
                cornerRadius = 0f

                Glide.with(this)
                    .load(GroupIconResolver.groupIconResource())
                    .into(this)
            }
        } else {
            binding.image.apply {
                ViewHelpers.showView(this)
                ViewHelpers.hideView(binding.initials)
                if (group?.image.isNullOrEmpty()) {
                    cornerRadius = 0f
                    Glide.with(context)
                        .load(GroupIconResolver.groupIconResource())
                        .into(RoundedImageTarget(this))
                } else {
                    cornerRadius = 1000f

                    // The emptiness check above implies that group is non-null here, so the !!
                    // cannot throw.
                    Glide.with(context).load(group!!.image)
                        .placeholder(GroupIconResolver.groupIconResource())
                        .into(DirectRoundedImageTarget(this))
                }
            }
        }
    }

    fun loadGroupMember(groupMember: GroupMember) {
        if (isInitialsEnabled()) {
            Timber.i("Loading groupMember initials: ${groupMember.displayName}")
            loadInitials(groupMember.displayName)
        } else {
            if (groupMember.image.isNullOrEmpty()) {
                Timber.i("Loading groupMember initials: ${groupMember.displayName}")
                loadInitials(groupMember.displayName)
            } else {
                Timber.i("Loading groupMember image: ${groupMember.image}")
                loadImage(groupMember.image)
            }
        }
    }

    /**
     * Shows the current user's avatar. It uses the my_avatar URL when initials are off and the URL
     * is non-empty; otherwise it shows initials from JidHolder's display name.
     */
    fun refreshAvatar() {
        if (isInitialsEnabled()) {
            loadUserInitials()
        } else {
            val imageUrl = getMyAvatar()
            if (!imageUrl.isNullOrEmpty()) {
                binding.image.apply {
                    ViewHelpers.showView(this)
                    ViewHelpers.hideView(binding.initials)
                    cornerRadius = 1000f

                    Glide.with(this).load(getMyAvatar())
                        .into(BadgeImageTarget(this))
                }
            } else {
                loadUserInitials()
            }
        }
    }

    private fun loadUserInitials() {
        binding.initials.apply {
            setName(JidHolder.getDisplayName())
            ViewHelpers.showView(this)
            ViewHelpers.hideView(binding.image)
        }
    }
}
