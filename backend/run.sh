#!/usr/bin/env bash
# Local Parse backend for com.torledor.misa: PostgreSQL 15 (+PostGIS) and parse-server.
# Usage: bash backend/run.sh start|stop|status
# Run as root (installs Debian packages, drives the cluster with pg_ctlcluster).
set -euo pipefail

DIR="$(cd "$(dirname "${BASH_SOURCE[0]}")" && pwd)"
PORT="${PORT:-1337}"
HEALTH_URL="http://127.0.0.1:${PORT}/parse/health"
PID_FILE="$DIR/server.pid"
LOG_FILE="$DIR/server.log"
PG_MARKER="$DIR/.pg-started-by-run-sh"   # present only if this script started postgres
PG_VER=15
PG_CLUSTER=main
DB_NAME=torledor

log() { echo "[run.sh] $*"; }

pg_running() { pg_ctlcluster "$PG_VER" "$PG_CLUSTER" status >/dev/null 2>&1; }
pg_sql() { PGOPTIONS="-c client_min_messages=warning" runuser -u postgres -- psql -p 5432 -v ON_ERROR_STOP=1 -qtA "$@"; }

ensure_postgres() {
  local was_running=no
  if command -v pg_ctlcluster >/dev/null 2>&1 && pg_running; then was_running=yes; fi

  if [ "$(dpkg-query -W -f='${Status}\n' postgresql-15 postgresql-15-postgis-3 2>/dev/null \
        | grep -c 'install ok installed')" != 2 ]; then
    log "installing postgresql-15 and postgresql-15-postgis-3"
    export DEBIAN_FRONTEND=noninteractive
    apt-get update -qq
    apt-get install -y -qq postgresql-15 postgresql-15-postgis-3 >/dev/null
  fi

  if ! pg_lsclusters -h | awk -v v="$PG_VER" -v c="$PG_CLUSTER" '$1==v && $2==c {f=1} END {exit !f}'; then
    log "creating cluster $PG_VER/$PG_CLUSTER"
    pg_createcluster "$PG_VER" "$PG_CLUSTER"
  fi

  if pg_running; then
    log "postgres $PG_VER/$PG_CLUSTER already running"
  else
    log "starting postgres $PG_VER/$PG_CLUSTER"
    pg_ctlcluster "$PG_VER" "$PG_CLUSTER" start
  fi
  # Ours to stop if it was not running when this script began (even if apt started it).
  if [ "$was_running" = no ]; then touch "$PG_MARKER"; fi

  for _ in $(seq 1 30); do
    pg_isready -q -h 127.0.0.1 -p 5432 && break
    sleep 1
  done
  pg_isready -q -h 127.0.0.1 -p 5432 || { log "postgres not accepting connections"; exit 1; }

  pg_sql -c "ALTER USER postgres PASSWORD 'postgres'"
  if [ "$(pg_sql -c "SELECT 1 FROM pg_database WHERE datname = '$DB_NAME'")" != 1 ]; then
    log "creating database $DB_NAME"
    runuser -u postgres -- createdb -p 5432 "$DB_NAME"
  fi
  pg_sql -d "$DB_NAME" -c "CREATE EXTENSION IF NOT EXISTS postgis"
}

server_pid() {
  # Prints the pid from the pid file if that process is still our node index.js.
  [ -f "$PID_FILE" ] || return 1
  local pid; pid="$(cat "$PID_FILE")"
  [ -n "$pid" ] && [ -r "/proc/$pid/cmdline" ] && tr '\0' ' ' <"/proc/$pid/cmdline" | grep -q 'index.js' || return 1
  echo "$pid"
}

healthy() { curl -s --max-time 2 "$HEALTH_URL" 2>/dev/null | grep -q '"status":"ok"'; }

start() {
  ensure_postgres

  if [ ! -d "$DIR/node_modules" ] || [ "$DIR/package-lock.json" -nt "$DIR/node_modules/.package-lock.json" ]; then
    log "npm ci"
    (cd "$DIR" && npm ci --no-audit --no-fund)
  fi

  if pid="$(server_pid)"; then
    log "parse-server already running (pid $pid)"
  else
    if healthy; then
      log "something not started by this script already answers $HEALTH_URL; refusing to start another"
      exit 1
    fi
    log "starting parse-server (log: $LOG_FILE)"
    cd "$DIR"
    setsid nohup node index.js >>"$LOG_FILE" 2>&1 </dev/null &
    echo $! >"$PID_FILE"
  fi

  for _ in $(seq 1 60); do
    if healthy; then log "parse-server healthy at $HEALTH_URL"; return 0; fi
    if ! server_pid >/dev/null; then break; fi
    sleep 1
  done
  log "parse-server did not become healthy; log follows:"
  tail -n 100 "$LOG_FILE" >&2 || true
  exit 1
}

stop() {
  if pid="$(server_pid)"; then
    log "stopping parse-server (pid $pid)"
    kill "$pid" 2>/dev/null || true
    for _ in $(seq 1 20); do kill -0 "$pid" 2>/dev/null || break; sleep 0.5; done
    kill -0 "$pid" 2>/dev/null && kill -9 "$pid" 2>/dev/null || true
  else
    log "parse-server not running"
  fi
  rm -f "$PID_FILE"

  if [ -f "$PG_MARKER" ]; then
    if pg_running; then
      log "stopping postgres $PG_VER/$PG_CLUSTER (started by this script)"
      pg_ctlcluster "$PG_VER" "$PG_CLUSTER" stop
    fi
    rm -f "$PG_MARKER"
  else
    log "leaving postgres as it is (not started by this script)"
  fi
}

status() {
  if pid="$(server_pid)"; then echo "parse-server: running (pid $pid), health: $(curl -s --max-time 2 "$HEALTH_URL" || echo none)"
  else echo "parse-server: stopped"; fi
  if pg_running; then echo "postgres $PG_VER/$PG_CLUSTER: running"; else echo "postgres $PG_VER/$PG_CLUSTER: stopped"; fi
}

case "${1:-}" in
  start) start ;;
  stop) stop ;;
  status) status ;;
  *) echo "usage: $0 start|stop|status" >&2; exit 2 ;;
esac
