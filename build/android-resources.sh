#!/bin/bash
# Run by Maven (generate-sources) from the project root with: FRAMEWORK_RES path.
# Unpacks the AARs' classes into target/classes (AAR classes cannot go on Maven's class path),
# links the resources with aapt2 into the apk Robolectric loads, and writes Robolectric's
# test_config.properties. The app and zxing link against Debian's framework-res.apk;
# androidx.core's resources use attributes newer than that, so its R comes from a link against
# API 34 (its ids are only used as view tag keys). Last, it makes the signed packages of the app
# update (see the end).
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
# The app update's packages, for the stand-in desktop (StandInGuard) and the device stand-in
# (ApkSignerStandIn): two keys made once per build folder with keytool; the installed app (the
# linked 141 above) and the update (the manifest linked again as 142) signed with Debian's
# apksigner by the app's key, and the update once more by the other key. No v4 signature file
# (.idsig) beside them: a downloaded package has none, and Android's verifier would check one
# against fs-verity, which the JVM lacks.
U=$T/update; mkdir -p $U
for k in app other; do
    [ -f $U/$k.p12 ] || keytool -genkeypair -keystore $U/$k.p12 -storetype PKCS12 -storepass vellebex -alias $k \
        -keyalg RSA -keysize 2048 -validity 3650 -dname "CN=Vellebex $k" > /dev/null 2>&1
done
aapt2 link -o $U/update-142-unsigned.apk --manifest src/main/AndroidManifest.xml -I "$FRAMEWORK_RES" $R/app.zip $R/zxing.zip \
    --version-code 142 --version-name 0.4.130 --replace-version
sign() { apksigner sign --v4-signing-enabled false --ks $U/$1.p12 --ks-pass pass:vellebex --out $U/$3 $2; }
sign app $R/resources.ap_ installed-141.apk
sign app $U/update-142-unsigned.apk update-142.apk
sign other $U/update-142-unsigned.apk update-142-other-key.apk
