#!/usr/bin/env bash
# Maven's step for what the Android Gradle plugin would do: unpacks the AARs that Maven copied to
# target/aar-main and target/aar-test, puts their classes on the class paths (target/classes,
# target/test-classes), makes R and target/resources.ap_ with Debian's aapt, and tells Robolectric
# where they are.
set -euo pipefail
cd "$(dirname "$0")/.."
res=() pkgs=()
for kind in main test; do
  out=target/classes; [ $kind = test ] && out=target/test-classes
  mkdir -p $out
  for aar in target/aar-$kind/*.aar; do
    d=target/aar/$(basename "$aar" .aar)
    rm -rf "$d" && mkdir -p "$d" && unzip -qo "$aar" -d "$d"
    for jar in "$d"/classes.jar "$d"/libs/*.jar; do
      [ -f "$jar" ] && { unzip -qo "$jar" -d $out -x 'META-INF/*' || [ $? = 11 ]; }  # 11: nothing but META-INF
    done
    if [ $kind = main ] && [ -n "$(ls -A "$d"/res 2>/dev/null)" ]; then
      res+=(-S "$d"/res)
      pkgs+=("$(grep -o 'package="[^"]*"' "$d"/AndroidManifest.xml | head -1 | cut -d'"' -f2)")
    fi
  done
done
mkdir -p target/generated-sources/r target/test-classes/com/android/tools
aapt package -f -m --auto-add-overlay -M src/main/AndroidManifest.xml \
  -I /usr/share/android-framework-res/framework-res.apk -S src/main/res "${res[@]}" \
  -A src/main/assets --extra-packages "$(IFS=:; echo "${pkgs[*]}")" \
  -J target/generated-sources/r -F target/resources.ap_
cat > target/test-classes/com/android/tools/test_config.properties <<END
android_resource_apk=$PWD/target/resources.ap_
android_merged_manifest=$PWD/src/main/AndroidManifest.xml
android_custom_package=in.soldatia.dlview
END
