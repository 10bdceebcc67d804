#!/usr/bin/env bash
# Starts the app in Robolectric as Android starts it, with the local backend and the device
# stand-in; prints the first screen's texts and saves it as screen.png.
set -euo pipefail
cd "$(dirname "$0")"
bash backend/run.sh start
trap 'bash backend/run.sh stop' EXIT
mvn -B -q test-compile exec:exec@start
