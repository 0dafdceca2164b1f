#!/usr/bin/env bash
# Build step run by Maven (generate-sources): unpacks the AARs that copy-dependencies put under
# target/aars (classes into target/classes, resources for aapt), has Debian's aapt make R and the
# resources apk from src/main/res, the AARs' res, the manifest and src/main/assets, and copies
# src/main/java into target/compile-src less the files that pom.xml's sources.left.out names.
# Arguments: target directory, framework-res.apk, the files left out (paths under src/main/java).
set -euo pipefail
target=$1 framework=$2 left_out=$3
mkdir -p "$target/aar" "$target/classes" "$target/generated-sources/r"
res_dirs=() packages=()
for aar in $(cd "$target/aars" && find . -name '*.aar' | sort); do
  dir="$target/aar/${aar%.aar}"
  if [ ! -f "$dir/.done" ]; then
    rm -rf "$dir" && mkdir -p "$dir"
    unzip -q -o "$target/aars/$aar" -d "$dir"
    # aapt v1 rejects the AAPT2-era <id name="x"/> form.
    [ -d "$dir/res/values" ] && sed -i 's/<id name="\([^"]*\)"\s*\/>/<item type="id" name="\1"\/>/g' "$dir"/res/values/*.xml
    for jar in "$dir/classes.jar" "$dir"/libs/*.jar; do
      [ -f "$jar" ] && unzip -q -o "$jar" -d "$target/classes" -x 'META-INF/*'
    done
    touch "$dir/.done"
  fi
  if [ -d "$dir/res" ] && [ -n "$(ls -A "$dir/res")" ]; then
    res_dirs+=(-S "$dir/res")
    packages+=("$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$dir/AndroidManifest.xml" | head -1)")
  fi
done
mkdir -p src/main/res src/main/assets
extra=$(IFS=:; echo "${packages[*]}")
aapt package -f -m --auto-add-overlay \
  -M src/main/AndroidManifest.xml -S src/main/res "${res_dirs[@]}" -A src/main/assets \
  -I "$framework" --extra-packages "$extra" \
  -J "$target/generated-sources/r" -F "$target/resources.ap_"
rm -rf "$target/compile-src"
cp -r src/main/java "$target/compile-src"
for f in $left_out; do rm -rf "$target/compile-src/$f"; done
