#!/bin/sh
# Unpacks each copied .aar: its classes.jar into this module's classes, its res/ and manifest into
# target/unpacked/NAME for aapt.
set -e
for aar in target/aars/*.aar; do
  d=target/unpacked/$(basename "$aar" .aar)
  rm -rf "$d" && mkdir -p "$d"
  unzip -qo -d "$d" "$aar" classes.jar AndroidManifest.xml 'res/*' || [ $? -eq 11 ]
  unzip -qo -d target/classes "$d/classes.jar" -x 'META-INF/*'
done
