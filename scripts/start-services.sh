#!/usr/bin/env bash
# Installs (when missing) and starts what the library needs on 127.0.0.1: MariaDB with the
# database and its user, Redis, and the pay gateway stand-in of stubs/ with its TLS material.
# Safe to run again.
set -euo pipefail
cd "$(dirname "$0")/.."

if ! command -v mariadbd >/dev/null || ! command -v redis-server >/dev/null; then
    apt-get update -q
    DEBIAN_FRONTEND=noninteractive apt-get install -y -q mariadb-server redis-server
fi

if ! mariadb-admin ping >/dev/null 2>&1; then
    mkdir -p /run/mysqld && chown mysql:mysql /run/mysqld
    nohup mysqld_safe --bind-address=127.0.0.1 >/dev/null 2>&1 &
    for _ in $(seq 60); do mariadb-admin ping >/dev/null 2>&1 && break; sleep 1; done
fi
mariadb -e "create database if not exists ixlanex_base default character set utf8mb4;
    create user if not exists 'ixlanex'@'%' identified by 'ixlanex';
    grant all on ixlanex_base.* to 'ixlanex'@'%';"

redis-cli -h 127.0.0.1 ping >/dev/null 2>&1 || redis-server --bind 127.0.0.1 --port 6379 --save '' --daemonize yes

setting() { grep "^$1=" stubs/gateway.properties | cut -d= -f2; }
password=$(setting tls.password)
mkdir -p stubs/tls
if [ ! -f stubs/tls/truststore.p12 ]; then
    keytool -genkeypair -alias gateway -keyalg RSA -keysize 2048 -validity 3650 -dname CN=api.mch.weixin.qq.com \
        -ext SAN=dns:api.mch.weixin.qq.com,dns:openapi.tf56.com,dns:localhost \
        -storetype PKCS12 -keystore stubs/tls/server.p12 -storepass "$password"
    keytool -exportcert -alias gateway -keystore stubs/tls/server.p12 -storepass "$password" -file stubs/tls/server.crt
    keytool -importcert -noprompt -alias gateway -file stubs/tls/server.crt \
        -storetype PKCS12 -keystore stubs/tls/truststore.p12 -storepass "$password"
    merchant=$(setting wx.merchant-id)
    keytool -genkeypair -alias merchant -keyalg RSA -keysize 2048 -validity 3650 -dname "CN=$merchant" \
        -storetype PKCS12 -keystore stubs/tls/merchant.p12 -storepass "$merchant"
fi

if ! (exec 3<>/dev/tcp/127.0.0.1/443) 2>/dev/null; then
    nohup java stubs/PayGatewayStub.java stubs/gateway.properties stubs/tls/server.p12 >stubs/tls/gateway.log 2>&1 &
    for _ in $(seq 60); do (exec 3<>/dev/tcp/127.0.0.1/443) 2>/dev/null && break; sleep 1; done
fi
