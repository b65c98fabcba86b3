#!/usr/bin/env bash
# Takes the classes out of the support AARs (Maven puts no AAR on a class path) and runs
# Debian's aapt over the app's resources and the AARs' resources, giving R.java and resources.ap_.
set -euo pipefail
target="$1"
base="$(cd "$(dirname "$0")/.." && pwd)"
aars="$target/aar"
mkdir -p "$target/classes" "$target/test-classes" "$target/generated-sources/r"

unpack() { # $1: aar file, $2: class output folder
    local name dir
    name="$(basename "$1" .aar)"
    dir="$aars/x/$name"
    if [ ! -d "$dir" ] || [ "$1" -nt "$dir" ]; then
        rm -rf "$dir" && mkdir -p "$dir" && unzip -q -o "$1" -d "$dir"
    fi
    if [ -f "$dir/classes.jar" ]; then
        (cd "$2" && unzip -q -o "$dir/classes.jar")
    fi
}

for aar in "$aars"/main/*.aar; do
    unpack "$aar" "$target/classes"
done
for aar in "$aars"/test/*.aar; do
    [ -f "$aars/main/$(basename "$aar")" ] || unpack "$aar" "$target/test-classes"
done

res=()
for lib in com.android.support.design com.android.support.appcompat-v7 com.android.support.recyclerview-v7 \
           com.android.support.cardview-v7 com.android.support.coordinatorlayout com.android.support.transition \
           com.android.support.support-compat; do
    [ -d "$aars/x/$lib/res" ] && res+=(-S "$aars/x/$lib/res")
done

aapt package -f -m --auto-add-overlay --no-version-vectors \
    -M "$base/src/main/AndroidManifest.xml" \
    -I /usr/share/android-framework-res/framework-res.apk \
    -S "$base/src/main/res" "${res[@]}" \
    $( [ -d "$base/src/main/assets" ] && echo -A "$base/src/main/assets" ) \
    --extra-packages android.support.v7.appcompat:android.support.v7.cardview:android.support.coordinatorlayout:android.support.design:android.support.v7.recyclerview:android.support.compat:android.support.transition \
    -J "$target/generated-sources/r" -F "$target/resources.ap_"
