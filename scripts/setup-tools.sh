#!/usr/bin/env bash
# Installs what the build needs beside Maven and the JDK: Debian's aapt2 and unzip, and the
# framework-res.apk of Debian trixie's android-framework-res (API 33; bookworm's API 29 one lacks
# android:attr/lStar, which androidx.core declares). That one package is fetched with apt through a
# private sources list, lists and cache, from the mirror the system already uses, and unpacked to
# /opt/android-framework-res; the system's apt setup is left alone. Runs as root; does nothing twice.
set -euo pipefail
dest=/opt/android-framework-res
if ! command -v aapt2 >/dev/null || ! command -v unzip >/dev/null; then
  apt-get update -qq
  apt-get install -y -qq aapt unzip
fi
[ -f "$dest/framework-res.apk" ] && exit 0
work=$(mktemp -d)
trap 'rm -rf "$work"' EXIT
mirror=$( { grep -h '^URIs:' /etc/apt/sources.list.d/*.sources 2>/dev/null | tr ' ' '\n';
            grep -h '^deb ' /etc/apt/sources.list /etc/apt/sources.list.d/*.list 2>/dev/null | tr ' ' '\n' || true; } |
          grep -E '^https?://.*/debian/?$' | head -n 1)
[ -n "$mirror" ] || { echo "no Debian mirror found in apt's sources" >&2; exit 1; }
mkdir -p "$work/lists/partial" "$work/cache/archives/partial" "$work/deb"
echo "deb [signed-by=/usr/share/keyrings/debian-archive-keyring.gpg] $mirror trixie main" > "$work/sources.list"
apt_private=(-o APT::Sandbox::User=root -o "Dir::Etc::SourceList=$work/sources.list" -o Dir::Etc::SourceParts=/dev/null
             -o "Dir::State::Lists=$work/lists" -o "Dir::Cache=$work/cache")
apt-get -qq "${apt_private[@]}" update
(cd "$work/deb" && apt-get -qq "${apt_private[@]}" download android-framework-res/trixie)
dpkg-deb -x "$work"/deb/android-framework-res_*.deb "$work/x"
mkdir -p "$dest"
cp "$work/x/usr/share/android-framework-res/framework-res.apk" "$dest/"
echo "framework-res.apk (trixie) in $dest"
