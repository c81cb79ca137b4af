#!/bin/bash
# Test LAN for the scanners, so that they never reach this machine's own network. Needs root.
# Namespace velonav is the program's side (eth0 10.213.0.2/24), velodev the devices' side (eth0 10.213.0.11/24
# and 10.213.0.12/24), joined by one veth pair. velodev runs two stand-ins (VeloboxDevice.java): Velobox station 17
# at 10.213.0.11 and SmartCube station 18 at 10.213.0.12.
# Usage: stubs/testlan.sh up    builds the LAN (or rebuilds what was left) and returns once both devices answer
#        stubs/testlan.sh down  takes it down again
set -e
STUBS=$(cd "$(dirname "$0")" && pwd)

answers() {
    ip netns exec velonav timeout 2 bash -c "exec 3<>/dev/tcp/$1/80" 2>/dev/null
}

both_answer() {
    answers 10.213.0.11 && answers 10.213.0.12
}

down() {
    ip netns pids velodev 2>/dev/null | xargs -r kill
    ip netns del velonav 2>/dev/null || true
    ip netns del velodev 2>/dev/null || true
}

start() {
    ip netns exec velodev setsid java "$STUBS/VeloboxDevice.java" "$@" \
        > "${TMPDIR:-/tmp}/velodev-$1.log" 2>&1 < /dev/null &
}

up() {
    if both_answer; then
        return 0
    fi
    down
    ip netns add velonav
    ip netns add velodev
    ip link add eth0 netns velonav type veth peer name eth0 netns velodev
    ip -n velonav addr add 10.213.0.2/24 brd + dev eth0
    ip -n velodev addr add 10.213.0.11/24 brd + dev eth0
    ip -n velodev addr add 10.213.0.12/24 brd + dev eth0
    for ns in velonav velodev; do
        ip -n $ns link set lo up
        ip -n $ns link set eth0 up
    done
    start 10.213.0.11 17 Velobox velobox17 2.4.1
    start 10.213.0.12 18 SmartCube smartcube18 1.9.0
    for _ in $(seq 150); do
        if both_answer; then
            return 0
        fi
        sleep 0.2
    done
    echo "testlan: the stand-in devices do not answer, see ${TMPDIR:-/tmp}/velodev-*.log" >&2
    return 1
}

case "$1" in
    up) up ;;
    down) down ;;
    *) echo "usage: $0 up|down" >&2; exit 2 ;;
esac
