#!/usr/bin/env bash
# Runs in Maven's generate-sources phase (pom.xml), after copy-dependencies has put the AARs in
# target/aars. Needs Debian's aapt, android-framework-res and aidl.
#  - unpacks each AAR; its classes go to target/classes, where compile and tests find them
#  - turns the printer-service interfaces in stubs/aidl into Java Binder classes
#  - links src/main/res with the AARs' res into target/app-resources.apk (Robolectric reads it,
#    see src/test/resources/com/android/tools/test_config.properties) and writes the R classes
#    of the AAR packages; the app's own R.java stays the one in src/main/java
set -euo pipefail

out=target
rm -rf "$out/aar" "$out/generated-sources/aidl" "$out/generated-sources/r"
mkdir -p "$out/aar" "$out/classes" "$out/generated-sources/aidl" "$out/generated-sources/r"

res=(-S src/main/res)
for aar in "$out"/aars/*.aar; do
    dir="$out/aar/$(basename "$aar" .aar)"
    unzip -q -o "$aar" -d "$dir"
    if [ -f "$dir/classes.jar" ]; then
        unzip -q -o "$dir/classes.jar" -d "$out/classes"
    fi
    if [ -d "$dir/res" ]; then
        res+=(-S "$dir/res")
    fi
done

find stubs/aidl -name '*.aidl' -print0 | while IFS= read -r -d '' file; do
    aidl -Istubs/aidl -o"$out/generated-sources/aidl" "$file"
done

aapt package -f -m --auto-add-overlay --non-constant-id \
    -M src/main/AndroidManifest.xml "${res[@]}" \
    --extra-packages androidx.appcompat:androidx.appcompat.resources:androidx.cardview:androidx.coordinatorlayout:androidx.core:com.google.android.material:androidx.recyclerview:androidx.security:androidx.transition:androidx.viewpager2 \
    -I /usr/share/android-framework-res/framework-res.apk \
    -J "$out/generated-sources/r" -F "$out/app-resources.apk"
rm "$out/generated-sources/r/com/zalrania/packingstationprintapp/R.java"
