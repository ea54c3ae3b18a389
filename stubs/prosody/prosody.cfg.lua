-- Stands in for the app's XMPP server: a local Prosody (Debian package) on 127.0.0.1, run by
-- start.sh from a copy of this file in its run directory ($SALTIM_PROSODY_DIR, default
-- /tmp/saltim-prosody). The app connects to XMPP_HOST:5223 with STARTTLS required and pins this
-- instance's self-signed certificate; groups and conference calls use MUC on conference.<host>
-- (a conference's focus is focus.<host>, mod_saltim_focus.lua),
-- pre-key events pubsub on pubsub.<host> (Smack's default service), attachments the legacy
-- "urn:xmpp:http:upload" slots of upload.<host> (prosody-modules' mod_http_upload, files over
-- https on 127.0.0.1:5281 with the same certificate). The backend stand-in creates accounts by
-- in-band registration, which only this loopback instance allows, and as the admin "portal"
-- (password in <run dir>/portal.pass, registered by start.sh) makes each device's pre-key node.
local dir = ENV_SALTIM_PROSODY_DIR or "/tmp/saltim-prosody"
local host = ENV_SALTIM_XMPP_HOST or "localhost"

run_as_root = true -- runs as whoever starts it (CI runs as root)
admins = { "portal@" .. host }
data_path = dir .. "/data"
pidfile = dir .. "/prosody.pid"
log = { info = dir .. "/prosody.log" }

interfaces = { "127.0.0.1" }
c2s_ports = { 5223 }
c2s_require_encryption = true
s2s_ports = {}
http_ports = { 5280 }
http_interfaces = { "127.0.0.1" }
https_ports = { 5281 }
https_interfaces = { "127.0.0.1" }
http_default_host = "upload." .. host
http_max_content_size = 64 * 1024 * 1024

modules_enabled = {
	"roster"; "saslauth"; "tls"; "disco"; "ping"; "register"; "smacks";
	"lastactivity"; "offline"; "vcard_legacy"; "posix"; "http";
}
modules_disabled = { "s2s" }
plugin_paths = { dir }
allow_registration = true
authentication = "internal_hashed"
storage = "internal"

certificates = dir
ssl = { certificate = dir .. "/cert.pem"; key = dir .. "/key.pem" }
https_ssl = ssl

VirtualHost (host)

VirtualHost "127.0.0.1" -- a second domain an account is moved to (re-home; BackendServer.rehome), in the certificate as IP SAN

Component ("conference." .. host) "muc"

Component ("pubsub." .. host) "pubsub"
	autocreate_on_publish = true

Component ("multicast." .. host) "saltim_multicast" -- mod_saltim_multicast.lua, copied here by start.sh

Component ("focus." .. host) "saltim_focus" -- mod_saltim_focus.lua, copied here by start.sh; after conference.<host>, whose rooms it joins

Component ("upload." .. host) "http_upload"
	http_upload_file_size_limit = 64 * 1024 * 1024
	http_external_url = "https://127.0.0.1:5281/"
	http_host = "127.0.0.1" -- slots are served for Host 127.0.0.1, which is now also a VirtualHost (else its /upload answers 404)
