#!/usr/bin/env bash
# Installs the Debian packages that the build and the tests need, where they are missing:
# aapt and the framework resources it compiles against, unzip, and the servers that stand in for
# the public ones the app names (mosquitto for MQTT, coturn for STUN).
set -euo pipefail
packages=(aapt android-framework-res unzip mosquitto coturn)
missing=()
for p in "${packages[@]}"; do dpkg -s "$p" >/dev/null 2>&1 || missing+=("$p"); done
if [ ${#missing[@]} -gt 0 ]; then
  apt-get update -q
  DEBIAN_FRONTEND=noninteractive apt-get install -y -q "${missing[@]}"
fi
