#!/usr/bin/env bash
# Compiles src/main/AndroidManifest.xml, src/main/res and src/main/assets with aapt into
# target/res-out/resources.ap_ (the resource apk Robolectric loads), then checks that every id
# aapt gives the resources present equals the id in the given com.belratix.app.R.
set -euo pipefail
framework=$1 target=$2
out=$target/res-out
mkdir -p "$out/gen" src/main/assets
aapt package -f -M src/main/AndroidManifest.xml -S src/main/res -A src/main/assets -I "$framework" \
  -F "$out/resources.ap_" -J "$out/gen" --custom-package com.belratix.app
test -s "$out/resources.ap_"
ids() { awk '/static final class/ {c=$5} /static final int/ {sub(/;.*/, ""); split($5, a, "="); print c "." a[1] "=" a[2]}' "$1" | sort; }
wrong=$(comm -23 <(ids "$out/gen/R.java") <(ids src/main/java/com/belratix/app/R.java))
if [ -n "$wrong" ]; then echo "aapt ids differ from the given R.java:"; echo "$wrong"; exit 1; fi
