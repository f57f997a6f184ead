#!/bin/bash
# Starts the app here: the quote server stand-in (stubs/server) on 127.0.0.1:8765, then
# MainActivity in Robolectric, the app's host on this machine. What the first screen shows is
# left in target/first-screen.png and target/first-screen.txt.
set -euo pipefail
cd "$(dirname "$0")/.."
mvn -B -q test-compile dependency:build-classpath -Dmdep.outputFile=target/classpath.txt
java -cp "target/classes:$(cat target/classpath.txt)" stubs.server.QuoteServer 8765 stubs/data &
server=$!
trap 'kill $server' EXIT
for _ in $(seq 50); do
  curl -s -o /dev/null http://127.0.0.1:8765/files/ && break || sleep 0.2
done
mvn -B -q surefire:test -Dtest=StartApp
echo "First screen: target/first-screen.png, target/first-screen.txt"
cat target/first-screen.txt
