/*
 * Wraps one XMPP multi-user chat room used as a voice conference. It can create and configure a
 * new room and invite members, or attach to an existing room named in an invite, and then join,
 * leave, rejoin and mute. The member list travels as JSON in the room description:
 * buildMembersJson writes it, and loadMembers and fetchMembers read it back into display-name and
 * JID pairs and cached Participant objects. Peers are kept in a map keyed by remote JID and are
 * disposed on leave2 and rejoin. A status listener registered in join forwards joins and leaves to
 * the ConferenceListener, and the first remote join marks the conference started.
 */
package com.fenvotor.saltim.voip;

import android.content.Context;
import android.util.Pair;

import com.fenvotor.saltim.SaltIMApplication;
import com.fenvotor.saltim.db.Contact;

import app.saltaccount.SaltAccountService;
import app.voip.call.CallStateFlags;
import app.profile.AppConfig;
import app.calls.ContactRepository;
import dagger.hilt.android.EntryPointAccessors;
import events.ConferenceInvite;
import callevents.ConferenceStartedEvent;
import participants.Participant;
import app.messaging.MpopService;
import org.greenrobot.eventbus.EventBus;
import app.device.PreferenceService;
import org.joda.time.DateTime;
import app.chat.JidFormatter;
import app.chat.JidHolder;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;

import org.jivesoftware.smack.SmackException;
import org.jivesoftware.smack.XMPPException;
import org.jivesoftware.smack.packet.Presence;
import org.jivesoftware.smackx.muc.InvitationRejectionListener;
import org.jivesoftware.smackx.muc.MultiUserChat;
import org.jivesoftware.smackx.muc.MultiUserChatManager;
import org.jivesoftware.smackx.muc.packet.MUCUser;
import org.jivesoftware.smack.packet.Message;
import org.jivesoftware.smackx.muc.ParticipantStatusListener;
import org.jivesoftware.smackx.muc.RoomInfo;
import org.jivesoftware.smackx.xdata.Form;
import org.jivesoftware.smackx.xdata.FormField;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import org.jxmpp.jid.EntityBareJid;
import org.jxmpp.jid.EntityFullJid;
import org.jxmpp.jid.Jid;
import org.jxmpp.jid.impl.JidCreate;
import org.jxmpp.jid.parts.Resourcepart;
import org.jxmpp.jid.util.JidUtil;
import org.jxmpp.stringprep.XmppStringprepException;
import org.webrtc.PeerConnection;
import org.webrtc.PeerConnectionFactory;

import timber.log.Timber;

public final class ConferenceRoom
{
    /**
     * Domain on which the outgoing-call constructor creates each new room, using a random UUID as
     * the local part.
     */
    public static final String conferenceHost = AppConfig.getConferenceHost();
    /**
     * Bare JID of the conference focus. It is left out of invitations and out of participantsByJid
     * in loadMembers, but it is still made a room owner when the room is created.
     */
    public static final String focusJid = "focus@" + AppConfig.getXmppHost();
    
    public MultiUserChatManager multiUserChatManager;
    public MultiUserChat chat;
    public ContactRepository contactService;
    
    // The room name.
    public String roomJid;
    
    // The name to be used in the room.
    public String nickname;
    
    // Pairs of display name and JID of the room's members.
    public Set<Pair<String, String>> participants = new HashSet<>();
    
    /**
     * True only when the outgoing-call constructor created the room. It makes loadMembers read the
     * description from the configuration form instead of from the public room info.
     */
    public boolean useConfigForm;
    /**
     * Bare JID that rejectInvitation declines to. It stays null unless the general or
     * incoming-invite constructor supplies one.
     */
    public String inviter;
    // List of all active peers in the room.
    public final HashMap<String, Peer> peers = new HashMap<>();
    /**
     * Participant objects keyed by JID. loadMembers only adds missing JIDs, so an existing entry
     * keeps its object across reloads, and getParticipant fills any gaps on demand.
     */
    public final HashMap<String, Participant> participantsByJid = new HashMap<>();
    
    public ConferenceListener listener;
    /**
     * Takes effect only after join registers it, and leave2 removes it. Only joined and left do
     * anything; every other event is ignored.
     */
    public final ParticipantStatusListener participantListener = new ParticipantStatusListener()
    {
        @Override
        public void adminGranted(EntityFullJid participant){}
        
        @Override
        public void adminRevoked(EntityFullJid participant){}
        
        @Override
        public void banned(EntityFullJid participant, Jid actor, String reason){}
        
        @Override
        public void joined(EntityFullJid participant)
        {
            Timber.d("Joined ParticipantStatusListener - " + participantListener.hashCode() + " | " + hashCode());

            // Occupants that the manager's filter rejects are only logged. They never reach the
            // listener and never start the timer.
            boolean isRemoteParticipant = ConferenceManager.RemoteParticipantFilter.isRemoteParticipant(participant.toString());

            if(isRemoteParticipant)
            {
                Timber.v("[CALL-LOG] " + participant + " is a valid participant.");
                listener.joined(participant.toString());

                //If the conference has not started yet, starts the conference and make sure the ui updates the timer when it receives the event.
                if(!conferenceStarted)
                {
                    Timber.i("[CONF-CALL-LOG] Resetting timer as someone has joined the call. Conference has now started");
                    // Because conferenceStarted is set right after this line, only the first
                    // remote join resets the time, and later joins leave the running timer alone.
                    state.setLastUpdateTime(new DateTime().getMillis());
                    conferenceStarted = true;                                
                    EventBus.getDefault().post(new ConferenceStartedEvent());
                }
            }
            else
            {
                Timber.v("[CALL-LOG] " + participant + " is not a " + "valid participant");
            }
        }
        
        @Override
        public void kicked(EntityFullJid participant, Jid actor, String reason){}
        
        @Override
        public void left(EntityFullJid participant)
        {
            Timber.d("left ParticipantStatusListener - " + participantListener.hashCode() + " | " + hashCode());

            // Unlike joined, departures skip the remote-participant filter, so the listener hears
            // about every occupant that leaves.
            listener.left(participant.toString());
        }
        
        @Override
        public void membershipGranted(EntityFullJid participant){}
        
        @Override
        public void membershipRevoked(EntityFullJid participant){}

        @Override
        public void moderatorGranted(EntityFullJid participant){}

        @Override
        public void moderatorRevoked(EntityFullJid participant){}
        
        @Override
        public void nicknameChanged(EntityFullJid participant, Resourcepart newNickname){}
        
        @Override
        public void ownershipGranted(EntityFullJid participant){}

        @Override
        public void ownershipRevoked(EntityFullJid participant){}

        @Override
        public void voiceGranted(EntityFullJid participant){}

        @Override
        public void voiceRevoked(EntityFullJid participant){}
    };

    /**
     * Shared call state taken from the dependency entry point. The first remote join writes its
     * last-update time.
     */
    public CallStateFlags state;

    /**
     * Holds the user's MPOP JIDs. Those members get room ownership on creation, and loadMembers
     * replaces their display name with the account name.
     */
    public MpopService accounts;
    public SaltAccountService saltAccountService;
    public PreferenceService preferenceService;

    /**
     * Set by the first remote join and never cleared in this class.
     */
    public boolean conferenceStarted;

    public long startTime;
    /**
     * setMute updates this flag before sending presence, so it changes even when the presence
     * update fails.
     */
    public boolean muted;
    /**
     * Records that leave2 could not leave the room. onLeft is still delivered in that case.
     */
    public boolean leaveFailed = false;

    /**
     * Only injects dependencies; chat, listener and the room fields stay null until something else
     * sets them.
     */
    public ConferenceRoom()
    {
        injectDependencies();
    }

    /**
     * Create a conference room for sending an invite.
     * 
     * @param participants Pairs of display name and JID of the people invited.
     */
    public ConferenceRoom(MultiUserChatManager multiUserChatManager, String roomName, String nickname, Set<Pair<String, String>> participants, ConferenceListener listener) throws SmackException, XMPPException.XMPPErrorException, InterruptedException
    {        
       // The roomName argument fills the roomJid slot, so roomJid holds the display name while the
       // room's address is the random UUID at conferenceHost. Because participants is non-null,
       // they are cached directly instead of loaded, and useConfigForm is true.
       this(multiUserChatManager,
            multiUserChatManager.getMultiUserChat(JidCreate.entityBareFromOrThrowUnchecked(UUID.randomUUID().toString() + "@" + conferenceHost)),
            roomName,
            nickname,
            null,
            participants,
            true,
            listener);

       Timber.d("created room >>> %s", chat.getRoom());
       // The configuration below has to follow this call, because a newly created multi-user chat
       // room stays locked until its owner submits the form.
       chat.createOrJoin(Resourcepart.fromOrThrowUnchecked(nickname));

       // Configure the newly created room.
       Form form = chat.getConfigurationForm().createAnswerForm();
       // The room description carries the member list as JSON, which loadMembers and fetchMembers
       // parse back. Members-only mode keeps users who were not invited out of the room.
       form.setAnswer("muc#roomconfig_roomname", roomName);
       form.setAnswer("muc#roomconfig_whois", Collections.singletonList("anyone"));
       form.setAnswer("muc#roomconfig_roomdesc", buildMembersJson(participants));
       form.setAnswer("muc#roomconfig_membersonly", true);
       chat.sendConfigurationForm(form);

       // The focus is left out of the invitations but is still granted ownership below.
       ArrayList<String> participantList = new ArrayList<>();
       for (Pair<String, String> participant : participants)
       {
           // Don't invite the focus.
           if(!participant.second.equals(focusJid))
              participantList.add(participant.second);
       }

       for (Pair<String, String> pair : participants)
       {
           // Members whose JID is one of the user's MPOP JIDs are made owners along with the
           // focus.
           if(accounts.getMpopJids().contains(pair.second))
           {
               chat.grantOwnership(JidCreate.fromOrThrowUnchecked(pair.second));
           }
       }
       chat.grantOwnership(JidCreate.fromOrThrowUnchecked(focusJid));

       for (String participant : participantList)
       {
           chat.invite(JidCreate.entityBareFromOrThrowUnchecked(participant), null);
       }

       // Declines are only logged. Nothing here removes the invitee or informs the
       // ConferenceListener.
       InvitationRejectionListener invitationRejectionListener = new InvitationRejectionListener()
       {
           @Override
           public void invitationDeclined(EntityBareJid invitee, String reason, Message message, MUCUser.Decline decline)
           {
               Timber.d("Conference invitation declined by " + invitee + " with reason: " + reason);
           }
       };

       chat.addInvitationRejectionListener(invitationRejectionListener);
       // Reports the room's full address, not the display name stored in roomJid.
       listener.onRoomCreated(chat.getRoom().toString());
    }
    
    /**
     * Create the room for an incoming invite.
     */
    public ConferenceRoom(MultiUserChatManager multiUserChatManager, MultiUserChat chat, String nickname, String inviter, ConferenceListener listener)
    {
        // The display name comes from a room-info request made during construction. No
        // participants are passed, so the member list is read through loadMembers.
        this(multiUserChatManager, chat, fetchRoomName(multiUserChatManager, chat), nickname, inviter, null, false, listener);
    }

    /**
     * Create a reference to the conference named in an invite.
     */
    public ConferenceRoom(MultiUserChatManager multiUserChatManager, ConferenceInvite invite, String nickname, ConferenceListener listener)
    {
        // Uses the address and name carried in the invite. No inviter is stored, and the members
        // come from loadMembers.
        this(multiUserChatManager, multiUserChatManager.getMultiUserChat(invite.roomAddress), invite.roomName, nickname, null, null, false, listener);
    }

    /**
     * Returns the room name from server room info. Any Smack, XMPP or interrupt failure is logged
     * and yields the placeholder "----" instead of throwing.
     */
    private static String fetchRoomName(MultiUserChatManager multiUserChatManager, MultiUserChat chat){
        String roomName;
        try
        {
            RoomInfo roomInfo = multiUserChatManager.getRoomInfo(chat.getRoom());
            roomName = roomInfo.getName();
        }
        catch(SmackException | XMPPException | InterruptedException e)
        {
            Timber.e("Failed to fetch conference name %s", e);
            roomName = "----";
        }
        return roomName;
    }

    /**
     * Create a reference to an existing conference
     */
    public ConferenceRoom(MultiUserChatManager multiUserChatManager, MultiUserChat chat, String roomJid, String nickname, String inviter, Set<Pair<String, String>> participants, boolean useConfigForm, ConferenceListener listener)
    {
        // Runs first so that accounts and saltAccountService are set before loadMembers uses them
        // below, and before the outgoing-call constructor's body reads accounts.
        injectDependencies();

        this.multiUserChatManager = multiUserChatManager;
        this.chat = chat;

        this.roomJid = roomJid;
        this.nickname = nickname;
        this.inviter = inviter;
        this.useConfigForm = useConfigForm;
        this.listener = listener;

        if(participants != null)
        {
            // Stores the caller's set itself rather than a copy, so later additions made by
            // loadMembers show up in that same set.
            this.participants = participants;
            for (Pair<String, String> participant : participants)
            {
                // Every pair becomes a Participant keyed by its JID, focus included. A later pair
                // with the same JID replaces an earlier one.
                Participant p = new Participant(participant.first, participant.second);
                participantsByJid.put(participant.second, p);
            }
        }
        else
        {
            loadMembers(chat);
        }
    }


    /**
     * Registers the status listener before any join, so the join's own presence events reach it.
     * When isCreated is false no join is sent, but onJoinFinished is still called.
     */
    public void join(boolean isCreated) throws SmackException,
            XMPPException.XMPPErrorException, InterruptedException {

        String jid = roomJid;
        String nick = nickname;

        Timber.d("Joining " + jid + " as " + nick);

        MultiUserChat c = chat;

        c.addParticipantStatusListener(participantListener);

        if(isCreated)
        {
            c.join(Resourcepart.fromOrThrowUnchecked(nick));
        }
        else
        {
            Timber.d("Already joined %s", jid);
        }

        listener.onJoinFinished();

    }
    
    public void leave2()
    {
        MultiUserChat c = chat;
        // This is the same map as peers, not a copy, so clearing it empties peers.
        final HashMap<String, Peer> peersCopy = peers;

        Timber.i("[CONFERENCE-OBJ] leave()");

        try
        {
            c.leave();
            Timber.d("Left room");
        }
        catch (SmackException.NotConnectedException | InterruptedException e)
        {
            Timber.e("Failed to leave room: %s", e);
            // A failed leave is recorded here but does not stop the peer cleanup, the listener
            // removal or the onLeft callback.
            this.leaveFailed = true;
        }
        finally
        {
            Timber.i("[CONFERENCE-OBJ]Calling destroy on each peer");
            for (Peer peer : peersCopy.values())
            {
                peer.dispose();
            }
            peersCopy.clear();
            Timber.i("[CONFERENCE-OBJ]Calling system.GC");
            System.gc();
        }
        
        // Stop listening to participant changes.
        c.removeParticipantStatusListener(participantListener);

        Timber.i("[CONFERENCE-OBJ]Calling left() but we were never actually in the room");
        // Called after a successful leave and after a caught failure alike.
        listener.onLeft();
    }

    /**
     * Merges the room description's member list into participants and participantsByJid. The
     * description must be a JSON object whose members array holds strings of the form jid[display
     * name], as buildMembersJson writes them.
     */
    public void loadMembers(MultiUserChat chat)
    {
        String roomInfoString = "";

        String roomInfoDescription;

        try
        {
        // A room created here reads the description from its configuration form; any other room
        // reads it from the public room info.
        if (!useConfigForm)
        {
            RoomInfo roomInfo = multiUserChatManager.getRoomInfo(chat.getRoom());
            roomInfoDescription = roomInfo.getDescription();
        }
        else
        {
            Form form = chat.getConfigurationForm();

            if (null != form)
            {
                FormField descriptionFormField = form.getField("muc#roomconfig_roomdesc");

                // A missing or empty field value falls back to an empty description.
                if (descriptionFormField.getValues() != null && !descriptionFormField.getValues().isEmpty())
                {
                    roomInfoDescription = descriptionFormField.getValues().get(0);
                }
                else
                {
                    roomInfoDescription = "";
                }
            }
            else
            {
                roomInfoDescription = "";
            }
        }

        roomInfoString = roomInfoDescription;
        }
        catch (SmackException.NoResponseException | XMPPException.XMPPErrorException | SmackException.NotConnectedException | InterruptedException e)
        {
            Timber.e("[CONF-CALL-LOG][ROOM-INFO] Failed to get room info");
        }

        // An empty description is only logged here. The JSON parse below then fails on the empty
        // string and the method returns with nothing merged.
        if (roomInfoString.isEmpty()) Timber.e("[CONF-CALL-LOG] Failed to get roomInfo. Cannot continue");

        JSONObject roomInfo;

        try
        {
            roomInfo = new JSONObject(roomInfoString);
        }
        catch (JSONException e)
        {
            Timber.e("[CONF-CALL-LOG] Failed to parse room info as Json object: " + e);
            return;
        }

        JSONArray membersJsonArray;

        try
        {
            membersJsonArray = roomInfo.getJSONArray("members");
        }
        catch (JSONException e)
        {
            Timber.e("[CONF-CALL-LOG] Failed to parse members object from json: " + e);
            return;
        }

        for (int i = 0; i < membersJsonArray.length(); i++)
        {
            try
            {
                String member = (String)membersJsonArray.get(i);
                // For example, "bob@host[Bob]" gives the display name Bob, taken between the first
                // '[' and the last ']', and the JID bob@host, taken from everything before the
                // first '['.
                String displayName = member.substring(member.indexOf('[') + 1, member.lastIndexOf(']'));
                // When MPOP is on, a display name that equals the formatted form of one of the
                // user's MPOP JIDs is replaced by the account name.
                if(accounts.isMPopEnabled())
                {
                    for(String jid : accounts.getMpopJids())
                    {
                        String to = JidFormatter.format(jid);
                        if(to.equals(displayName))
                        {
                            displayName = saltAccountService.getAccountName();
                            break;
                        }
                    }
                }
                String jid = member.substring(0, member.indexOf('['));
                // Every member goes into participants, including the focus and the user. Pair
                // equality on both fields stops repeated loads from adding the same name-and-JID
                // pair twice.
                participants.add(new Pair<>(displayName, jid));
                // The user's full JID and the focus get no Participant. An existing Participant
                // for a JID is kept rather than replaced.
                if(!jid.equals(JidHolder.getFullJid()) && !participantsByJid.containsKey(jid) && !jid.equals(focusJid))
                {
                    Participant p = new Participant(displayName, jid);
                    participantsByJid.put(jid, p);
                }
                
            }
            catch (JSONException e)
            {
                e.printStackTrace();
            }
        }
    }
    
    /**
     * Static counterpart of loadMembers. It always uses the public room info, applies no MPOP name
     * replacement and fills no caches. A fetch or parse failure returns an empty set, and an entry
     * that fails JSON access is skipped.
     */
    public static HashSet<Pair<String, String>> fetchMembers(MultiUserChatManager multiUserChatManager, MultiUserChat chat)
    {
        HashSet<Pair<String, String>> members = new HashSet<>();

        String roomInfoString = "";

        try
        {
            Timber.i("[CONF-CALL-LOG][ROOM-INFO] Requesting room info for: " + chat.getRoom());
            RoomInfo roomInfo = multiUserChatManager.getRoomInfo(chat.getRoom());
            roomInfoString = roomInfo.getDescription();
        }
        catch (SmackException.NoResponseException | SmackException.NotConnectedException | XMPPException.XMPPErrorException | InterruptedException e)
        {
            Timber.e("[CONF-CALL-LOG] Failed to get room info: " + e);
        }

        JSONObject roomInfo;

        try
        {
            roomInfo = new JSONObject(roomInfoString);
        }
        catch (JSONException e)
        {
            e.printStackTrace();
            return members;
        }

        JSONArray membersJsonArray;

        try
        {
            membersJsonArray = roomInfo.getJSONArray("members");
        }
        catch (JSONException e)
        {
            e.printStackTrace();
            return members;
        }

        for (int i = 0; i < membersJsonArray.length(); i++)
        {
            try
            {
                String member = (String)membersJsonArray.get(i);
                String displayName = member.substring(member.indexOf('[') + 1, member.lastIndexOf(']'));
                String jid = member.substring(0, member.indexOf('['));
                members.add(new Pair<>(displayName, jid));
            }
            catch (JSONException e)
            {
                e.printStackTrace();
            }
        }

        return members;
    }

    /**
     * Creates a Peer for the remote JID, registers the observer on it and stores it under that
     * JID, replacing any peer already stored there. leave2 and rejoin dispose only the peers held
     * in this map.
     */
    public Peer addPeer(String remoteJid, String nickname, ConferenceManager conferenceManager, PeerConnectionFactory peerConnectionFactory, LinkedList<PeerConnection.IceServer> iceServers, ConferenceManager observer)
    {
        Peer peer = new Peer(remoteJid, nickname, conferenceManager, peerConnectionFactory, iceServers);
        peer.observers.add(observer);
        peers.put(remoteJid, peer);
        Timber.d("Added peer: %s", peer.toString());
        return peer;
    }
    
    @Override
    public boolean equals(Object y)
    {
        String compareRoom;
        
        // Equality is by room address only. A ConferenceRoom compares its chat's room, a String
        // must be a valid bare JID, and any other argument throws instead of returning false.
        if(y instanceof ConferenceRoom)
        {
            compareRoom = ((ConferenceRoom)y).chat.getRoom().toString();
        }
        else if(y instanceof String)
        {
            String jid = (String)y;
            
            boolean isBareJid;
            try
            {
                JidUtil.validateEntityBareJid(jid);
                isBareJid = true;
            }
            catch(JidUtil.NotAEntityBareJidStringException | XmppStringprepException e)
            {
                isBareJid = false;
            }
            if(isBareJid)
            {
                compareRoom = jid;
            }
            else
            {
                throw new UnsupportedOperationException(jid + " is not a bareJid");
            }
        }
        else
        {
            // A null argument also lands here and throws NullPointerException from getClass.
            throw new UnsupportedOperationException(y.getClass().getName() + " can not equate to a Conference object");
        }
        
        return chat.getRoom().toString().equals(compareRoom);
    }

    @Override
    public int hashCode() {
        // Uses the room address, as equals does.
        return chat.getRoom().toString().hashCode();
    }

    @Override
    public String toString()
    {
        // Returns roomJid, which the creating and invite constructors fill with the display name,
        // not with the room address that equals and hashCode use.
        return roomJid;
    }

    /** The room name. */
    public String getName()
    {
        return roomJid;
    }

    /** Someone other than this user has joined, so the call's timer runs. */
    public boolean isConferenceStarted()
    {
        return conferenceStarted;
    }

    /** This user created the room (and so may end the conference for everyone). */
    public boolean isUseConfigForm()
    {
        return useConfigForm;
    }

    /**
     * Builds the description JSON that loadMembers parses: the user's own JID and display name
     * first, then each pair as jid[name]. For example, {(Bob, bob@host)} yields
     * {"members":["me@host[Me]","bob@host[Bob]"]}. The remaining pairs follow the set's iteration
     * order.
     */
    public String buildMembersJson(Set<Pair<String, String>> participants)
    {
        Map<String, List<String>> json = new HashMap<>();
        List<String> members = new ArrayList<>();

        members.add(SaltIMApplication.AppHelper.getMyJid() + "[" + JidHolder.getDisplayName() + "]");

        for (Pair<String, String> participant : participants)
        {
            members.add(participant.second + "[" + participant.first + "]");
        }

        json.put("members", members);

        JSONObject obj = new JSONObject(json);

        Timber.i("[CONF-CALL-LOG] membersJson = " + obj.toString());

        return obj.toString();
    }

    /**
     * Declines with the fixed reason "Busy" to the stored inviter, which must be a bare JID
     * string. Among the delegating constructors, only the incoming-invite one stores an inviter.
     */
    public void rejectInvitation() throws SmackException.NotConnectedException, InterruptedException
    {
        String jid = roomJid;
        String name = inviter;

        Timber.d("Rejected conference invitation for " + jid + " from " + name);

        String reason = "Busy";
        multiUserChatManager.decline(chat.getRoom(), JidCreate.entityBareFromOrThrowUnchecked(name), reason);
    }

    // Following a disconnection, try to reconnect to the conference.
    public void rejoin() throws SmackException, XMPPException.XMPPErrorException, InterruptedException
    {
        String jid = roomJid;
        MultiUserChat c = chat;
        // This is the same map as peers, so clearing it empties peers before any rejoin.
        final HashMap<String, Peer> peersCopy = peers;

        Timber.d("Rejoin after disconnect " + jid);

        // Get rid of any peers.
        for (Peer peer : peersCopy.values())
        {
            peer.dispose();
        }
        peersCopy.clear();

        // Only rejoin if the conference was joined before.
        if(c.isJoined())
            c.join(Resourcepart.fromOrThrowUnchecked(nickname));
        else
            Timber.d("Didn't rejoin as never joined in first place %s", jid);
    }

    /**
     * Getters supplied by the Hilt entry point; injectDependencies copies each result into the
     * matching field. ConferenceComponent extends this interface.
     */
    public interface ConferenceDependencies
    {
        MpopService getAccountManager();
        ContactRepository getContactService();
        SaltAccountService saltAccountService();
        PreferenceService preferenceService();
        CallStateFlags getConferenceState();
    }

    /**
     * Every constructor reaches this method, either directly or through the general constructor,
     * so these fields are set before any room work begins.
     */
    public void injectDependencies()
    {
        Context context = SaltIMApplication.AppHelper.getInstance().getApplicationContext();

        ConferenceDependencies component = EntryPointAccessors.fromApplication(context, ConferenceDependencies.class);
        state = component.getConferenceState();
        accounts = component.getAccountManager();
        saltAccountService = component.saltAccountService();
        preferenceService = component.preferenceService();
        contactService = component.getContactService();
    }

    /**
     * Each call first reloads the room description, which is a server round trip. A new
     * Participant takes its name from participants, then from the contact store, and otherwise
     * gets an empty name. Unlike loadMembers, this path does not skip the focus or the user's own
     * JID.
     */
    public Participant getParticipant(String peerJid)
    {
        Timber.d("Getting room description before Getting/Creating Participant");
        //To get an updated participant list, we load the description every time a participant is required.
        loadMembers(chat);

        if(!participantsByJid.containsKey(peerJid))
        {
            String displayName = "";

            for (Pair<String, String> participant : participants)
            {
                if(participant.second.equals(peerJid))
                {
                    displayName = participant.first;
                    break;
                }
            }

            if(displayName.isEmpty())
            {
                Contact contact = contactService.findContactByJid(peerJid);

                if(contact != null)
                {
                    displayName = contact.getName();
                }
            }

            Participant p = new Participant(displayName, peerJid);
            participantsByJid.put(peerJid, p);
        }

        Timber.d("Returning ConferenceParticipant: %s", participantsByJid.get(peerJid).jid);
        return participantsByJid.get(peerJid);
    }

    /**
     * Callbacks raised by this class. joined and left receive the occupant's full JID as a string,
     * and onRoomCreated receives the room's address.
     */
    public interface ConferenceListener
    {
        void onJoinFinished();
        void onRoomCreated(String room);
        void onLeft();
        void onMuteChanged();
        void joined(String remoteParticipant);
        void left(String participant);
    }

    public boolean isMuted() {

        Timber.i("[CONF-CALL-LOG] amIOnMute returning: " + muted);
        return muted;
    }

    public void setMute(boolean mute)
    {
        // Acts only once the chat has a nickname. Otherwise nothing changes, including the muted
        // flag.
        if (null != chat.getNickname() && chat.getNickname().length() > 0)
        {
            Timber.i("[CONF-CALL-LOG] setMute: " + mute);

            muted = mute;

            String muteStatus = null;

            String muteStatusTrue = "1";
            String muteStatusFalse = "0";

            if (mute) muteStatus = muteStatusTrue;
            else muteStatus = muteStatusFalse;

            try
            {
                // Publishes the mute state as presence status text, mute:1 or mute:0, while
                // keeping the mode available.
                chat.changeAvailabilityStatus("mute:" + muteStatus, Presence.Mode.available);
            }
            catch (SmackException | InterruptedException e)
            {
                Timber.e("Failed to update rooms: %s", e);
            }

            // A failed presence update is only logged; the local audio tracks are still toggled
            // and the listener is still notified.
            for (Peer peer : peers.values())
            {
                Timber.d("Peer->setMute: " + mute);
                peer.audioTrack.setEnabled(!mute);
            }

            listener.onMuteChanged();
        }
        else
        {
            Timber.w("[CONF-CALL-LOG] The room has no nickname, we musn't have room info yet. Not updating mute status");
        }
    }
}
