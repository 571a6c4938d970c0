#!/usr/bin/env bash
# Usage: bash scripts/run-app.sh            (type commands; or: bash scripts/run-app.sh < commands.txt)
# Builds the app and its tests, starts the chat server (scripts/prosody.sh) and the backend replacement from stubs/
# on a free local port (or SERVER_PORT), and runs the app under Robolectric from its launcher (host:
# src/test/java/.../host/AppHost.java), pointed at that server. A second user: JOIN=<the first run's server URL>
# joins the backend replacement and chat server that another run started, with its own stored data.
# Commands: tap ID | tap "text", type ID TEXT, pick N | pick "text" | pick ID N, back, wait MS, screen,
#           shot FILE.png, deny, grant, push TYPE SENDER [CUSTOM] TEXT, signin EMAIL NAME, restart, quit.   NO_BUILD=1 skips the Maven build.
# SIM=KR: the device's SIM card is Korean (phone certification).
set -euo pipefail
SERVER_MAIN=${SERVER_MAIN:-stubserver.StubServer}   # main class of the backend replacement (argument: port)
SERVER_PROP=${SERVER_PROP:-vcl.server}              # system property that points the app at the server
HOST_MAIN=com.quavonex.videocalllivechat.host.AppHost
REPO=${MAVEN_REPO:-$HOME/.m2/repository}
cd "$(dirname "$0")/.."
mkdir -p target
if [ "${NO_BUILD:-0}" != 1 ]; then
  echo "building (log: target/run-app-build.log) ..." >&2
  if ! mvn -B -q ${MVN_ARGS:-} test-compile dependency:build-classpath -Dmdep.includeScope=test \
       -Dmdep.outputFile=target/cp.txt < /dev/null > target/run-app-build.log 2>&1; then
    tail -40 target/run-app-build.log >&2; exit 1
  fi
fi
CP=target/test-classes:target/classes:$(cat target/cp.txt)
free_port() {
  local p
  for _ in $(seq 50); do
    p=$(( 20000 + RANDOM % 40000 ))
    (exec 3<>"/dev/tcp/127.0.0.1/$p") 2>/dev/null || { echo "$p"; return; }
  done
  return 1
}
bash scripts/prosody.sh
if [ -n "${JOIN:-}" ]; then
  URL=$JOIN
else
  PORT=${SERVER_PORT:-$(free_port)}
  java -cp "$CP" "$SERVER_MAIN" "$PORT" < /dev/null > target/stub-server.log 2>&1 &
  SERVER_PID=$!
  trap 'kill "$SERVER_PID" 2>/dev/null || true' EXIT
  for _ in $(seq 100); do
    (exec 3<>"/dev/tcp/127.0.0.1/$PORT") 2>/dev/null && break
    kill -0 "$SERVER_PID" 2>/dev/null || { echo "the stub server did not start:" >&2; cat target/stub-server.log >&2; exit 1; }
    sleep 0.1
  done
  URL=http://127.0.0.1:$PORT
fi
echo "stub server on $URL (log: target/stub-server.log; a second user: JOIN=$URL bash scripts/run-app.sh);" \
  "chat server on 127.0.0.1:5222 (log: target/prosody/prosody.log); starting the app ..." >&2
java -Drobolectric.usePreinstrumentedJars=false -Dmaven.repo.local="$REPO" -D"$SERVER_PROP=$URL" ${SIM:+-Dvcl.sim=$SIM} --add-opens java.base/java.io=ALL-UNNAMED \
  -cp "$CP" "$HOST_MAIN"
