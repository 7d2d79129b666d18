#!/usr/bin/env bash
# generate-sources: R 类与资源包(aapt)、Robolectric 的 test_config、androidx.test:monitor 的 classes.jar、
# protobuf(protoc)和 speex JNI(gcc → target/native/libspeex.so)
set -euo pipefail
cd "$(dirname "$0")/.."
base=$(pwd); t=$base/target
mkdir -p "$t/generated-sources/r" "$t/generated-sources/proto" "$t/test-classes/com/android/tools" "$t/native"
assets=(); [ -d src/main/assets ] && assets=(-A src/main/assets)
aapt package -f -m -M src/main/AndroidManifest.xml -S src/main/res "${assets[@]}" -I "$1" \
  -J "$t/generated-sources/r" -F "$t/resources.ap_" --extra-packages com.lanveria.customer.service
printf 'android_resource_apk=%s\nandroid_merged_manifest=%s\n' "$t/resources.ap_" "$base/src/main/AndroidManifest.xml" \
  > "$t/test-classes/com/android/tools/test_config.properties"
unzip -o -q -d "$t/aar" "$t/aar/monitor.aar" classes.jar && mv -f "$t/aar/classes.jar" "$t/aar/monitor-classes.jar"
# the start (exec:exec, a plain java command) finds androidx.test:monitor in test-classes
unzip -o -q -d "$t/test-classes" "$t/aar/monitor-classes.jar" -x "META-INF/*"
if ls src/main/proto/*.proto >/dev/null 2>&1; then
  protoc -I src/main/proto --java_out="$t/generated-sources/proto" src/main/proto/*.proto
fi
if ls src/main/jni/*.c >/dev/null 2>&1; then
  jdk=$(dirname "$(dirname "$(readlink -f "$(command -v javac)")")")
  gcc -shared -fPIC -O2 -I"$jdk/include" -I"$jdk/include/linux" src/main/jni/*.c -lspeex -o "$t/native/libspeex.so"
fi
