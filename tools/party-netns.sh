#!/usr/bin/env bash
# Two network namespaces, gr-a (10.77.0.1/24) and gr-b (10.77.0.2/24), joined by a veth pair, for the party
# test: each instance of the app runs in one of them and binds 0.0.0.0:47823 unchanged; broadcasts
# (255.255.255.255 through the default route, and 10.77.0.255) reach the other side. Nothing leaves the
# machine. Needs root (CAP_NET_ADMIN); safe to run again.
set -euo pipefail
for side in a b; do
  ip netns list | grep -qw "gr-$side" || ip netns add "gr-$side"
done
if ! ip -n gr-a link show gr-va >/dev/null 2>&1; then
  ip link del gr-va 2>/dev/null || true
  ip -n gr-b link del gr-vb 2>/dev/null || true
  ip link add gr-va type veth peer name gr-vb
  ip link set gr-va netns gr-a
  ip link set gr-vb netns gr-b
fi
n=1
for side in a b; do
  ip -n "gr-$side" addr flush dev "gr-v$side"
  ip -n "gr-$side" addr add "10.77.0.$n/24" brd + dev "gr-v$side"
  ip -n "gr-$side" link set "gr-v$side" up
  ip -n "gr-$side" link set lo up
  ip -n "gr-$side" route replace default dev "gr-v$side"
  n=$((n + 1))
done
