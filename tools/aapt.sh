#!/bin/bash
# Unpacks the AARs in target/aars onto the class path and compiles all resources with Debian's aapt into
# target/resources.ap_ and R.java, for the app and every AAR package whose classes use their own R.
set -euo pipefail
cd "$(dirname "$0")/.."
T=target; FW=/usr/share/android-framework-res/framework-res.apk
rm -rf $T/aar $T/generated-sources/r
mkdir -p $T/aar $T/classes $T/generated-sources/r
S=(); P=()
for aar in $T/aars/*.aar; do
  d=$T/aar/$(basename "$aar" .aar)
  unzip -q -o "$aar" -d "$d"
  for j in "$d"/classes.jar "$d"/libs/*.jar; do
    [ -f "$j" ] && unzip -q -o "$j" -d "$d/classes"
  done
  [ -d "$d/classes" ] && cp -r "$d/classes/." $T/classes/
  if [ -n "$(ls -A "$d/res" 2>/dev/null)" ]; then
    # aapt 1 does not know the <id name=".."/> shorthand newer AARs use
    sed -i 's#<id name="\([^"]*\)"\s*/>#<item type="id" name="\1"/>#g' "$d"/res/values*/*.xml 2>/dev/null || true
    S+=(-S "$d/res")
  fi
  pkg=$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$d/AndroidManifest.xml" | head -1)
  if [ -d "$d/classes" ] && grep -rqa "${pkg//./\/}/R\\$" "$d/classes"; then P+=("$pkg"); fi
done
EXTRA=$(IFS=:; echo "${P[*]}")
aapt package -f -m --auto-add-overlay \
  -M src/main/AndroidManifest.xml -S src/main/res "${S[@]}" -I $FW \
  -J $T/generated-sources/r -F $T/resources.ap_ ${EXTRA:+--extra-packages "$EXTRA"}
