#!/usr/bin/env bash
# Starts Debian's prosody (apt-get install prosody) as a background daemon for the medical app's
# XMPP notifications, on xmpp_host:xmpp_port of medical/src/main/resources/server.properties, with
# the configuration tools/prosody.cfg.lua and its data under ${TMPDIR:-/tmp}/medical-prosody-<port>.
# Idempotent: a daemon this script started earlier is kept. Returns once the port answers.
# As root, prosodyctl switches to the prosody user before it starts the daemon.
set -euo pipefail
root="$(cd "$(dirname "$0")/.." && pwd)"
props="$root/medical/src/main/resources/server.properties"
setting() { sed -n "s/^$1[[:space:]]*=[[:space:]]*//p" "$props" | tr -d '[:space:]'; }
host=$(setting xmpp_host); host=${host:-127.0.0.1}
port=$(setting xmpp_port); port=${port:-5222}
dir="${TMPDIR:-/tmp}/medical-prosody-$port"

command -v prosodyctl >/dev/null || { echo "prosody not found: apt-get install prosody" >&2; exit 1; }
answers() { (exec 3<>"/dev/tcp/$host/$port") 2>/dev/null; }
running() { [ -f "$dir/prosody.pid" ] && kill -0 "$(cat "$dir/prosody.pid")" 2>/dev/null; }

if ! running; then
  if answers; then
    echo "prosody.sh: $host:$port is taken by a process this script did not start" >&2
    exit 1
  fi
  mkdir -p "$dir/data"
  sed -e "s|@HOST@|$host|g" -e "s|@PORT@|$port|g" -e "s|@DIR@|$dir|g" \
    "$root/tools/prosody.cfg.lua" > "$dir/prosody.cfg.lua"
  if [ "$(id -u)" = 0 ]; then chown -R prosody:prosody "$dir"; fi
  prosodyctl --config "$dir/prosody.cfg.lua" start >/dev/null || true
fi
for _ in $(seq 1 100); do
  if answers; then exit 0; fi
  sleep 0.1
done
echo "prosody.sh: prosody did not answer on $host:$port (see $dir/prosody.log, $dir/prosody.err)" >&2
exit 1
