#!/usr/bin/env bash
# Starts MainActivity under Robolectric and prints its startup log (the QualezoStartup stages)
# and the plugins it registered. Runs offline in a network namespace with loopback only.
set -euo pipefail
cd "$(dirname "$0")/.."
[ -d node_modules/@capacitor/android ] || npm ci --no-audit --no-fund
build=$(mvn -B -q test -DskipTests 2>&1) || { echo "$build"; exit 1; }
exec unshare --net bash -euo pipefail -c '
  ip link set lo up
  mvn -B -o -q test -Dtest=StartApp -Dsurefire.failIfNoSpecifiedTests=false 2>&1 \
    | grep -E "^(QualezoStartup|App URL|Plugins registered)"
'
