#!/usr/bin/env bash
# Starts the app (MainActivity under Robolectric, the Flutter stand-in as Dart); Dart calls come from stdin.
set -e
cd "$(dirname "$0")"
mvn -B -q process-test-classes dependency:build-classpath -Dmdep.outputFile=target/classpath.txt >&2
exec java -Drobolectric.usePreinstrumentedJars=false \
    -cp "target/test-classes:target/classes:target/monitor/classes.jar:$(cat target/classpath.txt)" \
    com.fendalor.paiyin.Start
