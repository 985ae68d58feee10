#!/usr/bin/env bash
# Before the Kotlin compile: unpacks the AARs' classes, builds R with Debian's aapt from src/main/res and
# the AARs' res.
set -euo pipefail
T="$1"; B="$(cd "$(dirname "$0")" && pwd)"; P="$(dirname "$B")"
FW=/usr/share/android-framework-res/framework-res.apk
mkdir -p "$T/classes" "$T/aars" "$T/generated-sources/aapt"
aars=$(tr ':' '\n' < "$T/aars.txt"; echo)
stamp="$T/aars/.done"
if [ ! -f "$stamp" ] || [ "$T/aars.txt" -nt "$stamp" ]; then
  rm -rf "$T/aars"; mkdir -p "$T/aars"; i=0; support=()
  for a in $aars; do
    [ -n "$a" ] || continue
    i=$((i+1)); d="$T/aars/$(printf %03d $i)"; mkdir -p "$d"
    unzip -q -o "$a" -d "$d"
    for j in "$d/classes.jar" "$d"/libs/*.jar; do
      [ -f "$j" ] || continue
      unzip -qq -o "$j" -d "$T/classes"
      if (set +o pipefail; unzip -p "$j" | grep -qa 'android/support/'); then support+=("$j"); fi
    done
    echo "$a" > "$d/.source"
  done
  # libraries still built on android.support: their references go to the AndroidX classes
  [ ${#support[@]} -gt 0 ] && java -cp "$T/tools/*" "$B/Jetify.java" "$T/classes" "${support[@]}"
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
exit 0
