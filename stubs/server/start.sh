#!/bin/bash
# Starts the book server stand-in (stubs/server/StubServer.java) in the foreground on 127.0.0.1:80
# and :443. Compiles it into target/stub-server/classes and makes, once, the server certificate
# target/stub-server/server.jks (for every name of stubs/hosts) and the trust store
# target/stub-server/truststore.jks (password changeit) that the app's JVM is given.
# Prints "stub server ready" once listening (also when it is already running).
set -e
cd "$(dirname "$0")/../.."
OUT=target/stub-server
mkdir -p "$OUT/classes"
javac -nowarn -encoding UTF-8 -d "$OUT/classes" stubs/server/*.java

if [ ! -f "$OUT/server.jks" ] || [ ! -f "$OUT/truststore.jks" ]; then
    rm -f "$OUT/server.jks" "$OUT/truststore.jks" "$OUT/server.cer"
    SAN=$(awk '!/^#/ && NF > 1 { for (i = 2; i <= NF; i++) printf "%sdns:%s", (n++ ? "," : ""), $i }' stubs/hosts)
    {
        keytool -genkeypair -alias stub -keyalg RSA -keysize 2048 -validity 3650 \
            -dname "CN=www.app.example" -ext "SAN=$SAN" \
            -keystore "$OUT/server.jks" -storepass changeit -keypass changeit &&
        keytool -exportcert -rfc -alias stub -keystore "$OUT/server.jks" -storepass changeit -file "$OUT/server.cer" &&
        keytool -importcert -noprompt -alias stub -file "$OUT/server.cer" \
            -keystore "$OUT/truststore.jks" -storepass changeit
    } > "$OUT/keytool.log" 2>&1 || { cat "$OUT/keytool.log"; exit 1; }
fi

exec java -cp "$OUT/classes" StubServer stubs/server/data.json "$OUT/server.jks"
