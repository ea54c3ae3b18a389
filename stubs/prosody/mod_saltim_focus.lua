-- Stands in for the conference focus (focus.<host>), which in the app's servers takes over each
-- conference room and signals the media bridge for it; no bridge runs here and no media flows.
-- This component does the part the app waits for: it answers the app's request to take over a
-- room (<conference room='...'/>) and joins that room as its occupant "focus", under the JID the
-- app makes the room's owner (focus@<host>). As each member joins, it tells the members already
-- there of the newcomer's audio source and the newcomer of theirs (a Jingle source-add whose
-- ssrc-info names the source's owner, the member's occupant JID), which is when the app shows a
-- member as connected; a member who leaves is taken away the same way (source-remove). Once no
-- member is left, it leaves the room. The focus has no session: what the room sends it ends
-- here. start.sh puts this file beside prosody.cfg.lua.
local st = require "util.stanza";
local new_id = require "util.id".short;

local host = module.host:gsub("^focus%.", "");
local muc_host = "conference." .. host;
local focus_bare = "focus@" .. host;
local focus_jid = focus_bare .. "/focus";
local sources, last_ssrc = {}, 0; -- by room, each member's audio source (ssrc) by occupant JID

local function in_room(room)
	return room:get_occupant_by_real_jid(focus_jid) ~= nil;
end

-- The room's occupants other than the focus and [except] (an occupant JID).
local function members(room, except)
	local list = {};
	for nick, occupant in room:each_occupant() do
		if occupant.bare_jid ~= focus_bare and nick ~= except then table.insert(list, occupant); end
	end
	return list;
end

-- A Jingle [action] ("source-add" or "source-remove") to member [to] naming the source of each of [owners].
local function signal(room, action, to, owners)
	local iq = st.iq({ type = "set", id = new_id(), from = module.host, to = to.jid })
		:tag("jingle", { xmlns = "urn:xmpp:jingle:1", action = action, sid = room.jid })
		:tag("content", { name = "audio" })
		:tag("description", { xmlns = "urn:xmpp:jingle:apps:rtp:1", media = "audio" });
	local ssrcs = sources[room.jid] or {};
	sources[room.jid] = ssrcs;
	for _, owner in ipairs(owners) do
		if not ssrcs[owner.nick] then last_ssrc = last_ssrc + 1; ssrcs[owner.nick] = last_ssrc; end
		iq:tag("source", { xmlns = "urn:xmpp:jingle:apps:rtp:ssma:0", ssrc = tostring(ssrcs[owner.nick]) })
			:tag("ssrc-info", { xmlns = "http://jitsi.org/jitmeet", owner = owner.nick }):up():up();
	end
	module:send(iq);
end

module:hook("iq-set/host/http://jitsi.org/protocol/focus:conference", function(event)
	local stanza = event.stanza;
	local room_jid = stanza.tags[1].attr.room;
	local room = room_jid and prosody.hosts[muc_host].modules.muc.get_room_from_jid(room_jid);
	if not room then
		event.origin.send(st.error_reply(stanza, "cancel", "item-not-found", "No such room"));
		return true;
	end
	event.origin.send(st.reply(stanza));
	if not in_room(room) then
		module:send(st.presence({ from = focus_jid, to = room.jid .. "/focus" }):tag("x", { xmlns = "http://jabber.org/protocol/muc" }));
	end
	return true;
end);

-- Hooks [hooks] into host [name]'s events once it is active (hosts start in no set order).
local function on_host(name, hooks)
	if prosody.hosts[name] then return hooks(module:context(name)); end
	module:hook_global("host-activated", function(activated)
		if activated == name then hooks(module:context(name)); end
	end);
end

on_host(muc_host, function(muc)
	muc:hook("muc-occupant-joined", function(event)
		local room, newcomer = event.room, event.occupant;
		if newcomer.bare_jid == focus_bare or not in_room(room) then return; end
		local others = members(room, newcomer.nick);
		for _, other in ipairs(others) do signal(room, "source-add", other, { newcomer }); end
		if others[1] then signal(room, "source-add", newcomer, others); end
	end);

	muc:hook("muc-occupant-left", function(event)
		local room, leaver = event.room, event.occupant;
		if room.destroying or leaver.bare_jid == focus_bare or not in_room(room) then return; end
		for _, other in ipairs(members(room, leaver.nick)) do signal(room, "source-remove", other, { leaver }); end
		if sources[room.jid] then sources[room.jid][leaver.nick] = nil; end
		-- Left once the room has settled, so that the room is not changed while it tells of this leave.
		module:add_timer(0, function()
			if not room.destroying and in_room(room) and not members(room)[1] then
				module:send(st.presence({ from = focus_jid, to = room.jid .. "/focus", type = "unavailable" }));
			end
		end);
	end);

	muc:hook("muc-room-destroyed", function(event) sources[event.room.jid] = nil; end);
end);

-- What the room sends its focus ends here.
on_host(host, function(users)
	for _, kind in ipairs({ "presence/full", "message/full", "iq/full" }) do
		users:hook(kind, function(event)
			if event.stanza.attr.to == focus_jid then return true; end
		end, 10);
	end
end);
