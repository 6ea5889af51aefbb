#!/usr/bin/env bash
# Stand-in for the token's PKCS#11 driver and its contents: Debian's softhsm2 holds a token
# labelled eToken with an RSA signer key, whose certificate (by default CN, O, keyUsage
# digitalSignature, a class-2 certificate policy) is issued by a small stand-in CA, so the chain holds two
# certificates. The driver is linked where EpassInstaller looks for it on Linux,
# ./linuxdriver/redist/libcastle.so.1.0.0 under the working directory.
# Usage: bash stubs/softhsm-token.sh WORK_DIR [PIN [SUBJECT [POLICY]]]   (PIN defaults to 1234; an
#        empty POLICY leaves the certificate without a policy)
# Then run the program with SOFTHSM2_CONF=WORK_DIR/softhsm2.conf. When WORK_DIR already holds the
# token, only its signer key and certificate are replaced, so a program that has the driver loaded
# sees the new ones.
set -eu
work=$(mkdir -p "$1" && cd "$1" && pwd)
pin=${2:-1234}
subject=${3:-/CN=Asha Verma/O=Example Traders}
policy=${4-1.3.6.1.4.1.99999.1.2}
lib=/usr/lib/softhsm/libsofthsm2.so

mkdir -p "$work/tokens"
printf 'directories.tokendir = %s\nobjectstore.backend = file\nlog.level = ERROR\n' "$work/tokens" > "$work/softhsm2.conf"
export SOFTHSM2_CONF=$work/softhsm2.conf
printf 'name = eToken\nlibrary = %s\n' "$lib" > "$work/pkcs11.cfg"

cd "$work"
[ -f ca.pem ] || openssl req -x509 -newkey rsa:2048 -nodes -keyout ca.key -out ca.pem -days 3650 \
  -subj "/CN=Stand-in Token CA/O=Stand-in CA" \
  -addext basicConstraints=critical,CA:TRUE -addext keyUsage=critical,keyCertSign,cRLSign 2>/dev/null
openssl req -newkey rsa:2048 -nodes -keyout signer.key -out signer.csr \
  -subj "$subject" 2>/dev/null
printf 'keyUsage = critical,digitalSignature,nonRepudiation\n' > signer.ext
[ -z "$policy" ] || echo "certificatePolicies = $policy" >> signer.ext
openssl x509 -req -in signer.csr -CA ca.pem -CAkey ca.key -CAcreateserial -days 730 \
  -extfile signer.ext -out signer.pem 2>/dev/null
openssl pkcs12 -export -inkey signer.key -in signer.pem -certfile ca.pem -name signer \
  -out signer.p12 -passout pass:changeit

if [ -z "$(ls tokens)" ]; then
  softhsm2-util --init-token --free --label eToken --pin "$pin" --so-pin "$pin$pin" >/dev/null
else
  keytool -delete -alias signer -keystore NONE -storetype PKCS11 -storepass "$pin" \
    -providerClass sun.security.pkcs11.SunPKCS11 -providerArg "$work/pkcs11.cfg" >/dev/null 2>&1
fi
keytool -importkeystore -noprompt -srckeystore signer.p12 -srcstoretype PKCS12 -srcstorepass changeit \
  -destkeystore NONE -deststoretype PKCS11 -deststorepass "$pin" \
  -providerClass sun.security.pkcs11.SunPKCS11 -providerArg "$work/pkcs11.cfg" >/dev/null 2>&1
cd - >/dev/null

mkdir -p linuxdriver/redist
ln -sf "$lib" linuxdriver/redist/libcastle.so.1.0.0
echo "token eToken ready (PIN $pin); run with SOFTHSM2_CONF=$SOFTHSM2_CONF"
