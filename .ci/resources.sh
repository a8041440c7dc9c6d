#!/bin/bash
# Called by the build (pom.xml, generate-sources) in target/: puts the AARs' classes on the
# class paths, makes R and resources.ap_ with aapt, and writes Robolectric's test_config.properties.
# Arguments: the project's folder, the framework-res.apk that aapt links against.
set -e
base=$1
framework=$2
mkdir -p classes test-classes/com/android/tools generated-sources/r
for kind in main test; do
  out=classes
  [ $kind = test ] && out=test-classes
  for aar in aars/$kind/*.aar; do
    [ -f "$aar" ] || continue
    dir=aars/unpacked/$(basename "$aar" .aar)
    rm -rf "$dir"
    mkdir -p "$dir"
    unzip -qo "$aar" -d "$dir"
    for jar in "$dir"/classes.jar "$dir"/libs/*.jar; do
      if [ -f "$jar" ]; then unzip -qo "$jar" -d $out -x 'META-INF/*' || [ $? = 11 ]; fi  # 11: only META-INF
    done
  done
done
res=""
for dir in aars/unpacked/com.android.support.*/res; do
  [ -d "$dir" ] && res="$res -S $dir"
done
[ -d "$base/src/main/assets" ] && res="$res -A $base/src/main/assets"
aapt package -f -m --auto-add-overlay -M "$base/src/main/AndroidManifest.xml" \
  -S "$base/src/main/res" $res -I "$framework" -J generated-sources/r -F resources.ap_ \
  --extra-packages android.support.v7.appcompat:android.support.v7.recyclerview:android.support.compat:android.support.coordinatorlayout:android.support.mediacompat
printf 'android_merged_manifest=%s\nandroid_resource_apk=%s\nandroid_custom_package=com.privator.five_lights\n' \
  "$base/src/main/AndroidManifest.xml" "$PWD/resources.ap_" > test-classes/com/android/tools/test_config.properties
