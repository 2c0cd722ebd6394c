#!/bin/bash
# Run by Maven (generate-sources) from the project root with: FRAMEWORK_RES path.
# Unpacks the AARs' classes into target/classes (AAR classes cannot go on Maven's class path),
# links the resources with aapt2 into the apk Robolectric loads, and writes Robolectric's
# test_config.properties. The app and zxing link against Debian's framework-res.apk;
# androidx.core's resources use attributes newer than that, so its R comes from a link against
# API 34 (its ids are only used as view tag keys).
set -euo pipefail
T=target; A=$T/aar; G=$T/generated-sources/aapt; R=$T/aapt
mkdir -p $A/jars $R $G $T/classes $T/test-classes/com/android/tools
for f in $A/*.aar $A/test/*.aar; do
    n=$(basename "$f" .aar); rm -rf "$A/jars/$n"
    unzip -o -q -d "$A/jars/$n" "$f" classes.jar
    if unzip -l "$f" 'res/*' > /dev/null 2>&1; then unzip -o -q -d "$A/jars/$n" "$f" 'res/*'; fi
done
for f in $A/*.aar; do
    (cd $T/classes && unzip -o -q "../aar/jars/$(basename "$f" .aar)/classes.jar" -x 'META-INF/*')
done
aapt2 compile --dir src/main/res -o $R/app.zip
aapt2 compile --dir $A/jars/zxing-android-embedded-4.3.0/res -o $R/zxing.zip
aapt2 compile --dir $A/jars/core-1.13.1/res -o $R/core.zip
# The 3-D preview's viewer script (asset model-viewer.min.js) comes from the npm package
# @google/model-viewer at a pinned version, fetched once into target/npm; it is never committed.
# 4.1.0 is the last release whose bundle stays under MachinePhoto3DPreview's 1 MiB cap.
MV_VERSION=4.1.0
MV_SHA256=8367184a607fbe07a78b650c0d359e5ebbd96f7e2b22f95f761f559b63430386
MV=$T/npm/model-viewer-$MV_VERSION.min.js
if ! echo "$MV_SHA256  $MV" | sha256sum -c --status 2>/dev/null; then
    mkdir -p $T/npm
    (cd $T/npm && npm pack --silent "@google/model-viewer@$MV_VERSION" > /dev/null)
    tar -xzOf $T/npm/google-model-viewer-$MV_VERSION.tgz package/dist/model-viewer.min.js > $MV.part
    echo "$MV_SHA256  $MV.part" | sha256sum -c --quiet
    mv $MV.part $MV
    rm -f $T/npm/google-model-viewer-$MV_VERSION.tgz
fi
mkdir -p $T/npm/assets
cp $MV $T/npm/assets/model-viewer.min.js
ASSETS=(-A $T/npm/assets)
if [ -d src/main/assets ]; then ASSETS+=(-A src/main/assets); fi
aapt2 link -o $R/resources.ap_ --manifest src/main/AndroidManifest.xml -I "$FRAMEWORK_RES" "${ASSETS[@]}" \
    $R/app.zip $R/zxing.zip --extra-packages com.google.zxing.client.android --java $G
echo '<manifest xmlns:android="http://schemas.android.com/apk/res/android" package="androidx.core"/>' > $R/core-manifest.xml
aapt2 link -o $R/core.ap_ --manifest $R/core-manifest.xml -I $A/framework/android-all-14.jar $R/core.zip --java $G 2>&1 \
    | grep -v 'Unknown chunk' || true
test -f $G/androidx/core/R.java
# The committed R.java stays; aapt2's copy of it would be a second class of the same name.
rm -f $G/com/vellebex/reader/R.java
printf 'android_merged_manifest=%s\nandroid_resource_apk=%s\nandroid_custom_package=com.vellebex.reader\n' \
    "$PWD/src/main/AndroidManifest.xml" "$PWD/$R/resources.ap_" > $T/test-classes/com/android/tools/test_config.properties
