#!/usr/bin/env bash
# Starts the app: the stand-in servers of stubs/ on a free loopback port, then MainActivity under
# Robolectric with the settings pointed at them; writes a screenshot and prints its path.
set -euo pipefail
cd "$(dirname "$0")/.."
mvn -B -q test -Dtest=StartApp -Dsurefire.failIfNoSpecifiedTests=false -Dscreenshot="${1:-$PWD/target/start.png}" \
  | sed 's/\x1b\[[0-9;]*m//g' | grep -E '^screenshot:|ERROR|FAIL' || true
