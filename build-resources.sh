#!/usr/bin/env bash
# Run by the pom in initialize. Unpacks each AAR that Maven copied into the aar folder, puts its
# classes.jar into the classes folder, runs Debian's aapt over the app's and the AARs' resources
# (R for the app, the two framework packages and every library; the resources apk), and writes the
# test_config.properties through which Robolectric reads them.
# Arguments: aar folder, classes folder, R sources folder, test classes folder, build folder.
set -e
aars=$1; classes=$2; rdir=$3; testclasses=$4; build=$5
res=""; pkgs=cn.belmemex.toutiao.applibs:com.bradarix.framework
mkdir -p "$classes" "$rdir" "$testclasses/com/android/tools"
for f in "$aars"/*.aar; do
  d=${f%.aar}
  mkdir -p "$d" && (cd "$d" && jar xf "$f")
  (cd "$classes" && jar xf "$d/classes.jar")
  if [ -d "$d/res" ]; then res="$res -S $d/res"; fi
  pkgs="$pkgs:$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$d/AndroidManifest.xml" | head -1)"
done
aapt package -f -m -M src/main/AndroidManifest.xml -S src/main/res $res --auto-add-overlay \
  -I /usr/share/android-framework-res/framework-res.apk -J "$rdir" \
  -F "$build/resources.apk" --extra-packages "$pkgs"
printf 'android_resource_apk=%s\nandroid_merged_manifest=%s\nandroid_custom_package=cn.belmemex.toutiao\n' \
  "$build/resources.apk" "$PWD/src/main/AndroidManifest.xml" > "$testclasses/com/android/tools/test_config.properties"
