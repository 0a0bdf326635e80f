#!/usr/bin/env bash
# Builds the app and runs it on the app's side of the stubs/ network with the device stand-in up
# (as root: it makes network namespaces).
#   tools/run.sh                               every test
#   tools/run.sh start [DEVICE_FILE] [SECONDS]  the app: MainActivity under Robolectric, its screen
#                                              printed as it changes, target/screenshots/app.png
set -euo pipefail
cd "$(dirname "$0")/.."
# Maven fetches online (the test phase with tests skipped loads surefire; its JUnit 4 provider only when
# asked); inside the namespaces it runs offline.
mvn -B -q test -DskipTests
mvn -B -q dependency:get -Dartifact=org.apache.maven.surefire:surefire-junit4:3.5.2
if [ "${1:-}" = start ]; then
  bash stubs/netns-run.sh "${2:-stubs/devices.json}" mvn -o -B -q test -Dtest=AppLauncher \
    -Dsurefire.failIfNoSpecifiedTests=false -Dlaunch.seconds="${3:-60}"
else
  bash stubs/netns-run.sh stubs/devices.json mvn -o -B test
fi
