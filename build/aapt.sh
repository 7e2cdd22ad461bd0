#!/usr/bin/env bash
# Run by maven-antrun-plugin (generate-sources) from the project root, after copy-dependencies put
# the AARs in target/aar/compile and target/aar/test. Unpacks each AAR's classes (app ones into
# target/classes, test ones into target/test-classes), then aapt makes R for the app and each
# library, and the resource package target/resources.ap_ that Robolectric loads.
set -euo pipefail
exec 2>&1
T=target
X=$T/aar-unpacked
rm -rf "$X"
mkdir -p "$X" $T/classes $T/test-classes $T/generated-sources/r
RES=()
PKGS=()
for aar in $T/aar/*/*.aar; do
    d=$X/$(basename "$aar" .aar)
    unzip -qo "$aar" -d "$d"
    out=$T/classes
    [[ $aar == $T/aar/test/* ]] && out=$T/test-classes
    [ -f "$d/classes.jar" ] && unzip -qo "$d/classes.jar" -d "$out"
    [ "$out" = $T/classes ] || continue
    [ -d "$d/res" ] && RES+=(-S "$d/res")
    PKGS+=("$(grep -o 'package="[^"]*"' "$d/AndroidManifest.xml" | head -1 | cut -d'"' -f2)")
done
aapt package -f -m --auto-add-overlay -J $T/generated-sources/r \
    -M src/main/AndroidManifest.xml -S src/main/res "${RES[@]}" \
    -I /usr/share/android-framework-res/framework-res.apk \
    --extra-packages "$(printf '%s\n' "${PKGS[@]}" | sort -u | paste -sd:)" \
    -F $T/resources.ap_
