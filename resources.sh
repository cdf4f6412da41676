#!/usr/bin/env bash
# Called by Maven in generate-sources: puts the AARs' classes on the class paths and builds, with
# Debian's aapt, the resource apk that Robolectric loads and the R classes of the AAR packages.
set -euo pipefail
cd "$(dirname "$0")"
t=target
rm -rf $t/aar $t/generated-sources/r
mkdir -p $t/aar $t/classes $t/test-classes $t/generated-sources/r
res=() pkgs=()
for a in $t/aars/*.aar $t/test-aars/*.aar; do
    d=$t/aar/$(basename "$a" .aar)
    unzip -qo "$a" -d "$d"
    out=$t/classes
    case $a in $t/test-aars/*) out=$t/test-classes ;; esac
    for j in "$d"/classes.jar "$d"/libs/*.jar; do
        if [ -f "$j" ]; then unzip -qo "$j" -d "$out"; fi
    done
    [ $out = $t/classes ] || continue
    if [ -d "$d/res" ]; then
        # aapt v1 rejects <id name="x"/> in values; it reads the same id as <item type="id" .../>.
        # Debian's framework-res (API 29) lacks android:lStar (API 31), which androidx.core declares.
        find "$d/res" -path '*/values*' -name '*.xml' -exec sed -i \
            -e 's/<id name=/<item type="id" name=/g' -e '/<attr name="android:lStar"\/>/d' {} +
        res+=(-S "$d/res")
    fi
    p=$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$d/AndroidManifest.xml" | head -n 1)
    # These two packages keep their checked-in R.
    case $p in androidx.fragment | androidx.lifecycle.viewmodel.savedstate) ;; *) pkgs+=("$p") ;; esac
done
extra=$(IFS=:; echo "${pkgs[*]}")
aapt package -f -m --auto-add-overlay --non-constant-id \
    -M src/main/AndroidManifest.xml -S src/main/res "${res[@]}" -A src/main/assets \
    -I /usr/share/android-framework-res/framework-res.apk \
    -F $t/resources.apk -J $t/generated-sources/r \
    --extra-packages "$extra" --custom-package com.ixvito.sonicmas.unused
# The app's own R is checked in: drop the one that aapt always writes for the manifest package.
rm -rf $t/generated-sources/r/com/ixvito/sonicmas/unused
