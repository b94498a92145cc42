#!/usr/bin/env bash
# Android resource step of the Maven build (generate-sources): installs Debian's aapt when missing,
# unpacks each AAR's classes onto the class path (main AARs into target/classes, test-only ones into
# target/test-classes), links the app's res with the AARs' res against Debian's framework-res, writes
# the libraries' R classes, and writes Robolectric's resource config.
set -euo pipefail
cd "$(dirname "$0")/.."
t="$PWD/target"
framework=/usr/share/android-framework-res/framework-res.apk
need=""
command -v aapt >/dev/null || need="$need aapt"
command -v unzip >/dev/null || need="$need unzip"
[ -f "$framework" ] || need="$need android-framework-res"
if [ -n "$need" ]; then apt-get update -qq && DEBIAN_FRONTEND=noninteractive apt-get install -y -qq $need >/dev/null; fi
stamp="$t/resources.stamp"
if [ -f "$stamp" ] && [ -z "$(find pom.xml build src/main/res src/main/AndroidManifest.xml -newer "$stamp")" ]; then exit 0; fi
rm -rf "$t/aar-res" "$t/generated-sources/r"
mkdir -p "$t/aar-res" "$t/generated-sources/r" "$t/classes" "$t/test-classes/com/android/tools"
packages=""
res_dirs=()
for aar in "$t"/aar/test/*.aar; do
  name=$(basename "$aar" .aar)
  out="$t/test-classes"; [ -e "$t/aar/main/$name.aar" ] && out="$t/classes"
  dir="$t/aar-res/$name"
  unzip -qo "$aar" -d "$dir"
  for jar in "$dir"/classes.jar "$dir"/libs/*.jar; do [ -f "$jar" ] && unzip -qo "$jar" -d "$out" -x 'META-INF/MANIFEST.MF'; done
  package=$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$dir/AndroidManifest.xml" | head -n 1)
  packages="$packages:$package"
  if [ -d "$dir/res" ]; then
    # aapt 10 refuses the <id name=".."/> shorthand and API 31's android:lStar.
    find "$dir/res" -name '*.xml' -path '*values*' -exec sed -i -E -e 's#<id name="([^"]*)" ?/>#<item type="id" name="\1"/>#g' -e '/android:lStar/d' {} +
    res_dirs+=(-S "$dir/res")
  fi
done
aapt package -f -m --auto-add-overlay -M src/main/AndroidManifest.xml -S src/main/res "${res_dirs[@]}" \
  -I "$framework" -F "$t/resources.ap_" -J "$t/generated-sources/r" --extra-packages "${packages#:}"
# The app's own R.java is hand-written with the same ids (pinned in res/values/public.xml).
rm "$t/generated-sources/r/com/jalreno/app/R.java"
printf 'android_merged_manifest=%s\nandroid_resource_apk=%s\nandroid_custom_package=com.jalreno.app\n' \
  "$PWD/src/main/AndroidManifest.xml" "$t/resources.ap_" > "$t/test-classes/com/android/tools/test_config.properties"
touch "$stamp"
