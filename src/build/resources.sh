#!/usr/bin/env bash
# Unpacks the AARs, puts their classes on the class path and compiles the app's resources with aapt:
# R.java for the app, lib.view and each AAR's package, and the resource package Robolectric loads.
# Usage: resources.sh <target dir> <app package> <framework-res.apk>
set -euo pipefail
target=$1 package=$2 framework=$3
base=$(cd "$(dirname "$0")/../main" && pwd)
mkdir -p "$target/classes" "$target/test-classes" "$target/generated-sources/r"
res=() extra=com.beldero.hear.lib.view
for kind in main test; do
  out=$target/classes; [ "$kind" = test ] && out=$target/test-classes
  for aar in "$target/aar/$kind"/*.aar; do
    [ -e "$aar" ] || continue
    dir=${aar%.aar}
    rm -rf "$dir"; unzip -q -o "$aar" -d "$dir"
    [ -f "$dir/classes.jar" ] && unzip -q -o "$dir/classes.jar" -d "$out"
    [ "$kind" = main ] || continue
    [ -d "$dir/res" ] && res+=(-S "$dir/res")
    extra+=:$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$dir/AndroidManifest.xml" | head -n 1)
  done
done
[ -d "$base/assets" ] && res+=(-A "$base/assets")
aapt package -f -m --auto-add-overlay --extra-packages "$extra" \
  -M "$base/AndroidManifest.xml" -S "$base/res" "${res[@]}" -I "$framework" \
  -J "$target/generated-sources/r" -F "$target/resources.ap_"
