#!/usr/bin/env bash
# Installs what the build and the tests need, starts the local Parse backend, builds and runs all
# the tests, then stops what it started.
set -euo pipefail
cd "$(dirname "$0")"
if ! command -v aapt >/dev/null || [ ! -f /usr/share/android-framework-res/framework-res.apk ] \
    || ! command -v ffmpeg >/dev/null || ! dpkg -s postgresql-15-postgis-3 >/dev/null 2>&1; then
  apt-get update -qq
  DEBIAN_FRONTEND=noninteractive apt-get install -y -qq aapt android-framework-res ffmpeg \
    fonts-dejavu-core postgresql-15 postgresql-15-postgis-3 >/dev/null
fi
bash backend/run.sh start
trap 'bash backend/run.sh stop' EXIT
mvn -B -q test "$@"
