#!/usr/bin/env bash
# Build step (generate-sources): unpacks the AARs that maven-dependency-plugin copied to
# target/aars/{main,test}, puts their classes on the class paths (target/classes or
# target/test-classes), and runs Debian's aapt over the app's res and the AARs' res to make R.java
# (target/generated-sources/r) and the resource apk that Robolectric loads (target/resources.ap_).
set -euo pipefail
target=$1
root=$(cd "$(dirname "$0")/.." && pwd)
framework=/usr/share/android-framework-res/framework-res.apk
res_dirs=(-S "$root/src/main/res")
packages=()

for scope in main test; do
    classes=$target/classes
    [ "$scope" = test ] && classes=$target/test-classes
    mkdir -p "$classes"
    for aar in "$target/aars/$scope"/*.aar; do
        [ -e "$aar" ] || continue
        [ "$scope" = test ] && [ -e "$target/aars/main/$(basename "$aar")" ] && continue
        dir=$target/aars/unpacked/$(basename "$aar" .aar)
        if [ ! -e "$dir/.stamp" ] || [ ! -e "$classes/.$(basename "$aar").stamp" ]; then
            rm -rf "$dir" && mkdir -p "$dir"
            (cd "$dir" && jar xf "$aar")
            for jar in "$dir"/classes.jar "$dir"/libs/*.jar; do
                [ -e "$jar" ] && (cd "$classes" && jar xf "$jar")
            done
            rm -rf "$classes/META-INF"
            touch "$dir/.stamp" "$classes/.$(basename "$aar").stamp"
        fi
        if [ "$scope" = main ] && [ -d "$dir/res" ] && [ -n "$(ls -A "$dir/res")" ]; then
            res_dirs+=(-S "$dir/res")
            packages+=("$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$dir/AndroidManifest.xml" | head -1)")
        fi
    done
done

extra=$(IFS=:; echo "${packages[*]}")
mkdir -p "$target/r-new" "$target/generated-sources/r" "$target/tmp"
aapt package -f -m --auto-add-overlay --no-version-vectors \
    -M "$root/src/main/AndroidManifest.xml" -I "$framework" "${res_dirs[@]}" \
    ${extra:+--extra-packages "$extra"} \
    -J "$target/r-new" -F "$target/resources.ap_"
# copy R.java only when it changed, so that a warm build recompiles nothing
(cd "$target/r-new" && find . -name R.java) | while read -r file; do
    if ! cmp -s "$target/r-new/$file" "$target/generated-sources/r/$file"; then
        mkdir -p "$(dirname "$target/generated-sources/r/$file")"
        cp "$target/r-new/$file" "$target/generated-sources/r/$file"
    fi
done
