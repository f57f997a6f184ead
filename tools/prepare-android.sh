#!/bin/bash
# Build step run by Maven (generate-sources): puts the classes of each AAR in target/aar-classes
# (on the class path, apart from the output folder), has Debian's aapt make R for the app, each AAR and lib.monmonja.library,
# and the resources apk that Robolectric loads through com/android/tools/test_config.properties.
set -euo pipefail
target="$1"
base="$(cd "$(dirname "$0")/.." && pwd)"
classes="$target/aar-classes"
gen="$target/generated-sources/aapt"
libgen="$target/generated-sources/aapt-libs"
rm -rf "$gen" "$libgen"
mkdir -p "$classes" "$gen" "$libgen" "$target/classes/com/android/tools"

for file in "$target"/aar-files/*.aar; do
  dir="$target/aar/$(basename "$file" .aar)"
  [ -d "$dir" ] || { mkdir -p "$dir"; unzip -qo "$file" -d "$dir"; }
done

res_args=()
packages="lib.monmonja.library"
for aar in "$target"/aar/*/; do
  for jar in "$aar"classes.jar "$aar"libs/*.jar; do
    [ -f "$jar" ] && unzip -qo "$jar" -d "$classes" -x 'META-INF/*' > /dev/null
  done
  if [ -d "$aar/res" ]; then
    res_args+=(-S "$aar/res")
    pkg=$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$aar/AndroidManifest.xml" | head -1)
    packages="$packages:$pkg"
  fi
done

aapt package -f -m --auto-add-overlay \
  -J "$gen" \
  -M "$base/src/main/AndroidManifest.xml" \
  -S "$base/src/main/res" "${res_args[@]}" \
  --extra-packages "$packages" \
  -I /usr/share/android-framework-res/framework-res.apk \
  -F "$target/resources.ap_"

# The app keeps its own Manifest.java; the R classes of the AARs go to a root only javac reads.
find "$gen" -name Manifest.java -delete
mv "$gen/android" "$gen/androidx" "$libgen/"
mkdir -p "$libgen/com" && mv "$gen/com/anjlab" "$libgen/com/"

cat > "$target/classes/com/android/tools/test_config.properties" <<PROPS
android_resource_apk=$target/resources.ap_
android_merged_manifest=$base/src/main/AndroidManifest.xml
android_custom_package=com.dratebex.dailyPictureQuotes
PROPS
