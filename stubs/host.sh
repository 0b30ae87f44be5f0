#!/usr/bin/env bash
# Prepares this machine's hosts for the library, then runs CMD...:
#   bash stubs/host.sh CMD...
# - installs, when missing, SoftHSM2 (the PKCS#11 engine), pcscd with the virtual reader driver
#   vsmartcard-vpcd (PC/SC readers "Virtual PCD 00 00" and "Virtual PCD 00 01", fed on ports
#   35963 and 35964 by stubs/VirtualCard.java), libp11-kit-dev (pkcs11.h), libssl-dev (libcrypto),
#   gcc and Maven;
# - builds the vendor-middleware stand-in stubs/vendorp11.c into target/stubs, under the names
#   the code looks for: libbit4xpki.so (bit4id) and libasepkcs.so (Athena);
# - prepares the SoftHSM token directory target/softhsm with the token "Security" (user PIN
#   12345, SO PIN 12345678) when it has none;
# - starts pcscd when it is not running;
# - exports SOFTHSM2_CONF, VENDORP11_CONF (target/vendorp11.conf, the stand-in's settings) and
#   STUBS (target/stubs).
# Safe to run again.
set -euo pipefail
root=$(cd "$(dirname "$0")/.." && pwd)
cd "$root"

packages="softhsm2 pcscd vsmartcard-vpcd libp11-kit-dev libssl-dev gcc maven"
missing=""
for p in $packages; do
  dpkg -s "$p" >/dev/null 2>&1 || missing="$missing $p"
done
if [ -n "$missing" ]; then
  echo "host.sh: installing$missing"
  apt-get update -qq
  DEBIAN_FRONTEND=noninteractive apt-get install -y -qq $missing >/dev/null
fi

export STUBS="$root/target/stubs"
mkdir -p "$STUBS"
if [ ! -f "$STUBS/libbit4xpki.so" ] || [ stubs/vendorp11.c -nt "$STUBS/libbit4xpki.so" ]; then
  gcc -shared -fPIC -Wall -o "$STUBS/libbit4xpki.so" stubs/vendorp11.c -I/usr/include/p11-kit-1 -ldl -lcrypto \
    -Wl,--no-as-needed -L/usr/lib/softhsm -l:libsofthsm2.so -Wl,-rpath,/usr/lib/softhsm
  cp "$STUBS/libbit4xpki.so" "$STUBS/libasepkcs.so"
fi

export SOFTHSM2_CONF="$root/target/softhsm/softhsm2.conf"
if [ ! -f "$SOFTHSM2_CONF" ]; then
  mkdir -p "$root/target/softhsm/tokens"
  printf 'directories.tokendir = %s\nobjectstore.backend = file\nlog.level = ERROR\nslots.removable = false\n' \
    "$root/target/softhsm/tokens" > "$SOFTHSM2_CONF"
fi
if ! softhsm2-util --show-slots 2>/dev/null | grep -q 'Label:.*Security'; then
  softhsm2-util --init-token --free --label Security --pin 12345 --so-pin 12345678 >/dev/null
fi
export VENDORP11_CONF="${VENDORP11_CONF:-$root/target/vendorp11.conf}"
[ -f "$VENDORP11_CONF" ] || printf 'description.Security=Virtual PCD 00 00\n' > "$VENDORP11_CONF"

if ! pgrep -x -r D,R,S pcscd >/dev/null; then
  pcscd
  sleep 1
fi

exec "$@"
