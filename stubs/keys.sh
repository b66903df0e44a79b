# Stand-in: makes the local stand-in's key (server.p12) and the trust store the tests use
# (trust.p12) in target/stub/, for every name in stubs/hosts. Run by pom.xml (exec, keytool).
# Usage: keys.sh <keytool> <hosts file> <out dir>
set -e
keytool=$1; out=$3
san=$(awk '!/^#/ { for (i = 2; i <= NF; i++) printf "%sdns:%s", (n++ ? "," : ""), $i }' "$2")
rm -rf "$out"; mkdir -p "$out"
"$keytool" -genkeypair -alias stub -keyalg RSA -keysize 2048 -validity 3650 -dname CN=stub -ext "SAN=$san" \
  -storetype PKCS12 -keystore "$out/server.p12" -storepass changeit -keypass changeit
"$keytool" -exportcert -alias stub -keystore "$out/server.p12" -storepass changeit -file "$out/stub.crt"
"$keytool" -importcert -noprompt -alias stub -file "$out/stub.crt" -storetype PKCS12 \
  -keystore "$out/trust.p12" -storepass changeit
