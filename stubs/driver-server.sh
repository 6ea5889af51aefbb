#!/usr/bin/env bash
# Stand-in for the token vendors' driver download sites (servers that can't be had here). Builds
# the ePass2003 Linux archive that EpassInstaller downloads on a 64-bit JVM, holding
# linuxdriver/redist/libcastle.so.1.0.0 (Debian's softhsm2 library, as stubs/softhsm-token.sh
# uses) and linuxdriver/config/config.sh (this stand-in's own configuration step), and the SafeNet
# package that SafenetInstaller downloads there, a .deb that puts the same library at
# /usr/lib/libeTPkcs11.so; serves both over HTTPS with openssl s_server -WWW at the installers'
# URLs. Runs a command in a private mount namespace (root needed) whose /etc/hosts resolves the
# download hosts to this machine, with the JVMs trusting the server through a copy of the JDK's
# cacerts plus the server's certificate; then stops the server. $DRIVER_SITE_DIR is the folder
# served: moving a file out of it makes its download fail.
# Usage: bash stubs/driver-server.sh COMMAND [ARGS...]
set -eu
if [ "${1:-}" != "--inside" ]; then
  exec unshare -m --propagation private "$BASH" "$0" --inside "$@"
fi
shift
work=$(mktemp -d)
site=$work/site
archive=$site/dsc/drivers/epass/ePass2003-64bit.zip
package=$site/dsc/drivers/safenet/SafenetAuthenticationClient-8.3.34-0_amd64.deb

mkdir -p "$work/driver/linuxdriver/redist" "$work/driver/linuxdriver/config" "$(dirname "$archive")"
cp -L /usr/lib/softhsm/libsofthsm2.so "$work/driver/linuxdriver/redist/libcastle.so.1.0.0"
cat > "$work/driver/linuxdriver/config/config.sh" <<'EOF'
#!/usr/bin/env bash
# Stand-in configuration step of the driver archive (stubs/driver-server.sh): makes the
# library readable to every user.
chmod a+r "$(dirname "$0")/../redist/libcastle.so.1.0.0"
EOF
jar --create --no-manifest --file "$archive" -C "$work/driver" linuxdriver

mkdir -p "$work/deb/DEBIAN" "$work/deb/usr/lib" "$(dirname "$package")"
cp -L /usr/lib/softhsm/libsofthsm2.so "$work/deb/usr/lib/libeTPkcs11.so"
printf 'Package: safenetauthenticationclient\nVersion: 8.3.34-0\nArchitecture: all\nMaintainer: stand-in <nobody@example.invalid>\nDescription: stand-in of the SafeNet driver package (stubs/driver-server.sh)\n' \
  > "$work/deb/DEBIAN/control"
dpkg-deb --build --root-owner-group "$work/deb" "$package" >/dev/null

openssl req -x509 -newkey rsa:2048 -nodes -keyout "$work/site.key" -out "$work/site.pem" -days 2 \
  -subj "/CN=drivers.example" -addext "subjectAltName=DNS:drivers.example,DNS:files.example" 2>/dev/null
cp -L "$(dirname "$(readlink -f "$(command -v java)")")/../lib/security/cacerts" "$work/cacerts"
chmod u+w "$work/cacerts"
keytool -importcert -noprompt -alias driver-site -file "$work/site.pem" -keystore "$work/cacerts" \
  -storepass changeit >/dev/null 2>&1

{ cat /etc/hosts; echo "127.0.0.1 drivers.example files.example"; } > "$work/hosts"
mount --bind "$work/hosts" /etc/hosts

(cd "$site" && exec openssl s_server -quiet -WWW -accept 443 -cert "$work/site.pem" -key "$work/site.key") \
  >/dev/null 2>&1 &
server=$!
trap 'kill $server; rm -rf "$work"' EXIT
until (exec 3<>/dev/tcp/localhost/443) 2>/dev/null; do kill -0 $server; sleep 0.1; done

export DRIVER_SITE_DIR=$site
export JAVA_TOOL_OPTIONS="${JAVA_TOOL_OPTIONS:-} -Djavax.net.ssl.trustStore=$work/cacerts -Djavax.net.ssl.trustStorePassword=changeit"
"$@"
