#!/usr/bin/env bash
# Starts the program: builds it, then runs the stand-ins and the app on the phone stand-in,
# reading one command a line from standard input (see README.md).
set -euo pipefail
cd "$(dirname "$0")/../.."
mvn -q -B test-compile </dev/null >&2
exec java -Drobolectric.usePreinstrumentedJars=false -Drobolectric.logging.enabled=false \
  -cp "target/test-classes:target/classes:$(cat target/classpath.txt)" devicestub.Main "$@"
