#!/usr/bin/env bash
# Builds the ValriLor bundles, assembles the Eclipse IDE around them (host/) and starts it.
#   ./run.sh [WORKSPACE]   start the IDE on the display in $DISPLAY (default workspace: ./workspace)
#   ./run.sh --assemble    build and assemble only
#   --no-build first       skip the Maven build (test.sh builds before)
set -euo pipefail
cd "$(dirname "$0")"
here=$PWD
if [ "${1:-}" != --no-build ]; then
  mvn -B -q -ntp install -DskipTests
else
  shift
fi
mvn -B -q -ntp -f host/pom.xml dependency:copy-dependencies -DoutputDirectory=target/runtime -DincludeScope=runtime
python3 host/assemble.py host/target/runtime host/target/configuration org.valrilor.*/target/org.valrilor.*.jar \
  stubs/*/target/org.valrilor.*.jar
[ "${1:-}" = --assemble ] && exit 0
exec java -Dosgi.framework="file:$(ls $here/host/target/runtime/org.eclipse.osgi-*.jar)" \
  -cp "$(ls host/target/runtime/org.eclipse.equinox.launcher-*.jar)" org.eclipse.equinox.launcher.Main \
  -configuration "file:$here/host/target/configuration/" -data "${1:-$here/workspace}" -clean -consoleLog
