#!/usr/bin/env bash
# Usage: bash scripts/prosody.sh [stop]
# The app's chat server: installs Debian's prosody where it is missing and starts it from scripts/prosody.cfg.lua
# (domain argo, 127.0.0.1:5222, plain SASL without TLS), its data under target/prosody. If a server already listens
# on 5222 (another run's), it is joined as it is. The backend replacement makes the accounts with prosodyctl.
set -euo pipefail
cd "$(dirname "$0")/.."
DIR=$PWD/target/prosody
up() { (exec 3<>/dev/tcp/127.0.0.1/5222) 2>/dev/null; }
if [ "${1:-}" = stop ]; then
  pkill -f "prosody --config $DIR/prosody.cfg.lua" || true   # its pid file may have gone with a clean build
  exit 0
fi
if ! command -v prosody >/dev/null; then
  SUDO=; [ "$(id -u)" = 0 ] || SUDO=sudo
  $SUDO apt-get update -q >&2
  DEBIAN_FRONTEND=noninteractive $SUDO apt-get install -y -q --no-install-recommends prosody >&2
  # the package may start its own service on 5222, with another domain
  $SUDO service prosody stop >/dev/null 2>&1 || true
fi
mkdir -p "$DIR/data" "$DIR/certs"   # again when joining: a clean build may have removed them under a running server
sed "s|{dir}|$DIR|g" scripts/prosody.cfg.lua > "$DIR/prosody.cfg.lua"
up && exit 0
nohup prosody --config "$DIR/prosody.cfg.lua" < /dev/null > "$DIR/out.log" 2>&1 &
for _ in $(seq 100); do up && exit 0; sleep 0.1; done
echo "prosody did not start:" >&2
cat "$DIR/out.log" >&2
exit 1
