# Compiles the app's resources with the libraries' ones (Debian aapt), unpacks the AARs' classes and
# tells Robolectric where the manifest and resources are. Run by Maven in generate-sources.
set -e
T=target; A=$T/aars
for f in $A/*.aar; do n=${f%.aar}; [ -d $n ] || unzip -q -o $f -d $n; done
DIRS=""; PKGS=""
for d in $A/*/; do d=${d%/}
  [ -d "$d/res" ] && [ -n "$(ls $d/res)" ] || continue
  case $d in *constraintlayout*) continue;; esac
  sed -i -E 's|<id name="([^"]*)"\s*/>|<item type="id" name="\1"/>|g; s|<attr name="android:lStar"/>|<attr name="android_lStar" format="float"/>|' $d/res/values/values.xml 2>/dev/null || true
  DIRS="$DIRS -S $d/res"
  PKGS="$PKGS:$(grep -o 'package="[^"]*"' $d/AndroidManifest.xml | cut -d'"' -f2)"
done
mkdir -p $T/generated-sources/r $T/classes $T/test-classes/com/android/tools
aapt package -f -m --auto-add-overlay -M src/main/AndroidManifest.xml -S src/main/res $DIRS -I /usr/share/android-framework-res/framework-res.apk --custom-package com.wireguard.android -J $T/generated-sources/r --extra-packages ${PKGS#:} -F $T/resources.ap_
rm -f $T/generated-sources/r/com/wireguard/android/R.java $T/generated-sources/r/androidx/coordinatorlayout/R.java
[ -f $T/aars.unpacked ] || for j in $A/*/classes.jar $A/*/libs/*.jar; do [ -f $j ] && unzip -q -o $j -d $T/classes -x 'META-INF/MANIFEST.MF'; done; touch $T/aars.unpacked
printf 'android_merged_manifest=%s\nandroid_resource_apk=%s\nandroid_custom_package=com.wireguard.android\n' "$PWD/src/main/AndroidManifest.xml" "$PWD/$T/resources.ap_" > $T/test-classes/com/android/tools/test_config.properties
bash stubs/cert.sh
