#!/usr/bin/env bash
# Run by the pom in generate-sources. Maven puts no AAR on a class path, so this unpacks the AARs
# that maven-dependency-plugin copied, puts their classes on the main (and, for Robolectric's own
# AARs, the test) class path, and runs Debian's aapt to make R for the app and for every library
# package, and the resource apk that Robolectric reads through test_config.properties.
set -euo pipefail
target=$1
main=$(cd "$(dirname "$0")/.." && pwd)/src/main

# unpack AAR_FOLDER CLASSES_FOLDER
unpack() {
    for aar in "$1"/*.aar; do
        [ -f "$aar" ] || continue
        out=$target/aar/$(basename "$aar" .aar)
        unzip -qo "$aar" -d "$out"
        for jar in "$out"/classes.jar "$out"/libs/*.jar; do
            # Exit code 1 is a warning only (an empty classes.jar).
            if [ -f "$jar" ]; then unzip -qo "$jar" -d "$2" || [ $? -eq 1 ]; fi
        done
    done
}

rm -rf "$target/aar"
mkdir -p "$target/aar" "$target/classes" "$target/test-classes/com/android/tools" "$target/generated-sources/r"
unpack "$target/aars" "$target/classes"
res=(-S "$main/res")
packages=()
for manifest in "$target"/aar/*/AndroidManifest.xml; do
    dir=$(dirname "$manifest")
    [ -d "$dir/res" ] && res+=(-S "$dir/res")
    packages+=("$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$manifest" | head -n 1)")
done
unpack "$target/test-aars" "$target/test-classes"

aapt package -f -m --auto-add-overlay -M "$main/AndroidManifest.xml" "${res[@]}" -A "$main/assets" \
    -I /usr/share/android-framework-res/framework-res.apk -J "$target/generated-sources/r" \
    -F "$target/resources.ap_" --extra-packages "$(IFS=:; echo "${packages[*]}")"

cat > "$target/test-classes/com/android/tools/test_config.properties" <<PROPS
android_merged_manifest=$main/AndroidManifest.xml
android_resource_apk=$target/resources.ap_
android_custom_package=com.meldazo.facturesonelgaz
PROPS
