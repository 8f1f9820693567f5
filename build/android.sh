#!/usr/bin/env bash
# Android build steps Maven has no plugin for: unpack the AARs that maven-dependency-plugin copied
# (classes onto the class path, res for aapt), run Debian's aapt for the R classes and the resource
# apk, and write Robolectric's test_config.properties. Run by maven-antrun in generate-sources.
set -euo pipefail
cd "$(dirname "$0")/.."
T="$PWD/target"
mkdir -p "$T/classes" "$T/test-classes/com/android/tools" "$T/generated-sources/r"

unpack() { # $1 = aar folder, $2 = class output
    local aar dir
    for aar in "$1"/*/*.aar; do
        [ -e "$aar" ] || continue
        # The test scope repeats the main AARs; those are on the class path already.
        [ "$1" != "$T/aars/test" ] || [ ! -d "$T/aars/main/$(basename "$(dirname "$aar")")" ] || continue
        dir="${aar%.aar}"
        [ -d "$dir" ] || unzip -q -o "$aar" -d "$dir"
        # unzip exits 11 where a jar has no META-INF to leave out.
        for jar in "$dir"/classes.jar "$dir"/libs/*.jar; do
            [ ! -e "$jar" ] || unzip -q -o "$jar" -d "$2" -x 'META-INF/*' || [ $? = 11 ]
        done
    done
}
unpack "$T/aars/main" "$T/classes"
unpack "$T/aars/test" "$T/test-classes"

res=() pkgs="androidx.media"
for dir in "$T"/aars/main/*/*/; do
    [ -d "$dir/res" ] && res+=(-S "$dir/res")
    pkg=$(grep -o 'package="[^"]*"' "$dir/AndroidManifest.xml" | head -1 | cut -d'"' -f2)
    # androidx.cardview.R is part of the sources already.
    [ -n "$pkg" ] && [ "$pkg" != androidx.cardview ] && pkgs="$pkgs:$pkg"
done

aapt package -f -m --auto-add-overlay -M src/main/AndroidManifest.xml -S src/main/res "${res[@]}" \
    -A src/main/assets -I /usr/share/android-framework-res/framework-res.apk \
    --extra-packages "$pkgs" -J "$T/generated-sources/r" -F "$T/resources.ap_"

cat > "$T/test-classes/com/android/tools/test_config.properties" <<PROPS
android_merged_manifest=$PWD/src/main/AndroidManifest.xml
android_resource_apk=$T/resources.ap_
android_custom_package=com.candid.aian
PROPS
