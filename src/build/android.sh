#!/usr/bin/env bash
# What Maven can't do for Android: Capacitor from npm, the AARs' classes (into target/classes)
# and resources, linked with the app's by Debian's aapt into one resource APK and the R classes,
# the merged assets, and the native PNG encoder, built with gcc for this machine.
# Runs from the project's root; $1 is the JDK's home (for jni.h).
set -euo pipefail
[ -d node_modules/@capacitor/android ] || npm ci --no-audit --no-fund
cap=node_modules/@capacitor/android/capacitor/src/main
res=(-S src/main/res -S "$cap/res")
packages=com.getcapacitor.android
mkdir -p target/classes target/generated-sources/r target/assets target/native
for file in target/aars/*.aar; do
  aar=target/aar/$(basename "$file" .aar)
  mkdir -p "$aar"
  (cd "$aar" && jar xf "../../../$file" && cd ../../classes && jar xf "../../$aar/classes.jar")
  if [ -d "$aar/res" ]; then
    # aapt 1 reads no <id name="..."/> in values files.
    find "$aar/res" -path '*/values*/*.xml' -exec sed -i 's/<id name=/<item type="id" name=/g' {} +
    res+=(-S "$aar/res")
    packages+=:$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$aar/AndroidManifest.xml")
  fi
done
cp -r "$cap/assets/." src/main/assets/. target/assets/
aapt package -f -m --auto-add-overlay -M src/main/AndroidManifest.xml "${res[@]}" \
  -I /usr/share/android-framework-res/framework-res.apk --extra-packages "$packages" \
  -A target/assets -J target/generated-sources/r -F target/resources.ap_
# The app's own R is src/main/java/vn/fenlenor/huvang/R.java; public.xml pins its ids.
rm target/generated-sources/r/vn/fenlenor/huvang/R.java
# For Robolectric's native graphics, whose ARGB_8888 bytes are B, G, R, A.
gcc -shared -fPIC -O2 -DNATIVE_UI_PNG_BGRA -I"$1/include" -I"$1/include/linux" \
  src/main/cpp/native_ui_png.c -lz -o target/native/libnative_ui_png.so
