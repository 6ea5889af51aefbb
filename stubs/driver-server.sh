#!/usr/bin/env bash
# Stand-in for the token vendor's driver download site (a server that can't be had here). Builds
# the ePass2003 Linux archive that EpassInstaller downloads on a 64-bit JVM, holding
# linuxdriver/redist/libcastle.so.1.0.0 (Debian's softhsm2 library, as stubs/softhsm-token.sh
# uses) and linuxdriver/config/config.sh (this stand-in's own configuration step), and serves it
# over HTTPS with openssl s_server -WWW at the installer's URL. Runs a command in a private mount
# namespace (root needed) whose /etc/hosts resolves the download host to this machine, with the
# JVMs trusting the server through a copy of the JDK's cacerts plus the server's certificate;
# then stops the server. $DRIVER_SITE_DIR is the folder served: moving the archive out of it
# makes the download fail.
# Usage: bash stubs/driver-server.sh COMMAND [ARGS...]
set -eu
if [ "${1:-}" != "--inside" ]; then
  exec unshare -m --propagation private "$BASH" "$0" --inside "$@"
fi
shift
host=drivers.example
work=$(mktemp -d)
site=$work/site
archive=$site/dsc/drivers/epass/ePass2003-64bit.zip

mkdir -p "$work/driver/linuxdriver/redist" "$work/driver/linuxdriver/config" "$(dirname "$archive")"
cp -L /usr/lib/softhsm/libsofthsm2.so "$work/driver/linuxdriver/redist/libcastle.so.1.0.0"
cat > "$work/driver/linuxdriver/config/config.sh" <<'EOF'
#!/usr/bin/env bash
# Stand-in configuration step of the driver archive (stubs/driver-server.sh): makes the
# library readable to every user.
chmod a+r "$(dirname "$0")/../redist/libcastle.so.1.0.0"
EOF
jar --create --no-manifest --file "$archive" -C "$work/driver" linuxdriver

openssl req -x509 -newkey rsa:2048 -nodes -keyout "$work/site.key" -out "$work/site.pem" -days 2 \
  -subj "/CN=$host" -addext "subjectAltName=DNS:$host" 2>/dev/null
cp -L "$(dirname "$(readlink -f "$(command -v java)")")/../lib/security/cacerts" "$work/cacerts"
chmod u+w "$work/cacerts"
keytool -importcert -noprompt -alias driver-site -file "$work/site.pem" -keystore "$work/cacerts" \
  -storepass changeit >/dev/null 2>&1

{ cat /etc/hosts; echo "127.0.0.1 $host"; } > "$work/hosts"
mount --bind "$work/hosts" /etc/hosts

(cd "$site" && exec openssl s_server -quiet -WWW -accept 443 -cert "$work/site.pem" -key "$work/site.key") \
  >/dev/null 2>&1 &
server=$!
trap 'kill $server; rm -rf "$work"' EXIT
until (exec 3<>/dev/tcp/localhost/443) 2>/dev/null; do kill -0 $server; sleep 0.1; done

export DRIVER_SITE_DIR=$site
export JAVA_TOOL_OPTIONS="${JAVA_TOOL_OPTIONS:-} -Djavax.net.ssl.trustStore=$work/cacerts -Djavax.net.ssl.trustStorePassword=changeit"
"$@"
