#!/usr/bin/env bash
# Run by Maven in generate-sources, after copy-dependencies has put the AARs into target/aar
# (main) and target/aar-test (test). Unpacks each AAR, puts its classes.jar on the class path
# (target/classes or target/test-classes), links the app's resources with the AARs' res/ through
# aapt against the given framework-res.apk into R.java and a resources apk, and writes the
# test_config.properties by which Robolectric finds the app.
set -euo pipefail
framework_res=$1
top=$(pwd)
t=$top/target
res_args=()
packages=()

unpack() { # aar, class output folder
    local dir=${1%.aar}
    rm -rf "$dir" && mkdir -p "$dir" "$2"
    unzip -q -o "$1" -d "$dir"
    unzip -q -o "$dir/classes.jar" -d "$2"
}

for aar in "$t"/aar/*.aar; do
    unpack "$aar" "$t/classes"
    dir=${aar%.aar}
    if [ -d "$dir/res" ] && [ -n "$(ls -A "$dir/res")" ]; then res_args+=(-S "$dir/res"); fi
    if [ -s "$dir/R.txt" ]; then
        packages+=("$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$dir/AndroidManifest.xml" | head -n 1)")
    fi
done
for aar in "$t"/aar-test/*.aar; do unpack "$aar" "$t/test-classes"; done

mkdir -p "$t/generated-sources/r"
extra=$(IFS=:; echo "${packages[*]}")
aapt package -f -m --auto-add-overlay --extra-packages "$extra" \
    -I "$framework_res" -M "$top/src/main/AndroidManifest.xml" \
    -S "$top/src/main/res" "${res_args[@]}" -A "$top/src/main/assets" \
    -J "$t/generated-sources/r" -F "$t/resources.ap_"

mkdir -p "$t/test-classes/com/android/tools"
cat > "$t/test-classes/com/android/tools/test_config.properties" <<EOF
android_merged_manifest=$top/src/main/AndroidManifest.xml
android_resource_apk=$t/resources.ap_
android_custom_package=co.zalbero.photofriend
EOF
