#!/usr/bin/env bash
# Unpacks the AAR dependencies (classes and resources) and makes R and the resource table with aapt.
# $1 = project folder, $2 = build folder.
set -euo pipefail
base="$1"
target="$2"
rm -rf "$target/aar"
mkdir -p "$target/aar" "$target/classes" "$target/test-classes" "$target/generated-sources/r" "$target/aapt"

res_args=()
packages=()
n=0
unpack() { # list file, classes folder
    while read -r f || [ -n "$f" ]; do
        [ -n "$f" ] || continue
        n=$((n + 1))
        dir="$target/aar/$(printf '%03d' "$n")-$(basename "$f" .aar)"
        mkdir -p "$dir"
        (cd "$dir" && jar xf "$f")
        for j in "$dir/classes.jar" "$dir"/libs/*.jar; do
            [ -f "$j" ] && (cd "$2" && jar xf "$j")
        done
        rm -rf "$2/META-INF"
        if [ "$2" = "$target/classes" ]; then
            [ -d "$dir/res" ] && res_args+=(-S "$dir/res")
            packages+=("$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$dir/AndroidManifest.xml" | head -n 1)")
        fi
    done < <(tr ":" "\n" < "$1")
}
unpack "$target/aars.txt" "$target/classes"
unpack "$target/test-aars.txt" "$target/test-classes"

extra=$(IFS=:; echo "${packages[*]}")
aapt package -f -m --auto-add-overlay \
    -M "$base/src/main/AndroidManifest.xml" \
    -I /usr/share/android-framework-res/framework-res.apk \
    -S "$base/src/main/res" "${res_args[@]}" \
    --extra-packages "$extra" \
    -J "$target/generated-sources/r" -F "$target/aapt/resources.ap_"
