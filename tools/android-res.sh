#!/bin/sh
# Run by Maven (exec-maven-plugin, phase generate-sources) in the project folder with the build
# folder as $1, after dependency:copy-dependencies put every AAR in $1/aar-files/.
#  - unpacks each AAR to $1/aar/<name>/ and its classes.jar (+ libs/*.jar) into $1/classes
#  - aapt: R.java for the app and for every AAR's own package ($1/generated-sources/r),
#    and the binary resource table + manifest $1/resources.ap_ for Robolectric
#  - $1/test-classes/com/android/tools/test_config.properties tells Robolectric where they are
set -eu
APP_PACKAGE=com.hoinnet.android.cmcc.wear
B=$(pwd); T=${1:-$B/target}
x() { # unzip archive $1 into folder $2 (JDK's jar if there is no unzip)
  if command -v unzip >/dev/null 2>&1; then unzip -qo "$1" -d "$2"; else mkdir -p "$2" && (cd "$2" && jar xf "$1"); fi
}
rm -rf "$T/aar" "$T/generated-sources/r"
mkdir -p "$T/aar" "$T/classes" "$T/generated-sources/r" "$T/test-classes/com/android/tools"
res=""; pkgs=""; assets=""
if [ -d "$B/src/main/assets" ]; then assets="-A $B/src/main/assets"; fi
for f in "$T"/aar-files/*.aar; do
  [ -f "$f" ] || continue
  d=$T/aar/$(basename "$f" .aar)
  x "$f" "$d"
  for j in "$d/classes.jar" "$d"/libs/*.jar; do
    if [ -f "$j" ]; then x "$j" "$T/classes"; fi
  done
  if [ -d "$d/res" ]; then res="$res -S $d/res"; fi
  pkgs="$pkgs:$(sed -n 's/.*[[:space:]]package="\([^"]*\)".*/\1/p' "$d/AndroidManifest.xml" | head -n 1)"
done
# -S order is priority: the app's res first, then the libraries' (--auto-add-overlay).
# -I: aapt cannot read the android-all jar; Debian's framework-res.apk gives the android: ids.
aapt package -f -m --auto-add-overlay \
  -M "$B/src/main/AndroidManifest.xml" \
  -I /usr/share/android-framework-res/framework-res.apk \
  -S "$B/src/main/res" $res $assets \
  --extra-packages "${pkgs#:}" \
  -J "$T/generated-sources/r" \
  -F "$T/resources.ap_"
printf 'android_merged_manifest=%s\nandroid_resource_apk=%s\nandroid_custom_package=%s\n' \
  "$B/src/main/AndroidManifest.xml" "$T/resources.ap_" "$APP_PACKAGE" \
  > "$T/test-classes/com/android/tools/test_config.properties"
