package app.chat.broadcast;

import android.app.Activity;
import android.content.Intent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.RecyclerView;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;

import app.calls.ContactRepository;
import app.calls.GroupMemberRepository;
import app.calls.GroupRepository;
import app.device.PreferenceService;
import app.files.FileService;
import app.files.HandleProvider;
import app.files.TextUtilsService;
import app.groupchat.RecipientResolver;
import app.messagepreview.MessagePreview;
import app.messages.MessageRepository;
import app.messaging.MpopService;
import app.resources.ResourceService;
import app.ui.datetime.RelativeDateFormatter;
import chat.ChatSummary;
import com.fenvotor.saltim.conversation.ui.activity.SingleConversationActivity;
import com.fenvotor.saltim.db.Contact;
import com.fenvotor.saltim.db.Group2;
import com.fenvotor.saltim.db.Message2;
import com.fenvotor.saltim.db.MessageDao;
import fenvotor.com.saltim.R;

/**
 * The chats list: one row per conversation (a contact or a group) with its name, last message,
 * time and unread mark, the most recently active first. A group row goes to the listener, a
 * contact row opens its conversation.
 */
public class ConversationAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {

    public interface ItemClickListener {
        void onItemClick(Group2 group);
    }

    /** Payload of a partial rebind that only refreshes the unread mark of a row. */
    public enum PayloadType { UNREAD_COUNT }

    public final Activity activity;
    public final MessageRepository messageRepository;
    public final PreferenceService settings;
    public final RelativeDateFormatter timeService;
    public final ResourceService resourceService;
    public final ContactRepository contactRepository;
    public final FileService fileService;
    public final MpopService mpopService;
    public final TextUtilsService textUtilsService;
    public final HandleProvider identityService;
    public final GroupRepository groupRepository;
    public final GroupMemberRepository groupMemberRepository;
    public final RecipientResolver recipientResolver;

    public ItemClickListener listener;

    /** Every conversation of the last refresh, by jid, in list order. */
    public LinkedHashMap<String, ChatSummary> conversationInfos = new LinkedHashMap<>();

    /** The jids of the rows shown: all conversations, or those matching the filter. */
    public List<String> conversationJids = new ArrayList<>();

    public ConversationAdapter(Activity activity, MessageRepository messageRepository,
            PreferenceService settings, RelativeDateFormatter timeService, ResourceService resourceService,
            ContactRepository contactRepository, FileService fileService, MpopService mpopService,
            TextUtilsService textUtilsService, HandleProvider identityService, GroupRepository groupRepository,
            GroupMemberRepository groupMemberRepository, RecipientResolver recipientResolver) {
        this.activity = activity;
        this.messageRepository = messageRepository;
        this.settings = settings;
        this.timeService = timeService;
        this.resourceService = resourceService;
        this.contactRepository = contactRepository;
        this.fileService = fileService;
        this.mpopService = mpopService;
        this.textUtilsService = textUtilsService;
        this.identityService = identityService;
        this.groupRepository = groupRepository;
        this.groupMemberRepository = groupMemberRepository;
        this.recipientResolver = recipientResolver;
    }

    public ItemClickListener getMessageAdapterListener() {
        return listener;
    }

    public List<String> getJids() {
        return conversationJids;
    }

    /** Shows these conversations (newest first) and drops any filter. */
    public void setConversations(LinkedHashMap<String, ChatSummary> conversations) {
        conversationInfos = conversations;
        conversationJids = new ArrayList<>(conversations.keySet());
        notifyDataSetChanged();
    }

    /** Keeps the conversations whose contact or group name contains the query; "" shows all. */
    public void filter(String query) {
        List<String> jids = new ArrayList<>();
        String lower = query.toLowerCase(Locale.getDefault());
        for (String jid : conversationInfos.keySet()) {
            if (query.isEmpty() || getName(jid).toLowerCase(Locale.getDefault()).contains(lower)) {
                jids.add(jid);
            }
        }
        conversationJids = jids;
    }

    boolean isGroup(String jid) {
        ChatSummary summary = conversationInfos.get(jid);
        return summary != null ? summary.isGroup() : RecipientResolver.Companion.isPlainJid(jid);
    }

    String getName(String jid) {
        if (isGroup(jid)) {
            Group2 group = groupRepository.findGroupByJid(jid);
            return group != null && group.getName() != null ? group.getName() : jid;
        }
        Contact contact = contactRepository.findContactByJid(jid);
        return contact != null && contact.getName() != null ? contact.getName() : jid;
    }

    @Override
    public int getItemCount() {
        return conversationJids.size();
    }

    @NonNull
    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.row_conversation, parent, false);
        return new ConversationViewHolder(view);
    }

    @Override
    public void onBindViewHolder(@NonNull RecyclerView.ViewHolder holder, int position) {
        ((ConversationViewHolder) holder).bind(conversationJids.get(position));
    }

    @Override
    public void onBindViewHolder(@NonNull RecyclerView.ViewHolder holder, int position, @NonNull List<Object> payloads) {
        if (payloads.contains(PayloadType.UNREAD_COUNT)) {
            ((ConversationViewHolder) holder).bindUnread();
        } else {
            onBindViewHolder(holder, position);
        }
    }

    public class ConversationViewHolder extends RecyclerView.ViewHolder implements View.OnClickListener {
        public String jid;
        final TextView titleView;
        final TextView lastMessageView;
        final TextView timeView;
        final TextView unreadView;

        ConversationViewHolder(View itemView) {
            super(itemView);
            titleView = itemView.findViewById(R.id.row_title);
            lastMessageView = itemView.findViewById(R.id.latest_post_body);
            timeView = itemView.findViewById(R.id.lastactive);
            unreadView = itemView.findViewById(R.id.unreadcount);
            itemView.setOnClickListener(this);
        }

        void bind(String jid) {
            this.jid = jid;
            titleView.setText(getName(jid));
            Message2 last = lastMessage(jid);
            lastMessageView.setText(last != null ? MessagePreview.getPreviewText(activity, last) : "");
            ChatSummary summary = conversationInfos.get(jid);
            timeView.setText(summary != null ? timeService.formatRelativeDate(summary.getLastActivity()) : "");
            bindUnread();
        }

        /** The unread count of the conversation; a conversation marked unread by hand shows the mark alone. */
        void bindUnread() {
            long unread;
            boolean marked;
            if (isGroup(jid)) {
                Group2 group = groupRepository.findGroupByJid(jid);
                unread = group != null ? messageRepository.countUnreadGroupIncoming(jid) : 0;
                marked = group != null && group.getUnread();
            } else {
                Contact contact = contactRepository.findContactByJid(jid);
                unread = messageRepository.getMessageDao().queryBuilder()
                        .where(MessageDao.Properties.Related_jid.eq(jid), MessageDao.Properties.Group_jid.isNull(),
                                MessageDao.Properties.Outgoing.eq(false), MessageDao.Properties.Read_time.isNull(),
                                MessageDao.Properties.Group_event.eq(false))
                        .count();
                marked = contact != null && contact.getUnread();
            }
            unreadView.setText(unread > 0 ? String.valueOf(unread) : "");
            unreadView.setVisibility(unread > 0 || marked ? View.VISIBLE : View.GONE);
        }

        /** Reads this row's conversation again and redraws it. */
        public void refresh() {
            if (jid != null) {
                bind(jid);
            }
        }

        Message2 lastMessage(String jid) {
            List<Message2> messages = isGroup(jid)
                    ? messageRepository.getMessageDao().queryBuilder()
                            .where(MessageDao.Properties.Group_jid.eq(jid))
                            .orderDesc(MessageDao.Properties.Created_time, MessageDao.Properties.Id).limit(1).list()
                    : messageRepository.getMessageDao().queryBuilder()
                            .where(MessageDao.Properties.Related_jid.eq(jid), MessageDao.Properties.Group_jid.isNull())
                            .orderDesc(MessageDao.Properties.Created_time, MessageDao.Properties.Id).limit(1).list();
            return messages.isEmpty() ? null : messages.get(0);
        }

        @Override
        public void onClick(View v) {
            if (jid == null) {
                return;
            }
            if (isGroup(jid)) {
                Group2 group = groupRepository.findGroupByJid(jid);
                if (group != null && listener != null) {
                    listener.onItemClick(group);
                }
            } else {
                activity.startActivity(new Intent(activity, SingleConversationActivity.class).putExtra("EXTRA_JID", jid));
            }
        }
    }
}
