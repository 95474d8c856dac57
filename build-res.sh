#!/usr/bin/env bash
# Resource step of the Maven build (generate-sources): unpacks the AARs that Maven copied, links
# every resource with Debian's aapt2 and writes Robolectric's test_config.properties.
set -euo pipefail
cd "$(dirname "$0")"
T=$PWD/target
AAPT2=/usr/lib/android-sdk/build-tools/debian/aapt2
FRAMEWORK=/usr/share/android-framework-res/framework-res.apk
CONFIG=$T/test-classes/com/android/tools/test_config.properties

if [ ! -x "$AAPT2" ] || [ ! -f "$FRAMEWORK" ]; then
    (apt-get update -qq && apt-get install -y -qq aapt android-framework-res) >/dev/null
fi

if [ -f "$CONFIG" ] && [ -z "$(find src/main/res src/main/AndroidManifest.xml pom.xml "$0" -newer "$CONFIG" | head -1)" ]; then
    exit 0
fi

rm -rf "$T/aar/x" "$T/res"
mkdir -p "$T/aar/x" "$T/res/compiled" "$T/res/gen" "$T/classes" "$T/test-classes"
links=()
packages=()
for aar in "$T"/aar/all/*.aar; do
    name=$(basename "$aar" .aar)
    dir=$T/aar/x/$name
    unzip -qo "$aar" -d "$dir"
    dest=$T/test-classes
    [ -f "$T/aar/main/$name.aar" ] && dest=$T/classes
    for jar in "$dir"/classes.jar "$dir"/libs/*.jar; do
        [ -f "$jar" ] && unzip -qo "$jar" -d "$dest" -x 'META-INF/*'
    done
    [ "$dest" = "$T/classes" ] || continue
    if [ -d "$dir/res" ] && [ -n "$(ls -A "$dir/res")" ]; then
        "$AAPT2" compile --dir "$dir/res" -o "$T/res/compiled/$name.zip"
        links+=(-R "$T/res/compiled/$name.zip")
    fi
    if [ -s "$dir/R.txt" ]; then
        packages+=("$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$dir/AndroidManifest.xml" | head -1)")
    fi
done

"$AAPT2" compile --dir src/main/res -o "$T/res/compiled/app.zip"
"$AAPT2" link -I "$FRAMEWORK" --manifest src/main/AndroidManifest.xml --auto-add-overlay \
    "${links[@]}" -R "$T/res/compiled/app.zip" -o "$T/res/resources.ap_" \
    --java "$T/res/gen" --extra-packages "$(IFS=:; echo "${packages[*]}")"

# The app's R is the first commit's R.java; the libraries' R classes are compiled here.
rm -rf "$T/res/gen/com/cymenix/worktasks"
find "$T/res/gen" -name R.java > "$T/res/sources.txt"
javac -nowarn -d "$T/classes" @"$T/res/sources.txt"

mkdir -p "$(dirname "$CONFIG")"
cat > "$CONFIG" <<EOF
android_resource_apk=$T/res/resources.ap_
android_merged_manifest=$PWD/src/main/AndroidManifest.xml
android_merged_assets=$PWD/src/main/assets
android_custom_package=com.cymenix.worktasks
EOF
