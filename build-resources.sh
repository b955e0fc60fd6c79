#!/bin/bash
# Run by Maven at generate-sources. Debian's aapt links the app's res with the res of every androidx
# AAR, writes R for the app and for each library package, and the resource APK that Robolectric
# reads (named in com/android/tools/test_config.properties). The AARs' classes go to target/classes,
# since Maven puts no AAR on a class path.
set -e
cd "$(dirname "$0")/target"
rm -rf aar && mkdir -p aar classes generated-sources/r test-classes/com/android/tools
res=(-S ../src/main/res)
packages=()
for aar in aars/*.aar; do
    dir=aar/$(basename "$aar" .aar)
    unzip -qo "$aar" -d "$dir"
    [ ! -f "$dir/classes.jar" ] || unzip -qo "$dir/classes.jar" -x 'META-INF/*' -d classes
    [ -d "$dir/res" ] || continue
    # aapt 1 does not read the <id name=".."/> shorthand of newer AARs
    grep -rl '<id name=' "$dir/res" | xargs -r sed -i 's/<id name="\([^"]*\)"[^>]*\/>/<item type="id" name="\1"\/>/g'
    res+=(-S "$dir/res")
    packages+=("$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$dir/AndroidManifest.xml" | head -1)")
done
aapt package -f -m --auto-add-overlay -M ../src/main/AndroidManifest.xml \
    -I /usr/share/android-framework-res/framework-res.apk "${res[@]}" \
    --extra-packages "$(IFS=:; echo "${packages[*]}")" -J generated-sources/r -F app.ap_
printf 'android_merged_manifest=%s\nandroid_resource_apk=%s\nandroid_custom_package=info.androidhive.floatingview\n' \
    "$(cd .. && pwd)/src/main/AndroidManifest.xml" "$PWD/app.ap_" > test-classes/com/android/tools/test_config.properties
