#!/usr/bin/env bash
# 安装（如缺）并启动本机 PostgreSQL，创建角色与数据库 quartz，加载表结构；以 root 运行，可重复执行
set -e
cd "$(dirname "$0")/.."
if ! command -v pg_ctlcluster >/dev/null; then
  apt-get update && DEBIAN_FRONTEND=noninteractive apt-get install -y postgresql
fi
pg_lsclusters -h | while read -r ver name port status rest; do
  # 集群未运行时，套接字目录里的锁文件是上次遗留的，会挡住启动
  [ "$status" = online ] || { rm -f /var/run/postgresql/.s.PGSQL."$port".lock; pg_ctlcluster "$ver" "$name" start; }
done
as_postgres() { runuser -u postgres -- psql -v ON_ERROR_STOP=1 -qtA -c "$1"; }
[ "$(as_postgres "SELECT 1 FROM pg_roles WHERE rolname = 'quartz'")" = 1 ] || as_postgres "CREATE ROLE quartz LOGIN PASSWORD 'quartz'"
[ "$(as_postgres "SELECT 1 FROM pg_database WHERE datname = 'quartz'")" = 1 ] || as_postgres "CREATE DATABASE quartz OWNER quartz"
PGPASSWORD=quartz PGOPTIONS="-c client_min_messages=warning" psql -h localhost -U quartz -d quartz -v ON_ERROR_STOP=1 -q -f src/main/resources/quartz_task.sql
