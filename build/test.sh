#!/usr/bin/env bash
# Builds the app and runs every test. Dependencies are fetched first; then the build and the
# tests run offline inside a network namespace of their own: loopback, plus a veth pair made
# inside it that holds two addresses of a private /24 (the test LAN), nothing routed out.
#   build/test.sh [extra mvn arguments]
set -euo pipefail
cd "$(dirname "$0")/.."
[ -d node_modules/@capacitor/android ] || npm ci --no-audit --no-fund
mvn -B -q test -DskipTests

exec unshare --net bash -euo pipefail -c '
  ip link set lo up
  ip link add qz-lan0 type veth peer name qz-lan1
  ip addr add 10.77.0.1/24 dev qz-lan0
  ip addr add 10.77.0.2/24 dev qz-lan1
  ip link set qz-lan0 up
  ip link set qz-lan1 up
  mvn -B -o test -Dtest.lan.host=10.77.0.1 -Dtest.lan.peer=10.77.0.2 "$@"
' test-namespace "$@"
