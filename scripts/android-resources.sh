#!/usr/bin/env bash
# Unpacks the AARs that Maven copied (classes into the class folders, res for aapt) and runs
# Debian's aapt to make R for the app and every library package, plus the resource APK that
# Robolectric loads (named in test_config.properties).
set -euo pipefail
cd "$(dirname "$0")/.."
T=target
rm -rf $T/aar-unpacked $T/generated-sources/r
mkdir -p $T/aar-unpacked $T/generated-sources/r $T/classes $T/test-classes/com/android/tools
res_args=() packages=()
unpack() { # $1 = aar folder, $2 = class folder
    for aar in "$1"/*.aar; do
        [ -e "$aar" ] || continue
        [ "$1" != $T/aars ] && [ -e "$T/aars/$(basename "$aar")" ] && continue
        d=$T/aar-unpacked/$(basename "$aar" .aar)
        mkdir -p "$d" && unzip -qo "$aar" -d "$d"
        [ -f "$d/classes.jar" ] && unzip -qo "$d/classes.jar" -d "$2" -x 'META-INF/MANIFEST.MF'
        for jar in "$d"/libs/*.jar; do [ -e "$jar" ] && unzip -qo "$jar" -d "$2" -x 'META-INF/MANIFEST.MF'; done
        pkg=$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$d/AndroidManifest.xml" | head -1)
        if [ -d "$d/res" ] && [ -n "$(ls -A "$d/res")" ]; then
            # aapt v1 reads neither <id name=".."/> nor the API 31 attribute lStar
            find "$d/res" -name '*.xml' -exec sed -i -e 's/<id name="\([^"]*\)"\s*\/>/<item type="id" name="\1"\/>/g' -e '/android:lStar/d' {} +
            res_args+=(-S "$d/res"); packages+=("$pkg")
        fi
    done
}
unpack $T/aars $T/classes
unpack $T/test-aars $T/test-classes
extra=$(IFS=:; echo "${packages[*]}")
aapt package -f -m --auto-add-overlay --no-version-vectors -M src/main/AndroidManifest.xml \
    -I /usr/share/android-framework-res/framework-res.apk -S src/main/res "${res_args[@]}" \
    -J $T/generated-sources/r --extra-packages "$extra" -F $T/resources.ap_
cat > $T/test-classes/com/android/tools/test_config.properties <<PROPS
android_resource_apk=$PWD/$T/resources.ap_
android_merged_manifest=$PWD/src/main/AndroidManifest.xml
android_custom_package=com.galravo.sketchapp
PROPS
