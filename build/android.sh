#!/bin/bash
# Build step run by Maven (generate-sources): Maven puts no AAR on a class path, so this unpacks the
# classes of the AARs copied to target/aars (main ones into target/classes, test-only ones into
# target/test-classes), then compiles the app's resources with theirs through aapt into R and the
# resource file that Robolectric loads.
set -euo pipefail
FRAMEWORK_RES=$1
cd "$(dirname "$0")/.."
BASE=$(pwd)
T=$BASE/target
rm -rf "$T/aars/res" "$T/generated-sources/r"
mkdir -p "$T/classes" "$T/test-classes/com/android/tools" "$T/generated-sources/r" "$T/aars/res"

unpack() {
    local aar=$1 dest=$2 tmp
    tmp=$(mktemp -d)
    unzip -q -o "$aar" -d "$tmp"
    for jar in "$tmp/classes.jar" "$tmp"/libs/*.jar; do
        [ -f "$jar" ] && unzip -q -o "$jar" -d "$dest" -x 'META-INF/*'
    done
    echo "$tmp"
}

RES_ARGS=(-S "$BASE/src/main/res")
PACKAGES=()
for aar in "$T"/aars/main/*.aar; do
    tmp=$(unpack "$aar" "$T/classes")
    if [ -d "$tmp/res" ]; then
        name=$(basename "$aar" .aar)
        cp -r "$tmp/res" "$T/aars/res/$name"
        # aapt v1 rejects the short <id name=.../> form that some AARs use.
        { grep -rl '<id name=' "$T/aars/res/$name" || true; } | xargs -r sed -i 's/<id name=/<item type="id" name=/g'
        RES_ARGS+=(-S "$T/aars/res/$name")
        PACKAGES+=("$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$tmp/AndroidManifest.xml" | head -1)")
    fi
    rm -rf "$tmp"
done
for aar in "$T"/aars/test/*.aar; do
    [ -f "$T/aars/main/$(basename "$aar")" ] && continue
    rm -rf "$(unpack "$aar" "$T/test-classes")"
done

EXTRA=$(IFS=:; echo "${PACKAGES[*]}")
aapt package -f -m --auto-add-overlay -M "$BASE/src/main/AndroidManifest.xml" -I "$FRAMEWORK_RES" \
    "${RES_ARGS[@]}" --extra-packages "$EXTRA" -J "$T/generated-sources/r" -F "$T/resources.ap_"

cat > "$T/test-classes/com/android/tools/test_config.properties" <<PROPS
android_merged_manifest=$BASE/src/main/AndroidManifest.xml
android_resource_apk=$T/resources.ap_
android_custom_package=cloud.brirenex.HOME_CARE_PATCH
PROPS
