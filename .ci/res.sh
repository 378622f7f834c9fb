#!/bin/bash
# Unpacks the AARs, puts their classes on the class path and compiles the resources with aapt.
# androidx AARs give classes only: their res declares attributes the support library declares too.
set -e
t=target
S=""; P=""
for f in $t/aar/*.aar; do
  n=$(basename $f .aar); d=$t/aar/$n
  if [ ! -d $d ]; then
    mkdir -p $d; unzip -qo $f -d $d
    if [ -f $d/classes.jar ]; then unzip -qo $d/classes.jar -d $t/classes -x 'META-INF/*' || [ $? = 11 ]; fi
  fi
  if [ -d $d/res ] && [ -n "$(ls $d/res)" ] && [ "${n#androidx.}" = "$n" ]; then
    S="$S -S $d/res"
    P="$P:$(sed -n 's/.*package="\([^"]*\)".*/\1/p' $d/AndroidManifest.xml)"
  fi
done
mkdir -p $t/generated-sources/r $t/test-classes/com/android/tools src/main/assets
aapt package -f -m --auto-add-overlay --no-version-vectors -M src/main/AndroidManifest.xml -S src/main/res -A src/main/assets $S \
  --extra-packages "${P#:}" -I /usr/share/android-framework-res/framework-res.apk \
  -J $t/generated-sources/r -F $t/resources.ap_
cat > $t/test-classes/com/android/tools/test_config.properties <<P
android_merged_manifest=$PWD/src/main/AndroidManifest.xml
android_merged_resources=$PWD/src/main/res
android_merged_assets=$PWD/src/main/assets
android_resource_apk=$PWD/$t/resources.ap_
android_custom_package=com.brisarix.zcast
P
