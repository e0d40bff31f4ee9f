#!/usr/bin/env bash
# Maven's generate-sources step: unpacks the copied AARs' classes, fetches the embedded web
# assets with npm and makes R (package de.lorvenix) and target/resources.ap_ with aapt.
set -euo pipefail
target=$1
gen=$2
base=$(cd "$(dirname "$0")" && pwd)
mkdir -p "$target/classes" "$target/test-classes" "$target/assets" "$target/npm" "$gen"

res_args=()
pkgs=()
for aar in $(find "$target/aars/main" -name '*.aar' | sort); do
    dir="$target/aar/$(basename "$aar" .aar)"
    rm -rf "$dir" && mkdir -p "$dir" && unzip -qo "$aar" -d "$dir"
    for jar in "$dir"/classes.jar "$dir"/libs/*.jar; do
        [ -f "$jar" ] && unzip -qo "$jar" -d "$target/classes" -x 'META-INF/*'
    done
    # androidx resources clash with those of the support library; their classes are enough.
    case "$aar" in */androidx/*) continue ;; esac
    [ -d "$dir/res" ] && res_args+=(-S "$dir/res")
    pkgs+=("$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$dir/AndroidManifest.xml" | head -1)")
done
for aar in $(find "$target/aars/test" -name '*.aar' 2>/dev/null | sort); do
    dir="$target/aar/test-$(basename "$aar" .aar)"
    rm -rf "$dir" && mkdir -p "$dir" && unzip -qo "$aar" -d "$dir"
    [ -f "$dir/classes.jar" ] && unzip -qo "$dir/classes.jar" -d "$target/test-classes" -x 'META-INF/*'
done

cp -r "$base/src/main/assets/." "$target/assets/"
if [ ! -f "$target/assets/jquery-2.2.0.min.js" ]; then
    (cd "$target/npm" && npm pack --silent jquery@2.2.0 jquery-ui-touch-punch@0.2.3 >/dev/null)
    tar xzf "$target/npm/jquery-2.2.0.tgz" -O package/dist/jquery.min.js > "$target/assets/jquery-2.2.0.min.js"
    tar xzf "$target/npm/jquery-ui-touch-punch-0.2.3.tgz" -O package/jquery.ui.touch-punch.min.js > "$target/assets/jquery.ui.touch-punch.min.js"
fi

aapt package -f -m --auto-add-overlay -M "$base/src/main/AndroidManifest.xml" \
    -I /usr/share/android-framework-res/framework-res.apk \
    -S "$base/src/main/res" "${res_args[@]}" -A "$target/assets" \
    --extra-packages "$(IFS=:; echo "${pkgs[*]}")" --custom-package de.lorvenix \
    -J "$gen" -F "$target/resources.ap_"
