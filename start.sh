#!/usr/bin/env bash
# Builds the project and starts the example (example/java/.../Start.java) under Robolectric:
#   ./start.sh [config.json] < calls.txt
set -euo pipefail
cd "$(dirname "$0")"
mvn -q test-compile dependency:build-classpath -Dmdep.includeScope=test -Dmdep.outputFile=target/cp.txt </dev/null >&2
exec java -Drobolectric.usePreinstrumentedJars=false -Drobolectric.bindRealServices=true \
  -cp "target/test-classes:target/classes:target/aar-test-classes:$(cat target/cp.txt)" \
  com.netease.mrzh.vivo.example.Start "${1:-example/config.json}"
