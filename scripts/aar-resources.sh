#!/usr/bin/env bash
# Build step run by Maven (generate-sources): puts the unpacked AARs' classes into target/classes,
# compiles their res and the app's res with aapt2, links them against Debian's framework-res.apk
# into target/resources.ap_ (read by Robolectric) and writes R.java for the app and every library
# package. The framework apk is API 29, so library resources that only newer platforms read
# (folders qualified -v30 and up, android:lStar) are left out.
set -euo pipefail
cd "$(dirname "$0")/.."
T=target
FRAMEWORK=/usr/share/android-framework-res/framework-res.apk
rm -rf "$T/flat" "$T/generated-sources/r" "$T/lib-res"
mkdir -p "$T/flat" "$T/generated-sources/r" "$T/classes" "$T/lib-res" "$T/test-classes/com/android/tools"
packages=()
overlays=()
for file in "$T"/aar/*.aar; do
  name=$(basename "$file" .aar)
  aar="$T/aar/$name"
  rm -rf "$aar" && unzip -qo "$file" -d "$aar"
  for jar in "$aar"/classes.jar "$aar"/libs/*.jar; do
    if [ -f "$jar" ]; then unzip -qo "$jar" -d "$T/classes" -x 'META-INF/MANIFEST.MF' 2>/dev/null || true; fi
  done
  pkg=$(grep -o 'package="[^"]*"' "$aar/AndroidManifest.xml" | head -1 | cut -d'"' -f2)
  if [ -d "$aar/res" ] && [ -n "$(ls -A "$aar/res")" ]; then
    cp -r "$aar/res" "$T/lib-res/$name"
    find "$T/lib-res/$name" -maxdepth 1 -type d -regex '.*-v\(3[0-9]\|[4-9][0-9]\)\(-.*\)?$' -exec rm -rf {} +
    { grep -rl 'android:lStar' "$T/lib-res/$name" || true; } | xargs -r sed -i -e '/<attr name="android:lStar"\/>/d' -e 's/ android:lStar="[^"]*"//g'
    aapt2 compile --dir "$T/lib-res/$name" -o "$T/flat/$name.zip"
    overlays+=(-R "$T/flat/$name.zip")
  fi
  if [ -n "$pkg" ]; then packages+=("$pkg"); fi
done
aapt2 compile --dir src/main/res -o "$T/flat/app.zip"
extra=$(printf '%s\n' "${packages[@]}" | sort -u | paste -sd: -)
aapt2 link -I "$FRAMEWORK" --manifest src/main/AndroidManifest.xml -o "$T/resources.ap_" \
  --java "$T/generated-sources/r" --extra-packages "$extra" --auto-add-overlay \
  -A src/main/assets --min-sdk-version 21 --target-sdk-version 34 "${overlays[@]}" -R "$T/flat/app.zip"
cat > "$T/test-classes/com/android/tools/test_config.properties" <<PROPS
android_merged_manifest=$PWD/src/main/AndroidManifest.xml
android_resource_apk=$PWD/$T/resources.ap_
android_custom_package=com.lorrelor.cash
android_merged_assets=$PWD/src/main/assets
PROPS
