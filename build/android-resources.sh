#!/usr/bin/env bash
# Build step run by Maven (generate-sources): unpacks the AARs that Maven copied into target/aars,
# puts their classes into target/classes, and runs aapt over the app's resources and theirs to make
# R.java and the resource apk that Robolectric loads (test_config.properties).
set -euo pipefail
cd "$(dirname "$0")/.."
T=target
FRAMEWORK_RES=${FRAMEWORK_RES:-/usr/share/android-framework-res/framework-res.apk}
rm -rf "$T/aar" "$T/apklib" "$T/generated-sources/r"
mkdir -p "$T/aar" "$T/classes" "$T/generated-sources/r" "$T/test-classes/com/android/tools"
res_args=(-S src/main/res -S stubs/res)
packages=(org.wordpress.passcodelock)
for aar in "$T"/aars/*.aar; do
  dir="$T/aar/$(basename "$aar" .aar)"
  unzip -qo "$aar" -d "$dir"
  for jar in "$dir"/classes.jar "$dir"/libs/*.jar; do
    [ -f "$jar" ] && { unzip -qo "$jar" -d "$T/classes" -x 'META-INF/*' 2>/dev/null || [ $? = 11 ]; }
  done
  [ -d "$dir/res" ] && res_args+=(-S "$dir/res")
  packages+=("$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$dir/AndroidManifest.xml" | head -1)")
done
# ViewPagerIndicator comes as an apklib: its sources are a source root, its resources go in here.
for apklib in "$T"/aars/*.apklib; do unzip -qo "$apklib" -d "$T/apklib"; done
# Its IcsLinearLayout hides a method that the newer LinearLayout makes public.
sed -i "s/private boolean hasDividerBeforeChildAt/public boolean hasDividerBeforeChildAt/" "$T"/apklib/src/com/viewpagerindicator/IcsLinearLayout.java
if [ -d "$T/apklib/res" ]; then
  res_args+=(-S "$T/apklib/res")
  packages+=(com.viewpagerindicator)
fi
extra=$(IFS=:; echo "${packages[*]}")
aapt package -f -m --auto-add-overlay --extra-packages "$extra" \
  -M src/main/AndroidManifest.xml "${res_args[@]}" \
  -I "$FRAMEWORK_RES" -J "$T/generated-sources/r" -F "$T/resources.ap_"
root=$(pwd)
cat > "$T/test-classes/com/android/tools/test_config.properties" <<PROPS
android_resource_apk=$root/$T/resources.ap_
android_merged_manifest=$root/src/main/AndroidManifest.xml
android_custom_package=com.afteroffice.estorage
PROPS
