#!/usr/bin/env bash
# Unpacks the AARs that Maven copied to target/aars (classes into target/classes, androidx.test into
# target/test-classes) and makes R and the resource package with Debian's aapt.
set -euo pipefail
cd "$(dirname "$0")"
t=target
rm -rf $t/aar $t/generated-sources/r
mkdir -p $t/classes $t/test-classes $t/aar $t/generated-sources/r
framework=/usr/share/android-framework-res/framework-res.apk
res=(-S src/main/res)
packages=()
for aar in $t/aars/*.aar; do
  name=$(basename "$aar" .aar)
  dir=$t/aar/$name
  unzip -q -o "$aar" -d "$dir"
  out=$t/classes
  case "$name" in androidx.test*) out=$t/test-classes ;; esac
  for jar in "$dir"/classes.jar "$dir"/libs/*.jar; do
    [ -f "$jar" ] && unzip -qq -o "$jar" -d "$out"
  done
  case "$name" in androidx.*) continue ;; esac
  if [ -d "$dir/res" ] && [ -n "$(ls -A "$dir/res")" ]; then
    res+=(-S "$dir/res")
    packages+=("$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$dir/AndroidManifest.xml" | head -1)")
  fi
done
extra=$(IFS=:; echo "${packages[*]}")
aapt package -f -m --auto-add-overlay --no-version-vectors -M src/main/AndroidManifest.xml "${res[@]}" \
  -A src/main/assets -I $framework -J $t/generated-sources/r --custom-package com.torledor.misa.core \
  --extra-packages "$extra" -F $t/resources.ap_
