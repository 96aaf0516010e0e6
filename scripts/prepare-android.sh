#!/usr/bin/env bash
# Unpacks the AAR and apklib libraries that Maven copied to target/libraries and runs aapt once
# over the app's and the libraries' resources: R classes for every package, the resource table
# Robolectric loads, and the test_config.properties that points Robolectric at them.
set -euo pipefail
base=$(cd "$(dirname "$0")/.." && pwd)
target="$base/target"
work="$target/libraries/unpacked"
rm -rf "$work" "$target/generated-sources/r" "$target/generated-sources/apklib"
mkdir -p "$work" "$target/classes" "$target/test-classes/com/android/tools" \
    "$target/generated-sources/r" "$target/generated-sources/apklib"

packages=()
res_args=()
unpack() { # archive, class output folder
    local name dir
    name=$(basename "$1")
    dir="$work/${name%.*}"
    unzip -q -o "$1" -d "$dir"
    if [ -f "$dir/classes.jar" ]; then unzip -q -o "$dir/classes.jar" -d "$2"; fi
    for jar in "$dir"/libs/*.jar; do [ -f "$jar" ] && unzip -q -o "$jar" -d "$2"; done
    if [ -d "$dir/src" ]; then
        cp -r "$dir/src/." "$target/generated-sources/apklib/"
    fi
    if [ -f "$dir/AndroidManifest.xml" ]; then
        packages+=("$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$dir/AndroidManifest.xml" | head -n 1)")
    fi
    if [ -d "$dir/res" ]; then res_args+=(-S "$dir/res"); fi
}

for lib in "$target"/libraries/main/*; do unpack "$lib" "$target/classes"; done
for lib in "$target"/libraries/test/*.aar; do
    [ -e "$target/libraries/main/$(basename "$lib")" ] || unpack "$lib" "$target/test-classes"
done
# These use android.util.FloatMath, which Android no longer has.
find "$target/generated-sources/apklib" -name 'PullToRefreshWebView*.java' -delete

extra=$(printf '%s\n' "${packages[@]}" | grep -v '^com.gardeza.hasher$' | sort -u | paste -sd: -)
aapt package -f -m --auto-add-overlay \
    -M "$base/src/main/AndroidManifest.xml" \
    -I /usr/share/android-framework-res/framework-res.apk \
    -S "$base/src/main/res" "${res_args[@]}" \
    -A "$base/src/main/assets" \
    --extra-packages "$extra" \
    -J "$target/generated-sources/r" \
    -F "$target/resources.ap_"

cat > "$target/test-classes/com/android/tools/test_config.properties" <<PROPS
android_merged_manifest=$base/src/main/AndroidManifest.xml
android_resource_apk=$target/resources.ap_
android_custom_package=com.gardeza.hasher
PROPS
