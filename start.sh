#!/bin/bash
# Start command: builds the app and its test class path with Maven, then runs MainActivity under
# Robolectric (the app's host here) through com.quadabex.study.StartHost, which prints the text on
# screen and writes a PNG screenshot.
# Usage: ./start.sh [--route R] [--replies FILE] [--tap TEXT]... [--relaunch] [--out FILE.png]
set -e
cd "$(dirname "$0")"
mvn -q test-compile org.apache.maven.plugins:maven-dependency-plugin:3.6.1:build-classpath \
  -Dmdep.includeScope=test -Dmdep.outputFile=target/start-classpath.txt
T=build/app/target
exec java -Xmx4g -Drobolectric.usePreinstrumentedJars=false \
  -cp "$T/test-classes:$T/classes:$(cat $T/start-classpath.txt)" com.quadabex.study.StartHost "$@"
