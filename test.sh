#!/usr/bin/env bash
# Builds ValriLor and runs its tests: the module tests, then the host test, which starts the assembled
# Eclipse runtime headless with the project's bundles.
set -euo pipefail
cd "$(dirname "$0")"
mvn -B -ntp install
./run.sh --no-build --assemble
mvn -B -ntp -f host/pom.xml test
