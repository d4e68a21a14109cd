#!/usr/bin/env bash
# Starts the launcher on the Robolectric device against the update-server stand-in.
# Usage: bash stubs/device/run.sh [folder of game files, default stubs/sample] [delay per file in ms, default 1000]
set -euo pipefail
cd "$(dirname "$0")/../.."
mvn -B -q test-compile dependency:build-classpath -Dmdep.outputFile=target/device.classpath -Dmdep.includeScope=test >&2
exec java -Drobolectric.usePreinstrumentedJars=false \
  -cp "target/test-classes:target/classes:$(cat target/device.classpath)" online.brinedor.device.Run "$@"
