# A stand-in's certificate: makes target/stub/stub.p12 (PKCS12, password changeit) for every name in stubs/hosts;
# the stub servers use it as their key store and the test JVM as its trust store. Does nothing if it exists.
set -e
cd "$(dirname "$0")/.."
P=target/stub/stub.p12
[ -f $P ] && exit 0
mkdir -p target/stub
SAN=$(awk '!/^#/ && NF > 1 { printf "%sdns:%s", s, $2; s = "," }' stubs/hosts)
keytool -genkeypair -alias stub -keyalg RSA -keysize 2048 -validity 3650 -dname CN=stub -ext SAN=$SAN \
  -storetype PKCS12 -keystore $P -storepass changeit -keypass changeit
