-- Prosody configuration for the medical app's new-message notifications (XMPP carries only the
-- notice; messages travel over HTTPS). tools/prosody.sh fills in @HOST@ and @PORT@ (xmpp_host and
-- xmpp_port of medical/src/main/resources/server.properties) and @DIR@ (its run folder).
-- Accounts: ad5_<lower-case username>@@HOST@ for the app's users, registered in-band; the stand-in
-- backend's own account medical_backend@@HOST@ is an admin, so it may reset a user's password
-- (ad-hoc command "change-user-password").

pidfile = "@DIR@/prosody.pid"
data_path = "@DIR@/data"
log = { info = "@DIR@/prosody.log"; error = "@DIR@/prosody.err" }
certificates = "@DIR@"

c2s_ports = { @PORT@ }
c2s_interfaces = { "@HOST@" }
s2s_ports = { }
-- no s2s; no offline store: a notice reaches the devices that are online
modules_disabled = { "s2s"; "offline" }

modules_enabled = { "roster"; "saslauth"; "disco"; "ping"; "register"; "admin_adhoc"; "posix" }
admins = { "medical_backend@@HOST@" }

authentication = "internal_hashed"
allow_registration = true
c2s_require_encryption = false
allow_unencrypted_plain_auth = true

VirtualHost "@HOST@"
