#!/bin/bash
# Run by exec-maven-plugin in generate-sources, from the project folder, after
# maven-dependency-plugin copied the AARs to target/aar (main) and target/aar-test (test).
#  1. unzips each AAR and puts its classes.jar (and libs/*.jar) on the class path
#  2. aapt: R.java for the app and for every AAR package that has an R class,
#     and the binary resources apk that Robolectric reads
#  3. writes com/android/tools/test_config.properties onto the test class path
set -euo pipefail
APP_PACKAGE=com.cyvirel.mobileoa.web.webcloud   # the manifest package
FRAMEWORK=/usr/share/android-framework-res/framework-res.apk
T=$PWD/target
command -v aapt >/dev/null && [ -f $FRAMEWORK ] ||
  { echo "needs: apt-get install -y aapt android-framework-res" >&2; exit 1; }

unpack() {  # $1 = folder of .aar files, $2 = class output folder
  mkdir -p "$2"
  for aar in "$1"/*.aar; do
    [ -f "$aar" ] || continue
    dir="${aar%.aar}"
    rm -rf "$dir" && unzip -qo "$aar" -d "$dir"
    for jar in "$dir"/classes.jar "$dir"/libs/*.jar; do
      [ -f "$jar" ] && unzip -qo "$jar" -d "$2"
    done
  done
  rm -f "$2/META-INF/MANIFEST.MF"
}
unpack $T/aar $T/classes
unpack $T/aar-test $T/test-classes

res=(-S src/main/res) assets=() packages=()
[ -d src/main/assets ] && assets+=(-A src/main/assets)
for lib in $T/aar/*/; do
  lib=${lib%/}
  [ -d $lib/res ] && [ -n "$(ls -A $lib/res)" ] && res+=(-S $lib/res)
  [ -d $lib/assets ] && [ -n "$(ls -A $lib/assets)" ] && assets+=(-A $lib/assets)
  [ -s $lib/R.txt ] && packages+=($(sed -n 's/.*package="\([^"]*\)".*/\1/p' $lib/AndroidManifest.xml))
done
rm -rf $T/generated-sources/r && mkdir -p $T/generated-sources/r
aapt package -f -m --auto-add-overlay \
  -M src/main/AndroidManifest.xml -I $FRAMEWORK "${res[@]}" "${assets[@]}" \
  --extra-packages "$(printf '%s\n' com.cyvirel.photo com.calrezo.commonframework "${packages[@]}" | sort -u | paste -sd:)" \
  -J $T/generated-sources/r -F $T/resources.ap_

mkdir -p $T/test-classes/com/android/tools
cat > $T/test-classes/com/android/tools/test_config.properties <<PROPS
android_merged_manifest=$PWD/src/main/AndroidManifest.xml
android_resource_apk=$T/resources.ap_
android_custom_package=$APP_PACKAGE
PROPS
