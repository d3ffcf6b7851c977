#!/bin/sh
# Compiles ../src/main/res, with the res/ of the unpacked .aar files, by Debian's aapt into the R
# classes the sources import and into the resource package that Robolectric loads.
set -e
gen=target/generated-sources/r
tools=target/test-classes/com/android/tools
mkdir -p "$gen" "$tools"
res=""
for d in ../src/main/res ../aars/target/unpacked/*/res; do
  [ -d "$d" ] && res="$res -S $d"
done
aapt package -f -m --auto-add-overlay -J "$gen" -M ../src/main/AndroidManifest.xml $res \
  -I /usr/share/android-framework-res/framework-res.apk -F target/resources.ap_
cat > "$tools/test_config.properties" <<PROPS
android_merged_manifest=$(cd .. && pwd)/src/main/AndroidManifest.xml
android_resource_apk=$(pwd)/target/resources.ap_
android_custom_package=com.instabug.library
PROPS
