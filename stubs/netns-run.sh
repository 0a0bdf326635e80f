#!/usr/bin/env bash
# The devices' network for runs and tests: two network namespaces on this machine joined by a veth
# pair (a private /24 that exists only between them, with a default route on each side through the
# veth so that the app's multicast and broadcast stay on it). Starts the device stand-in
# (aes67_device_standin.py) on the devices' side, runs the given command on the app's side, and
# removes it all at the end, also when the command fails.
# Usage: stubs/netns-run.sh DEVICE_FILE COMMAND [ARG...]   (as root)
set -euo pipefail
here=$(cd "$(dirname "$0")" && pwd)
devices=$(realpath "$1"); shift
app=evr-app dev=evr-dev
cleanup() {
  [ -n "${standin:-}" ] && kill "$standin" 2>/dev/null
  ip netns del "$app" 2>/dev/null || true
  ip netns del "$dev" 2>/dev/null || true
}
cleanup
trap cleanup EXIT
ip netns add "$app"
ip netns add "$dev"
ip link add evr-app0 netns "$app" type veth peer name evr-dev0 netns "$dev"
ip -n "$app" addr add 10.167.0.1/24 dev evr-app0
ip -n "$dev" addr add 10.167.0.2/24 dev evr-dev0
for ip in $(python3 -c 'import json,sys
for d in json.load(open(sys.argv[1])):
    print(d["ip"]); print(d.get("controlIp", d["ip"]))' "$devices" | sort -u); do
  ip -n "$dev" addr add "$ip/24" dev evr-dev0
done
for ns in "$app:evr-app0" "$dev:evr-dev0"; do
  ip -n "${ns%%:*}" link set lo up
  ip -n "${ns%%:*}" link set "${ns#*:}" up
  ip -n "${ns%%:*}" route add default dev "${ns#*:}"
done
ip netns exec "$dev" python3 "$here/aes67_device_standin.py" "$devices" &
standin=$!
sleep 1
ip netns exec "$app" "$@"
