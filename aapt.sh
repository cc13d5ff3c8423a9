#!/usr/bin/env bash
# Unpacks the AARs that Maven copied, puts their classes on the class path, and makes R.java for the
# app and each AAR, and the resources file that Robolectric reads (test_config.properties).
# Usage: aapt.sh <build folder>
set -eu
out=$1
args=(); pkgs=()
mkdir -p "$out/aar" "$out/classes" "$out/test-classes"
for aar in "$out"/aar-files/main/*.aar; do
  d="$out/aar/$(basename "$aar" .aar)"
  rm -rf "$d"; unzip -q -o "$aar" -d "$d"
  unzip -q -o "$d/classes.jar" -d "$out/classes"  || true  # an empty jar is no error
  [ -d "$d/res" ] && args+=(-S "$d/res")
  pkg=$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$d/AndroidManifest.xml" | head -n 1)
  [ -n "$pkg" ] && pkgs+=("$pkg")
done
for aar in "$out"/aar-files/test/*.aar; do
  unzip -q -o -p "$aar" classes.jar > "$out/test-aar.jar"
  unzip -q -o "$out/test-aar.jar" -d "$out/test-classes"  || true
done
mkdir -p "$out/generated-sources/r"
aapt package -f -m --auto-add-overlay -M src/main/AndroidManifest.xml -S src/main/res "${args[@]}" \
  -I /usr/share/android-framework-res/framework-res.apk -J "$out/generated-sources/r" \
  -F "$out/resources.ap_" --extra-packages "$(IFS=:; echo "${pkgs[*]}")"
