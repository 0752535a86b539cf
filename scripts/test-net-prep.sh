#!/usr/bin/env bash
# Test-only network stand-in (run by exec-maven-plugin in generate-test-resources).
# Writes to $OUT_DIR (target/test-net):
#   server.p12     self-signed key + certificate whose SAN lists the app's fixed host names
#                  (loaded by the HttpsServer that the tests start on 127.0.0.1:443)
#   server.crt     that certificate (PEM)
#   truststore.jks a trust store holding only that certificate (-Djavax.net.ssl.trustStore)
#   hosts          name -> $STANDIN_IP (default 127.0.0.1) map for -Djdk.net.hosts.file
# The JVM then resolves ONLY through that file: localhost and this machine's own name are listed too.
set -euo pipefail
OUT=${OUT_DIR:?}
KEYTOOL=${KEYTOOL:-keytool}
PW=${TEST_NET_PASSWORD:-changeit}
NAMES=(www.appvendor.example www.feedhost.example stream.radio.example api.radio-uploads.example)

mkdir -p "$OUT"
if [ ! -f "$OUT/server.p12" ] || [ ! -f "$OUT/truststore.jks" ]; then
  rm -f "$OUT/server.p12" "$OUT/truststore.jks" "$OUT/server.crt"
  san=$(printf 'dns:%s,' "${NAMES[@]}")
  san=${san%,}
  "$KEYTOOL" -genkeypair -alias standin -keyalg RSA -keysize 2048 -validity 3650 \
    -dname "CN=${NAMES[0]}" -ext "SAN=$san" \
    -keystore "$OUT/server.p12" -storetype PKCS12 -storepass "$PW" -keypass "$PW"
  "$KEYTOOL" -exportcert -rfc -alias standin -keystore "$OUT/server.p12" -storetype PKCS12 \
    -storepass "$PW" -file "$OUT/server.crt"
  "$KEYTOOL" -importcert -noprompt -alias standin -file "$OUT/server.crt" \
    -keystore "$OUT/truststore.jks" -storetype JKS -storepass "$PW"
fi
{
  echo "127.0.0.1 localhost"
  h=$(hostname 2>/dev/null || true)
  [ -n "$h" ] && [ "$h" != localhost ] && echo "127.0.0.1 $h"
  for n in "${NAMES[@]}"; do echo "${STANDIN_IP:-127.0.0.1} $n"; done
} > "$OUT/hosts"
echo "test-net-prep: $OUT/{server.p12,truststore.jks,hosts} ready"
