#!/usr/bin/env bash
# Starts the app: MainActivity under Robolectric against the backend stand-in (stubs/) on 127.0.0.1;
# screenshots go to target/screens/. Extra arguments go to Maven (e.g. -o).
set -euo pipefail
cd "$(dirname "$0")/.."
exec mvn -B test -Dtest=StartAppTest -DfailIfNoTests=false -Dsurefire.failIfNoSpecifiedTests=false "$@"
