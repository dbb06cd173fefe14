#!/bin/sh
# Installs the Debian packages the Maven build needs to compile Android resources:
#   aapt                   -> /usr/bin/aapt (Android 10 aapt, built for amd64 and arm64 alike)
#   android-framework-res  -> /usr/share/android-framework-res/framework-res.apk (aapt -I)
# Idempotent: does nothing (and needs no network) when both are already there.
set -eu
FRAMEWORK_RES=/usr/share/android-framework-res/framework-res.apk
if command -v aapt >/dev/null 2>&1 && [ -f "$FRAMEWORK_RES" ]; then
  exit 0
fi
SUDO=
if [ "$(id -u)" != 0 ]; then SUDO=sudo; fi
echo "install-android-build-deps: installing aapt and android-framework-res with apt-get" >&2
$SUDO apt-get update -q
DEBIAN_FRONTEND=noninteractive $SUDO apt-get install -y -q --no-install-recommends aapt android-framework-res
command -v aapt >/dev/null 2>&1 && [ -f "$FRAMEWORK_RES" ]
