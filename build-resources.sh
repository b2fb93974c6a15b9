#!/usr/bin/env bash
# Compiles and links src/main/res with aapt2, every resource keeping the id that the committed
# R.java gives it, and writes the config through which Robolectric finds the linked resources.
# Usage: build-resources.sh FRAMEWORK_RES_APK TARGET_DIR
set -euo pipefail
framework=$1
target=$2
out=$target/aapt
rm -rf "$out" && mkdir -p "$out" "$target/test-classes/com/android/tools"

# R.java lines "public static final int NAME=0x...;" under "class TYPE {" give the stable ids.
awk '/static final class/ { type = $5 }
     /static final int [A-Za-z0-9_]+=0x/ { split($5, kv, /[=;]/); print "com.telmetra.havenhealth:" type "/" kv[1] " = " kv[2] }' \
    src/main/java/com/telmetra/havenhealth/R.java > "$out/stable-ids.txt"

aapt2 compile --dir src/main/res -o "$out/res.zip"
aapt2 link -I "$framework" --manifest src/main/AndroidManifest.xml -A src/main/assets \
    --stable-ids "$out/stable-ids.txt" -o "$out/app.ap_" "$out/res.zip"

cat > "$target/test-classes/com/android/tools/test_config.properties" <<EOF
android_resource_apk=$out/app.ap_
android_merged_manifest=$PWD/src/main/AndroidManifest.xml
android_merged_assets=$PWD/src/main/assets
android_custom_package=com.telmetra.havenhealth
EOF
