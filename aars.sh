#!/usr/bin/env bash
# Build step run by Maven: unpacks the AARs it copied, links every resource with Debian's aapt
# (the resource apk and the libraries' R classes) and tells Robolectric where the app's files are.
set -euo pipefail
t=target
cap=node_modules/@capacitor/android/capacitor/src/main
res=()
for a in $t/aar/*.aar; do
  d=${a%.aar}
  rm -rf "$d" && unzip -qo "$a" -d "$d"
  unzip -qqo "$d/classes.jar" -x 'META-INF/*' -d $t/classes
  if [ -d "$d/res" ]; then
    find "$d/res" -name '*.xml' -exec sed -i 's|<id name="\([^"]*\)"/>|<item type="id" name="\1"/>|g' {} +
    res+=(-S "$d/res")
  fi
done
mkdir -p $t/generated-sources/r $t/classes/com/android/tools
aapt package -f -m --auto-add-overlay -M src/main/AndroidManifest.xml -S src/main/res "${res[@]}" -S $cap/res \
  -A src/main/assets -A $cap/assets -I /usr/share/android-framework-res/framework-res.apk \
  -F $t/resources.apk -J $t/generated-sources/r --custom-package androidx.appcompat \
  --extra-packages androidx.appcompat.resources:androidx.core:androidx.coordinatorlayout:androidx.fragment:androidx.lifecycle.runtime:androidx.lifecycle.viewmodel:androidx.savedstate:com.getcapacitor.android
printf 'android_merged_manifest=%s\nandroid_resource_apk=%s\nandroid_custom_package=com.melridex.admin\n' \
  "$PWD/src/main/AndroidManifest.xml" "$PWD/$t/resources.apk" > $t/classes/com/android/tools/test_config.properties
