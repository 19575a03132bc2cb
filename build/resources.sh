#!/usr/bin/env bash
# Build step run by Maven (generate-sources): puts the classes of the AARs on the class paths and
# makes R.java and the resource package (target/app.ap_) with Debian's aapt2.
# Usage: resources.sh <framework-res.apk>
set -euo pipefail
cd "$(dirname "$0")/.."
T=target
rm -rf $T/aar-x $T/aapt $T/generated-sources/r
mkdir -p $T/aar-x $T/aapt $T/generated-sources/r $T/classes $T/test-classes $T/assets
packages=()
libs=()
for aar in $T/aar/all/*.aar; do
  name=$(basename "$aar" .aar)
  dir=$T/aar-x/$name
  unzip -q -o "$aar" -d "$dir"
  # AARs of the test scope alone go to the test classes
  if [ -f "$T/aar/main/$name.aar" ]; then out=$T/classes; else out=$T/test-classes; fi
  for jar in "$dir"/classes.jar "$dir"/libs/*.jar; do
    [ -f "$jar" ] && unzip -q -o "$jar" -d "$out"
  done
  if [ -f "$T/aar/main/$name.aar" ] && [ -d "$dir/res" ] && [ -n "$(ls -A "$dir/res")" ]; then
    aapt2 compile --dir "$dir/res" -o "$T/aapt/$name.zip"
    libs+=("$T/aapt/$name.zip")
  fi
  if [ -s "$dir/R.txt" ]; then
    packages+=("$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$dir/AndroidManifest.xml" | head -n 1)")
  fi
done
aapt2 compile --dir src/main/res -o $T/aapt/app.zip
extra=$(IFS=:; echo "${packages[*]}")
aapt2 link -o $T/app.ap_ -I "$1" --manifest src/main/AndroidManifest.xml "${libs[@]}" \
  --auto-add-overlay -R $T/aapt/app.zip --java $T/generated-sources/r \
  --custom-package com.mivovel.counter.selfservice --extra-packages "$extra"
