#!/usr/bin/env bash
# Installs Debian's rabbitmq-server when it is missing, starts it in the background unless one
# already answers, and waits until it is up on localhost:5672 (user guest/guest).
set -eu
if ! command -v rabbitmq-server >/dev/null 2>&1; then
    apt-get update
    DEBIAN_FRONTEND=noninteractive apt-get install -y rabbitmq-server
fi
if ! rabbitmqctl status >/dev/null 2>&1; then
    rabbitmq-server -detached
fi
# await_startup fails at once while the node has not yet registered, so it is retried.
for i in $(seq 60); do
    rabbitmqctl await_startup >/dev/null 2>&1 && exit 0
    sleep 1
done
rabbitmqctl await_startup
