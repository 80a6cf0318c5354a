#!/usr/bin/env bash
# Starts the app (MainActivity under Robolectric, the Flutter stand-in as Dart); Dart calls come from stdin.
# With a class name, runs that class instead (the SDK example: cn.rongcloud.rtc.example.RoomExample).
set -e
cd "$(dirname "$0")"
mvn -B -q process-test-classes dependency:build-classpath -Dmdep.outputFile=target/classpath.txt >&2
exec java -Drobolectric.usePreinstrumentedJars=false \
    -cp "target/test-classes:target/classes:target/monitor/classes.jar:$(cat target/classpath.txt)" \
    "${1:-com.fendalor.paiyin.Start}"
