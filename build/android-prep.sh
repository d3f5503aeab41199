#!/usr/bin/env bash
# Android build step that Maven lacks: unpacks the AARs that the dependency plugin copied into
# target/aars (and target/test-aars), puts their classes on the class path, and links the app's
# resources with theirs through Debian's aapt, which writes com.emw.arnix.R (and the libraries'
# R classes) to target/generated-sources/r and the resource table to target/resources.ap_.
set -euo pipefail
base=$(cd "$(dirname "$0")/.." && pwd)
t=$base/target
rm -rf "$t/aar" "$t/generated-sources/r"
mkdir -p "$t/aar" "$t/generated-sources/r" "$t/classes" "$t/test-classes"

unpack() { # aar, folder its classes go to
  local d=$t/aar/$(basename "$1" .aar)
  unzip -qo "$1" -d "$d"
  if [ -f "$d/classes.jar" ]; then unzip -qo "$d/classes.jar" -d "$2"; fi
}

res=() pkgs=()
for a in "$t"/aars/*.aar; do
  unpack "$a" "$t/classes"
  d=$t/aar/$(basename "$a" .aar)
  if [ -d "$d/res" ] && [ -n "$(ls -A "$d/res")" ]; then
    # Debian's aapt wants ids declared as items
    find "$d/res" -path '*/values*' -name '*.xml' -exec sed -i -E \
      's#<id name="([^"]+)"[[:space:]]*/>#<item type="id" name="\1"/>#g; s#<id name="([^"]+)"[[:space:]]*>[[:space:]]*</id>#<item type="id" name="\1"/>#g' {} +
    res+=(-S "$d/res")
    pkgs+=("$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$d/AndroidManifest.xml" | head -1)")
  fi
done
for a in "$t"/test-aars/*.aar; do [ -e "$a" ] && unpack "$a" "$t/test-classes"; done

extra=$(IFS=:; echo "${pkgs[*]}")
aapt package -f -m --auto-add-overlay --extra-packages "$extra" \
  -J "$t/generated-sources/r" -M "$base/src/main/AndroidManifest.xml" \
  -S "$base/src/main/res" "${res[@]}" \
  -I /usr/share/android-framework-res/framework-res.apk -F "$t/resources.ap_"
