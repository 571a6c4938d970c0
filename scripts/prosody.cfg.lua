-- The app's chat (XMPP) server for local runs and tests: Debian's prosody, started by scripts/prosody.sh.
-- Domain "argo" on 127.0.0.1:5222, SASL PLAIN over plain TCP (the app turns TLS off and asks for PLAIN).
-- Accounts are made by the backend replacement (prosodyctl register), never by the app.
-- {dir} is the folder under target/ where prosody.sh writes its copy.
run_as_root = true
daemonize = false
data_path = "{dir}/data"
interfaces = { "127.0.0.1" }
c2s_ports = { 5222 }
c2s_require_encryption = false
allow_unencrypted_plain_auth = true
authentication = "internal_hashed"
log = { info = "{dir}/prosody.log" }
modules_enabled = { "roster", "saslauth", "disco", "offline", "ping", "smacks", "posix" }
modules_disabled = { "s2s" }
VirtualHost "argo"
