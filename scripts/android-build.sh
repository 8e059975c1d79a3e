#!/usr/bin/env bash
# Unpacks the support library AARs onto the class path and makes R and the resource package
# (res + assets) with Debian's aapt; writes the test config that Robolectric reads. src/test/res
# holds test data under qualifiers the app never runs with; src/main/res wins for the rest.
set -euo pipefail
target="$1"
root="$(cd "$(dirname "$0")/.." && pwd)"
framework=/usr/share/android-framework-res/framework-res.apk
mkdir -p "$target/classes" "$target/test-aar-classes" "$target/test-classes/com/android/tools" "$target/tmp"

unpack() { # $1: folder of AARs, $2: where their classes go
  for aar in "$target/aars/$1"/*.aar; do
    [ -e "$aar" ] || continue
    dir="$target/aar/$(basename "$aar" .aar)"
    rm -rf "$dir" && mkdir -p "$dir"
    unzip -q -o "$aar" -d "$dir"
    for jar in "$dir/classes.jar" "$dir"/libs/*.jar; do
      # exit 11: the jar holds nothing but META-INF
      [ ! -e "$jar" ] || { unzip -qq -o "$jar" -d "$2" -x 'META-INF/*' 2>/dev/null || [ $? -eq 11 ]; }
    done
  done
}
unpack main "$target/classes"
unpack test "$target/test-aar-classes"

resdirs=()
for aar in "$target/aars/main"/*.aar; do
  res="$target/aar/$(basename "$aar" .aar)/res"
  [ -d "$res" ] && resdirs+=(-S "$res")
done
rm -rf "$target/generated-sources/r" && mkdir -p "$target/generated-sources/r"
aapt package -f -m --auto-add-overlay -M "$root/src/main/AndroidManifest.xml" -I "$framework" \
  -S "$root/src/main/res" -S "$root/src/test/res" "${resdirs[@]}" -A "$root/src/main/assets" \
  -J "$target/generated-sources/r" \
  --extra-packages android.support.v7.appcompat:android.support.v7.recyclerview:android.support.v7.preference:android.support.compat:android.support.coordinatorlayout:android.support.mediacompat \
  -F "$target/app.ap_"

cat > "$target/test-classes/com/android/tools/test_config.properties" <<PROPS
android_resource_apk=$target/app.ap_
android_merged_manifest=$root/src/main/AndroidManifest.xml
android_custom_package=com.Free.Natural.Sounds.Ringtones.Effects.Cardinal.Birds
PROPS
