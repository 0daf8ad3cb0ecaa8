#!/usr/bin/env bash
# Starts the app in its host, Robolectric: builds it, then runs the launcher StartApp (src/test),
# which prints MainActivity's screen, takes a user's actions from standard input and writes
# target/screen.png.
set -euo pipefail
cd "$(dirname "$0")"
repo=$(mvn -q -B help:evaluate -Dexpression=settings.localRepository -DforceStdout | sed "s/\x1b\[[0-9;]*m//g")
mvn -q -DskipTests test-compile dependency:build-classpath -Dmdep.outputFile=target/classpath.txt
exec java --add-opens=java.base/java.io=ALL-UNNAMED -Drobolectric.usePreinstrumentedJars=false \
  -Dmaven.repo.local="$repo" \
  -cp "target/test-classes:target/classes:target/monitor/classes.jar:$(cat target/classpath.txt)" \
  org.junit.runner.JUnitCore com.cytetra.StartApp
