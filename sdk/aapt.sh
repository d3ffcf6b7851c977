#!/bin/sh
# Compiles ../src/main/res, with the res/ of the unpacked .aar files, by Debian's aapt into the R
# classes the sources import and into the resource package that Robolectric loads. Each .aar with
# resources gets an R class in its own package, as its classes expect.
set -e
gen=target/generated-sources/r
tools=target/test-classes/com/android/tools
mkdir -p "$gen" "$tools"
res=""
[ -d ../src/main/res ] && res="-S ../src/main/res"
# The SDK's own areas that import an R of their own package get one too.
packages="com.instabug.bug:com.instabug.featuresrequest"
for d in ../aars/target/unpacked/*; do
  [ -d "$d/res" ] || continue
  res="$res -S $d/res"
  packages="$packages:$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$d/AndroidManifest.xml" | head -n 1)"
done
aapt package -f -m --auto-add-overlay -J "$gen" -M ../src/main/AndroidManifest.xml $res \
  --extra-packages "$packages" \
  -I /usr/share/android-framework-res/framework-res.apk -F target/resources.ap_
cat > "$tools/test_config.properties" <<PROPS
android_merged_manifest=$(cd .. && pwd)/src/main/AndroidManifest.xml
android_resource_apk=$(pwd)/target/resources.ap_
android_custom_package=com.instabug.library
PROPS
