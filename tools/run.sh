#!/bin/bash
# Installs aapt when missing, starts the server stand-in, then runs the tests (default) or the app's start
# ("start": MainActivity launched under Robolectric, printing what its screen shows).
set -euo pipefail
cd "$(dirname "$0")/.."
if ! command -v aapt >/dev/null || [ ! -f /usr/share/android-framework-res/framework-res.apk ]; then
  apt-get update && apt-get install -y aapt android-framework-res
fi
python3 stubs/server/server.py & server=$!
trap 'kill $server 2>/dev/null || true' EXIT
until python3 -c 'import socket; socket.create_connection(("127.0.0.1", 8765), 1)' 2>/dev/null; do sleep 0.2; done
if [ "${1:-test}" = start ]; then
  mvn -B -q -Dstyle.color=never test -Dtest='MainActivityTest#startLogsTheDeviceInAndShowsTheMainScreen'
else
  mvn -B test
fi
