#!/usr/bin/env bash
# Builds the app and starts it: MainActivity hosted by Robolectric, with the competition stand-in
# running, driven by the script of user steps in $1 (none: it waits past the splash and stops).
set -euo pipefail
cd "$(dirname "$0")"
script=${1:+$(readlink -f "$1")}
mvn -B -q test -Dtest=StartDriver -Dsurefire.failIfNoSpecifiedTests=false -Dstart.script="$script"
