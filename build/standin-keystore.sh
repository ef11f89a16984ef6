#!/bin/sh
# Makes the key store of the backend stand-in (stubs/src/backend): a self-signed certificate for
# 127.0.0.1 and localhost in target/standin.jks (password "changeit"), if it is missing. The server
# loads it through -Dstandin.keystore; the app's JVM trusts it as javax.net.ssl.trustStore.
set -e
cd "$(dirname "$0")/.."
STORE=target/standin.jks
[ -f "$STORE" ] && exit 0
mkdir -p target
keytool -genkeypair -keystore "$STORE" -storetype JKS -storepass changeit -keypass changeit \
  -alias standin -keyalg RSA -keysize 2048 -validity 3650 \
  -dname "CN=127.0.0.1, OU=Stand-in backend" -ext "SAN=ip:127.0.0.1,dns:localhost" -noprompt
