#!/usr/bin/env bash
# The start (README): Game under Robolectric with the Lua console on stdin. Maven builds and writes the test class
# path; java then runs here, so that stdin and its end reach the console (a Maven exec does not pass EOF on).
set -euo pipefail
cd "$(dirname "$0")/.."
mvn -B -q test-compile dependency:build-classpath -Dmdep.includeScope=test -Dmdep.outputFile=target/classpath.txt \
  </dev/null >&2
exec java -Drobolectric.usePreinstrumentedJars=false -Djava.library.path=target/native -Djdk.net.hosts.file=stubs/hosts \
  -cp "target/test-classes:target/classes:target/aar/monitor-classes.jar:$(cat target/classpath.txt)" \
  org.junit.runner.JUnitCore com.lanveria.stubs.engine.Start
