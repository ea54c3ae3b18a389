/*
 * Holds a policy object read from or written as JSON through Jackson, with one property per policy
 * key. Each entry is either a nested policy type, a plain Int or a Boolean, and every one is
 * nullable, so a key the payload leaves out can stay null and be told apart from an explicit
 * value. Because the class is a data class of internal vars, code in the same module can read,
 * change or copy any setting after the object is built.
 */
package com.fenvotor.saltim.api

import com.fasterxml.jackson.annotation.JsonProperty

/**
 * The JsonProperty names are the wire keys and sometimes differ from the Kotlin names:
 * "allow_mpop" fills mpop_enabled, "message_ttl_days" fills dropMessageTtl and
 * "editable_message_time_minutes" fills editableMessageTimeInMins. Six parameters have no default
 * (enable_imanage through useTurnOnly), so Kotlin callers must pass them, even as null, while the
 * rest may be left out. The generated equals, hashCode and copy cover every property, so changing
 * one var changes equality.
 */
data class HelloPolicy(
    @JsonProperty("image_export")
    internal var image_export: ImageExport? = null,

    @JsonProperty("allow_export_conversation")
    internal var allow_export_conversation: AllowExportConversation? = null,

    @JsonProperty("allow_invites")
    internal var allow_invites: AllowInvites? = null,

    @JsonProperty("allow_attachment_metadata")
    internal var allow_attachment_metadata: AllowAttachmentMetadata? = null,

    @JsonProperty("broadcast_channels")
    internal var broadcast_channels: BroadcastChannels? = null,

    @JsonProperty("branding")
    internal var branding: Branding? = null,

    @JsonProperty("allow_attachment_export")
    internal var allow_attachment_export: AllowAttachmentExport? = null,

    @JsonProperty("allow_text_copy_paste")
    internal var allow_text_copy_paste: AllowTextCopyPaste? = null,

    @JsonProperty("allow_groupchat_conference")
    internal var allow_groupchat_conference: AllowGroupChatConference? = null,

    @JsonProperty("allow_video_p2p")
    internal var allow_video_p2p: AllowVideoP2P? = null,

    @JsonProperty("allow_groupchat_create")
    internal var allow_groupchat_create: AllowGroupCreation? = null,

    @JsonProperty("enable_remote_logging")
    internal var enable_remote_logging: EnableRemoteLogging? = null,

    @JsonProperty("hide_read_delivery_receipts")
    internal var hide_read_delivery_receipts: HideReadDeliveryReceipts? = null,

    @JsonProperty("autoburn")
    internal var autoburn: AutoBurn? = null,

    @JsonProperty("allow_screenshot")
    internal var allow_screenshot: AllowScreenshot? = null,

    @JsonProperty("force_pin")
    internal var force_pin: ForcePin? = null,

    @JsonProperty("retention_period")
    internal var retention_period: RetentionPeriod? = null,

    @JsonProperty("backup")
    internal var backup: BackupPolicy? = null,

    @JsonProperty("allow_reply_to_message")
    internal var allow_reply_to_message: AllowReplyToMessage? = null,

    @JsonProperty("show_message_sender_in_notifications")
    internal var show_sender_notifications: ShowSenderNotifications? = null,

    @JsonProperty("enable_imanage")
    internal var enable_imanage: EnableImanage?,

    @JsonProperty("allow_notification_previews")
    internal var allow_notification_previews: AllowNotificationPreviews?,

    @JsonProperty("maximum_number_of_devices")
    internal var maximum_number_of_devices: Int?,

    @JsonProperty("allow_mpop")
    internal var mpop_enabled: Boolean?,

    @JsonProperty("compliance")
    internal var compliance: Compliance?,

    @JsonProperty("use_turn_only")
    internal var useTurnOnly: UseTurnOnly?,

    @JsonProperty("message_ttl_days")
    internal var dropMessageTtl: Int? = null,

    @JsonProperty("editable_message_time_minutes")
    internal var editableMessageTimeInMins: Int? = null,

    @JsonProperty("allow_critical_messages")
    internal var allowCriticalMessages: AllowCriticalMessages? = null,

    @JsonProperty("allow_mentions")
    internal var allowMentions: AllowMentions? = null
)
