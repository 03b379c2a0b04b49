#!/usr/bin/env bash
# Starts the app on this machine (see README): builds it when it has not been built, then runs the
# launcher, which reads calls from standard input.
set -euo pipefail
cd "$(dirname "$0")/.."
if [ ! -f target/classpath.txt ] || [ ! -f target/test-classes/com/example/govpn/run/LauncherKt.class ]; then
  mvn -q -DskipTests test-compile dependency:build-classpath -Dmdep.outputFile=target/classpath.txt \
    -Dmdep.includeScope=test </dev/null >&2
fi
exec java -Djava.library.path=target/native/lib -Drobolectric.usePreinstrumentedJars=false \
  --add-opens java.base/sun.nio.ch=ALL-UNNAMED --add-opens java.base/java.io=ALL-UNNAMED \
  -cp "target/test-classes:target/classes:$(cat target/classpath.txt)" com.example.govpn.run.LauncherKt
