#!/usr/bin/env bash
# Build step (run by maven-antrun at generate-sources): unpacks the AARs that
# maven-dependency-plugin copied to target/aar, puts their classes on the class
# path (target/classes), and runs aapt to make R (the app's and the libraries')
# and the resource package that Robolectric loads.
set -euo pipefail
base=$1; target=$2
framework=/usr/share/android-framework-res/framework-res.apk
manifest=$base/src/main/AndroidManifest.xml
mkdir -p "$target/aar-x" "$target/classes" "$target/generated-sources/r" "$target/test-classes/com/android/tools"
packages=com.google.firebase
res_args=()
for aar in "$target"/aar/*.aar; do
  name=$(basename "$aar" .aar)
  out=$target/aar-x/$name
  if [ ! -d "$out" ]; then
    mkdir -p "$out"
    unzip -qo "$aar" classes.jar AndroidManifest.xml -d "$out" || true
    unzip -qo "$aar" 'res/*' -d "$out" 2>/dev/null || [ $? -eq 11 ]
    # aapt (v1) does not take <id name="x"/> in values
    if [ -d "$out/res" ]; then
      find "$out/res" -path '*/values*/*.xml' -exec sed -i -E 's#<id name="([^"]*)"\s*/>#<item type="id" name="\1"/>#g' {} +
    fi
    [ -f "$out/classes.jar" ] && unzip -qo "$out/classes.jar" -d "$target/classes" -x 'META-INF/*' 2>/dev/null || true
  fi
  pkg=$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$out/AndroidManifest.xml" | head -1)
  [ -n "$pkg" ] && packages=$packages:$pkg
  [ -d "$out/res" ] && res_args+=(-S "$out/res")
done
aapt package -f -m --auto-add-overlay -M "$manifest" -S "$base/src/main/res" "${res_args[@]}" \
  -I "$framework" --extra-packages "$packages" -A "$base/src/main/assets" \
  -J "$target/generated-sources/r" -F "$target/resources.ap_"
cat > "$target/test-classes/com/android/tools/test_config.properties" <<PROPS
android_resource_apk=$target/resources.ap_
android_merged_manifest=$manifest
android_custom_package=com.telvezo.ssplus.android.huajin
PROPS
