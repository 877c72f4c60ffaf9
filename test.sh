#!/usr/bin/env bash
# Builds ValriLor and runs its tests: the module tests, the host test, which starts the assembled
# Eclipse runtime headless with the project's bundles, and the UI tests in the IDE workbench.
set -euo pipefail
cd "$(dirname "$0")"
mvn -B -ntp install
./run.sh --no-build --assemble
mvn -B -ntp -f host/pom.xml test
# The UI tests: the IDE workbench with the project's bundles and the test bundle (host/ui-tests), under Xvfb.
mvn -B -ntp -f host/ui-tests/pom.xml package dependency:copy-dependencies -DoutputDirectory=target/junit \
  -DincludeGroupIds=org.junit.jupiter,org.junit.platform,org.opentest4j,org.apiguardian
python3 host/assemble.py host/target/runtime host/ui-tests/target/configuration org.valrilor.*/target/org.valrilor.*.jar \
  stubs/*/target/org.valrilor.*.jar host/ui-tests/target/org.valrilor.ui.tests-*.jar host/ui-tests/target/junit/*.jar
xvfb-run -a java -Dosgi.framework="file:$(ls $PWD/host/target/runtime/org.eclipse.osgi-*.jar)" \
  -cp "$(ls host/target/runtime/org.eclipse.equinox.launcher-*.jar)" org.eclipse.equinox.launcher.Main -configuration "file:$PWD/host/ui-tests/target/configuration/" \
  -data "$(mktemp -d)" -clean -consoleLog -application org.valrilor.ui.tests.app
