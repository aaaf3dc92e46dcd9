#!/usr/bin/env bash
# Unpacks the support library's aar files (their classes into target/classes) and runs Debian's
# aapt once over the app's resources and every library's resources, making R and the compiled
# resource package that Robolectric loads.
set -euo pipefail
cd "$(dirname "$0")/.."
aars=target/aar
mkdir -p target/classes target/generated-sources/r target/res
res_args=() packages=()
for aar in "$aars"/*.aar; do
    name=$(basename "$aar" .aar)
    dir="$aars/$name"
    rm -rf "$dir" && mkdir -p "$dir" && unzip -qo "$aar" -d "$dir"
    # Robolectric's own aar files are test-only: surefire takes the monitor's jar as it is.
    [[ $name == monitor || $name == espresso-idling-resource ]] && continue
    [[ -f $dir/classes.jar ]] && unzip -qo "$dir/classes.jar" -d target/classes
    if [[ -d $dir/res ]] && [[ -n $(ls -A "$dir/res") ]]; then
        res_args+=(-S "$dir/res")
        packages+=("$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$dir/AndroidManifest.xml" | head -n 1)")
    fi
done
extra=$(IFS=:; echo "${packages[*]}")
aapt package -f -m --auto-add-overlay \
    -J target/generated-sources/r \
    -M src/main/AndroidManifest.xml \
    -S src/main/res "${res_args[@]}" \
    --extra-packages "$extra" \
    -A src/main/assets \
    -I /usr/share/android-framework-res/framework-res.apk \
    -F target/res/resources.ap_
