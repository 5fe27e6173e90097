#!/usr/bin/env bash
# Unpacks the support-library AARs (classes into target/classes, test AARs into target/test-aar-classes)
# and makes R and target/resources.ap_ from src/main/res and each AAR's res with Debian's aapt.
set -euo pipefail
FRAMEWORK="$1"
T=target
mkdir -p "$T/classes" "$T/test-aar-classes" "$T/generated-sources/r" "$T/aar-x"
res_args=(); pkgs=()
unpack() { # aar, classes dir, collect res?
  local aar="$1" out="$2" name dir
  name=$(basename "$aar" .aar); dir="$T/aar-x/$name"
  rm -rf "$dir"; mkdir -p "$dir"; unzip -q -o "$aar" -d "$dir"
  [ -f "$dir/classes.jar" ] && unzip -q -o "$dir/classes.jar" -d "$out" -x 'META-INF/*'
  if [ "$3" = yes ]; then
    [ -d "$dir/res" ] && res_args+=(-S "$dir/res")
    pkgs+=("$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$dir/AndroidManifest.xml" | head -1)")
  fi
}
for a in "$T"/aar/*.aar; do unpack "$a" "$T/classes" yes; done
for a in "$T"/test-aar/*.aar; do [ -e "$a" ] && unpack "$a" "$T/test-aar-classes" no; done
extra=$(IFS=:; echo "${pkgs[*]}")
aapt package -f -m --auto-add-overlay -M src/main/AndroidManifest.xml -S src/main/res "${res_args[@]}" \
  $( [ -d src/main/assets ] && echo -A src/main/assets ) -I "$FRAMEWORK" -J "$T/generated-sources/r" --extra-packages "$extra" -F "$T/resources.ap_"
