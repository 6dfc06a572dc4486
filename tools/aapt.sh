#!/usr/bin/env bash
# Android build step for Maven: unpacks the AARs that maven-dependency-plugin copied to
# <target>/aar, puts their classes on the class path (<target>/classes), and runs Debian's aapt on
# the app's resources and theirs to write R.java and the resource APK that Robolectric loads.
set -euo pipefail
target=$1
rm -rf "$target/aar-unpacked" "$target/generated-sources/r"
mkdir -p "$target/aar-unpacked" "$target/classes" "$target/generated-sources/r"
res=()
packages=()
for aar in "$target"/aar/*.aar; do
  dir="$target/aar-unpacked/$(basename "$aar" .aar)"
  unzip -qo "$aar" -d "$dir"
  for jar in "$dir"/classes.jar "$dir"/libs/*.jar; do
    [ -f "$jar" ] && unzip -qo "$jar" -d "$target/classes"
  done
  if [ -n "$(ls -A "$dir/res" 2>/dev/null)" ]; then
    # aapt v1 wants <item type="id" name="x"/> where newer tools write <id name="x"/>
    find "$dir/res" -path '*/values*/*.xml' -exec sed -i -E 's#<id name="([^"]*)"\s*/>#<item type="id" name="\1"/>#g' {} +
    res+=(-S "$dir/res")
    packages+=("$(sed -n -E 's/.*package="([^"]*)".*/\1/p' "$dir/AndroidManifest.xml" | head -n 1)")
  fi
done
aapt package -f -m --auto-add-overlay --extra-packages "$(IFS=:; echo "${packages[*]}")" \
  -M src/main/AndroidManifest.xml -S src/main/res "${res[@]}" -A src/main/assets \
  -I /usr/share/android-framework-res/framework-res.apk \
  -F "$target/resources.apk" -J "$target/generated-sources/r"
