#!/usr/bin/env bash
# Stands in for the app's XMPP server: starts the local Prosody (Debian package) of prosody.cfg.lua
# on 127.0.0.1:5223 (STARTTLS) with a self-signed certificate made on first start, unless it is
# already running. Prints the certificate's SPKI pin (Base64 SHA-256 of SubjectPublicKeyInfo), the
# value the broker stand-in serves as meta.json SPKI_FINGERPRINTS. Registers the admin account
# "portal" the backend stand-in logs in with (password in <run dir>/portal.pass). A JVM that is to
# trust the https of Prosody's uploads and of the backend stand-in (same certificate) uses
# <run dir>/truststore.p12 (password saltim) as javax.net.ssl.trustStore.
# Run directory: $SALTIM_PROSODY_DIR (default /tmp/saltim-prosody); host: $SALTIM_XMPP_HOST
# (default localhost).
set -euo pipefail
here=$(cd "$(dirname "$0")" && pwd)
export SALTIM_PROSODY_DIR=${SALTIM_PROSODY_DIR:-/tmp/saltim-prosody}
export SALTIM_XMPP_HOST=${SALTIM_XMPP_HOST:-localhost}
dir=$SALTIM_PROSODY_DIR
mkdir -p "$dir/data"
if [ ! -s "$dir/cert.pem" ]; then
  openssl req -x509 -newkey rsa:2048 -nodes -days 3650 -subj "/CN=$SALTIM_XMPP_HOST" \
    -addext "subjectAltName=DNS:$SALTIM_XMPP_HOST,DNS:*.$SALTIM_XMPP_HOST,IP:127.0.0.1" \
    -keyout "$dir/key.pem" -out "$dir/cert.pem" 2>/dev/null
fi
[ -s "$dir/truststore.p12" ] || keytool -importcert -noprompt -alias saltim -file "$dir/cert.pem" \
  -keystore "$dir/truststore.p12" -storetype PKCS12 -storepass saltim >/dev/null 2>&1
cp "$here/prosody.cfg.lua" "$here/mod_saltim_multicast.lua" "$here/mod_saltim_focus.lua" "$dir/"
if ! { [ -s "$dir/prosody.pid" ] && kill -0 "$(cat "$dir/prosody.pid")" 2>/dev/null; }; then
  prosody --config "$dir/prosody.cfg.lua" -D
  for _ in $(seq 50); do
    (exec 3<>/dev/tcp/127.0.0.1/5223) 2>/dev/null && break
    sleep 0.2
  done
  (exec 3<>/dev/tcp/127.0.0.1/5223) 2>/dev/null || { echo "prosody did not start, see $dir/prosody.log" >&2; exit 1; }
fi
[ -s "$dir/portal.pass" ] || head -c 18 /dev/urandom | base64 | tr -d '/+=' > "$dir/portal.pass"
prosodyctl --config "$dir/prosody.cfg.lua" register portal "$SALTIM_XMPP_HOST" "$(cat "$dir/portal.pass")"
echo "SPKI pin: $(openssl x509 -in "$dir/cert.pem" -pubkey -noout | openssl pkey -pubin -outform der | openssl dgst -sha256 -binary | base64)"
