#!/bin/sh
# Stand-in for the SDK's servers: makes the TLS key + certificate of the local stand-in server.
# The certificate covers every host in stubs/server/hosts (except localhost). The same PKCS12 file
# serves as the server's key store and as the JVM's trust store. Never commit the output.
# Usage: make-keystore.sh [out.p12] [password]   (defaults: target/stubs.p12, stand-in)
set -e
here=$(cd "$(dirname "$0")" && pwd)
out=${1:-target/stubs.p12}
pw=${2:-stand-in}
san=$(grep -v '^[[:space:]]*#' "$here/hosts" | awk '{for (i = 2; i <= NF; i++) if ($i != "localhost") printf "%sdns:%s", (n++ ? "," : ""), $i}')
mkdir -p "$(dirname "$out")"
rm -f "$out"
keytool -genkeypair -keyalg RSA -keysize 2048 -validity 3650 -alias stub -dname CN=stub \
  -ext "SAN=$san" -storetype PKCS12 -keystore "$out" -storepass "$pw" -keypass "$pw"
echo "wrote $out for $san"
