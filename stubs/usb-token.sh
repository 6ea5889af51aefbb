#!/usr/bin/env bash
# Stand-in for the USB crypto token (a device, not rebuilt). Runs a command in a private mount
# namespace (root needed) whose /sys/bus holds the machine's real buses plus a usb/devices tree
# with a root hub and one token of the given vendor id, which usb4java's libusb lists like a
# plugged device. Moving $USB_TOKEN_DIR out of /sys/bus/usb/devices unplugs the token for the
# next detection; moving it back plugs it in again.
# Usage: bash stubs/usb-token.sh VENDOR_ID COMMAND [ARGS...]   (decimal vendor id:
#        2414 = ePass2003, 1321 = SafeNet, 5692 = Watchdata)
set -eu
if [ "${1:-}" != "--inside" ]; then
  exec unshare -m --propagation private "$BASH" "$0" --inside "$@"
fi
shift
vendor=$1; shift

real=$(mktemp -d)
mount --bind /sys/bus "$real"
mount -t tmpfs tmpfs /sys/bus
for bus in "$real"/*; do
  name=$(basename "$bus")
  [ "$name" = usb ] && continue
  mkdir "/sys/bus/$name"
  mount --bind "$bus" "/sys/bus/$name"
done
mkdir -p /sys/bus/usb/devices

# hex bytes of a 16-bit value, low byte first
le16() { printf '\\x%02x\\x%02x' $(($1 & 255)) $(($1 >> 8)); }

# add_device SYSFS_NAME DEVNUM VENDOR PRODUCT CLASS
add_device() {
  local dir=/sys/bus/usb/devices/$1
  mkdir "$dir"
  printf 'DEVTYPE=usb_device\nDEVNAME=bus/usb/001/%03d\nBUSNUM=001\nDEVNUM=%03d\n' "$2" "$2" > "$dir/uevent"
  echo 1 > "$dir/busnum"
  echo "$2" > "$dir/devnum"
  echo 12 > "$dir/speed"
  echo 1 > "$dir/bConfigurationValue"
  # device descriptor (18 bytes), then a configuration with one interface and no endpoints
  printf "\\x12\\x01\\x00\\x02\\x$5\\x00\\x00\\x40$(le16 "$3")$(le16 "$4")\\x00\\x01\\x00\\x00\\x00\\x01" > "$dir/descriptors"
  printf '\x09\x02\x12\x00\x01\x01\x00\x80\x32\x09\x04\x00\x00\x00\x0b\x00\x00\x00' >> "$dir/descriptors"
}
add_device usb1 1 $((0x1d6b)) 2 09
add_device 1-1 2 "$vendor" 1 00
export USB_TOKEN_DIR=/sys/bus/usb/devices/1-1
"$@"
