-- Stands in for the app server's multicast service (multicast.<host>, XEP-0033 extended stanza
-- addressing): the app sends one message there whose <addresses/> list every recipient device
-- (type bcc, full JID, each with its own key). This component hands each listed device a copy,
-- from the original sender, carrying only that device's own address. As a server does, it hands
-- the sending device no copy of its own stanza.
local st = require "util.stanza";
local jid_bare = require "util.jid".bare;
local xmlns_address = "http://jabber.org/protocol/address";

module:hook("message/host", function(event)
	local stanza = event.stanza;
	local addresses = stanza:get_child("addresses", xmlns_address);
	if not addresses then return; end
	local recipients = {};
	for address in addresses:childtags("address") do
		if address.attr.jid and jid_bare(address.attr.jid) ~= jid_bare(stanza.attr.from) then table.insert(recipients, address.attr.jid); end
	end
	for _, jid in ipairs(recipients) do
		local copy = st.clone(stanza);
		copy.attr.to = jid;
		copy:get_child("addresses", xmlns_address):maptags(function(tag)
			if tag.attr.jid ~= jid then return nil; end
			return tag;
		end);
		module:send(copy);
	end
	return true;
end);
