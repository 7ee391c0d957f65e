#!/bin/sh
# Builds the library and runs its tests against the backend stand-in (stubs/), started here and
# stopped when the tests end.
set -e
cd "$(dirname "$0")"
(cd stubs && npm ci --silent)
node stubs/server.js &
server=$!
trap 'kill $server' EXIT
mvn -B -ntp test
