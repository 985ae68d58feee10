#!/usr/bin/env bash
# Before the Kotlin compile: unpacks the AARs' classes, builds R with Debian's aapt from src/main/res and
# the AARs' res, and copies the sources in the build (src/main/java and stubs/, less build/outside.txt).
set -euo pipefail
T="$1"; B="$(cd "$(dirname "$0")" && pwd)"; P="$(dirname "$B")"
FW=/usr/share/android-framework-res/framework-res.apk
mkdir -p "$T/classes" "$T/aars" "$T/generated-sources/aapt"
aars=$(tr ':' '\n' < "$T/aars.txt"; echo)
stamp="$T/aars/.done"
if [ ! -f "$stamp" ] || [ "$T/aars.txt" -nt "$stamp" ]; then
  rm -rf "$T/aars"; mkdir -p "$T/aars"; i=0
  for a in $aars; do
    [ -n "$a" ] || continue
    i=$((i+1)); d="$T/aars/$(printf %03d $i)"; mkdir -p "$d"
    unzip -q -o "$a" -d "$d"
    for j in "$d/classes.jar" "$d"/libs/*.jar; do [ -f "$j" ] && unzip -qq -o "$j" -d "$T/classes"; done
    echo "$a" > "$d/.source"
  done
  python3 "$B/res.py" fix "$T/aars"
  touch "$stamp"
fi
# aapt: the app's resources first, then each AAR's, in classpath order
args=(); for d in "$T"/aars/*/; do [ -d "$d/res" ] && args+=(-S "$d/res"); done
rm -rf "$T/assets"; mkdir -p "$T/assets"
for d in "$T"/aars/*/; do [ -d "$d/assets" ] && cp -r "$d/assets/." "$T/assets/"; done
[ -d "$P/src/main/assets" ] && cp -r "$P/src/main/assets/." "$T/assets/"
gen="$T/generated-sources/aapt"; rm -rf "$gen"; mkdir -p "$gen"
aapt package -f -m --auto-add-overlay -M "$P/src/main/AndroidManifest.xml" -S "$P/src/main/res" "${args[@]}" \
  -A "$T/assets" -I "$FW" -J "$gen" --output-text-symbols "$gen" -F "$T/app.ap_"
python3 "$B/res.py" r "$T/aars" "$gen"
find "$gen" -name '*.java' > "$T/r-sources.txt"
javac -nowarn -encoding UTF-8 -source 8 -target 8 -d "$T/classes" @"$T/r-sources.txt" 2>&1 | grep -v '^warning\|^[0-9] warning' || true
# the sources in the build
rm -rf "$T/kotlin-src"; mkdir -p "$T/kotlin-src"
cp -r "$P/src/main/java/." "$T/kotlin-src/"
[ -d "$P/stubs" ] && cp -r "$P/stubs/." "$T/kotlin-src/"
find "$T/kotlin-src" -type f ! -name '*.kt' ! -name '*.java' -delete
grep -v '^\s*#' "$B/outside.txt" | while read -r f; do [ -n "$f" ] && rm -f "$T/kotlin-src/$f"; done
exit 0
