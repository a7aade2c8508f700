#!/usr/bin/env bash
# Unpacks the copied AARs onto the class paths and makes R and target/resources.ap_ with aapt.
set -e
t=target
rm -rf $t/aar-x $t/generated-sources/r
mkdir -p $t/aar-x $t/classes $t/test-classes $t/generated-sources/r
for aar in $t/aar/*.aar; do
  name=$(basename "$aar" .aar)
  unzip -qo "$aar" -d $t/aar-x/$name
  case $name in monitor-*|espresso-*) out=$t/test-classes ;; *) out=$t/classes ;; esac
  for jar in $t/aar-x/$name/classes.jar $t/aar-x/$name/libs/*.jar; do
    if [ -f "$jar" ]; then unzip -qo "$jar" -d $out -x 'META-INF/*' || [ $? = 11 ]; fi  # 11: only META-INF
  done
done
# A library's resources come before those of the libraries it depends on.
res=""
for lib in preference-v7 appcompat-v7 recyclerview-v7 coordinatorlayout support-media-compat support-compat; do
  res="$res -S $(ls -d $t/aar-x/$lib-[0-9]*/res)"
done
aapt package -f -m --auto-add-overlay -M src/main/AndroidManifest.xml \
  -I /usr/share/android-framework-res/framework-res.apk -S src/main/res $res \
  --extra-packages android.support.compat:android.support.coordinatorlayout:android.support.mediacompat:android.support.v7.appcompat:android.support.v7.preference:android.support.v7.recyclerview \
  -J $t/generated-sources/r -F $t/resources.ap_
