#!/usr/bin/env bash
# Starts the program: builds it, then runs the stand-ins and the app on the phone stand-in,
# reading one command a line from standard input (see README.md).
set -euo pipefail
cd "$(dirname "$0")/../.."
mvn -q -B test-compile </dev/null >&2
exec java -Drobolectric.usePreinstrumentedJars=false -Ddevice.contacts="${CONTACTS:-stubs/device/contacts.txt}" \
  -cp "target/test-classes:target/classes:$(cat target/classpath.txt)" devicestub.Main "$@"
