#!/usr/bin/env bash
# Does the Android build's part that Maven has no plugin for, for the JVM and Robolectric: unpacks
# the AARs that Maven copied into target/aar and puts their classes on the class path, links the resources
# with Debian's aapt (R classes for the libraries; com.example.govpn keeps its committed R.java)
# and tells Robolectric where the linked resources, manifest and assets are.
set -euo pipefail
cd "$(dirname "$0")/.."
target=$(pwd)/target
capacitor=node_modules/@capacitor/android/capacitor/src/main
out="$target/android"
rm -rf "$out" "$target/generated-sources/r"
mkdir -p "$out/assets" "$out/aar" "$target/classes" "$target/generated-sources/r" "$target/test-classes/com/android/tools"

res_args=(-S src/main/res -S "$capacitor/res")
packages=com.getcapacitor.android
for file in "$target"/aar/*.aar; do
  aar="$out/aar/$(basename "$file" .aar)"
  unzip -qo "$file" -d "$aar"
  [ -f "$aar/classes.jar" ] && unzip -qo "$aar/classes.jar" -d "$target/classes"
  if [ -d "$aar/res" ]; then
    # Debian's aapt reads an id only in the older form <item type="id" name="..."/>.
    find "$aar/res" -name '*.xml' -path '*/values*' -exec sed -i -E 's#<id name="([^"]*)"\s*/>#<item type="id" name="\1"/>#g' {} +
    res_args+=(-S "$aar/res")
  fi
  packages+=:$(grep -o 'package="[^"]*"' "$aar/AndroidManifest.xml" | cut -d'"' -f2)
done

cp -r "$capacitor/assets/." src/main/assets/. "$out/assets/"
# aapt's framework (API 29) has no foregroundServiceType specialUse: it links a copy without it, and
# Robolectric reads the manifest itself.
sed 's#android:foregroundServiceType="specialUse"##' src/main/AndroidManifest.xml > "$out/AndroidManifest.xml"
aapt package -f -m --auto-add-overlay --no-version-vectors -M "$out/AndroidManifest.xml" "${res_args[@]}" \
  -A "$out/assets" -I /usr/share/android-framework-res/framework-res.apk \
  -F "$out/resources.ap_" -J "$target/generated-sources/r" --extra-packages "$packages"
rm "$target/generated-sources/r/com/example/govpn/R.java"

cat > "$target/test-classes/com/android/tools/test_config.properties" <<PROPS
android_resource_apk=$out/resources.ap_
android_merged_manifest=$(pwd)/src/main/AndroidManifest.xml
android_merged_assets=$out/assets
android_custom_package=com.example.govpn
PROPS
