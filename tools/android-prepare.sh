#!/usr/bin/env bash
# Unpacks the AARs that maven-dependency-plugin copied to target/aar and compiles the resources.
#  - classes.jar and libs/*.jar of each main AAR go into target/classes, those of test-only AARs
#    into target/test-classes: both folders are on Maven's class paths.
#  - Debian's aapt compiles the app's resources with every main AAR's into target/resources.ap_
#    (read by Robolectric) and writes each library's R.java. The app's own R.java is committed and
#    its ids are pinned by res/values/public.xml, so aapt's copy of it is left out.
set -euo pipefail
target="$1"
base="$(cd "$(dirname "$0")/.." && pwd)"
x="$target/aar-x"
mkdir -p "$x" "$target/classes" "$target/test-classes"

unpack() { # aar, classes folder
  local aar="$1" dest="$2" name
  name="$(basename "$aar" .aar)"
  [ -d "$x/$name" ] && return 0
  unzip -q -o "$aar" -d "$x/$name"
  for jar in "$x/$name"/classes.jar "$x/$name"/libs/*.jar; do
    # unzip answers 11 for a jar that holds nothing but its manifest.
    if [ -f "$jar" ]; then unzip -q -o "$jar" -d "$dest" -x 'META-INF/MANIFEST.MF' || [ $? -eq 11 ]; fi
  done
}

for aar in "$target"/aar/main/*.aar; do unpack "$aar" "$target/classes"; done
for aar in "$target"/aar/all/*.aar; do
  [ -f "$target/aar/main/$(basename "$aar")" ] || unpack "$aar" "$target/test-classes"
done

stamp="$target/resources.stamp"
if [ -f "$stamp" ] && [ -z "$(find "$base/src/main/res" "$base/src/main/AndroidManifest.xml" -newer "$stamp")" ]; then
  exit 0
fi

res_args=() packages=()
for aar in "$target"/aar/main/*.aar; do
  dir="$x/$(basename "$aar" .aar)"
  pkg="$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$dir/AndroidManifest.xml" | head -n 1)"
  [ -n "$pkg" ] && packages+=("$pkg")
  if [ -d "$dir/res" ] && [ -n "$(ls -A "$dir/res")" ]; then
    # aapt (API 29) knows neither android:lStar nor aapt2's <id name="x"/> shorthand.
    find "$dir/res" -name '*.xml' -path '*values*' -exec sed -i \
      -e 's/<attr name="android:lStar"[^>]*\/>/<attr name="android_lStar" format="float"\/>/g' \
      -e 's/android:lStar/android_lStar/g' \
      -e 's/<id name="\([^"]*\)"\s*\/>/<item type="id" name="\1"\/>/g' {} +
    res_args+=(-S "$dir/res")
  fi
done

gen="$target/generated-sources/aapt"
rm -rf "$gen" && mkdir -p "$gen"
extra="$(printf '%s\n' "${packages[@]}" | sort -u | grep -vx 'com.galrevio.app' | paste -sd: -)"
aapt package -f --auto-add-overlay --no-version-vectors -m \
  -M "$base/src/main/AndroidManifest.xml" -S "$base/src/main/res" "${res_args[@]}" \
  -I /usr/share/android-framework-res/framework-res.apk \
  -F "$target/resources.ap_" -J "$gen" --extra-packages "$extra"
rm -f "$gen/com/galrevio/app/R.java"
touch "$stamp"
