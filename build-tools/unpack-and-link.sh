#!/usr/bin/env bash
# Puts the AARs' classes on the class path and makes R and the resources file with Debian's aapt.
# Run by Maven (antrun, generate-sources) from the project root; $1 is framework-res.apk.
set -euo pipefail
t=target
mkdir -p $t/aars $t/test-aars $t/classes $t/test-classes $t/generated-sources/r
unpack() { unzip -qo "$1" -d "$2" -x 'META-INF/*'; }
for f in $t/libs/*.aar $t/test-libs/*.aar; do
  case $f in */test-libs/*) d=$t/test-aars c=$t/test-classes ;; *) d=$t/aars c=$t/classes ;; esac
  d=$d/$(basename "$f" .aar)
  unzip -qo "$f" -d "$d"
  [ ! -f "$d/classes.jar" ] || unpack "$d/classes.jar" $c
done
for f in $t/libs/*.jar; do unpack "$f" $t/classes; done
res=() pkgs=()
for d in $t/aars/*; do
  [ -d "$d/res" ] || continue
  res+=(-S "$d/res")
  pkgs+=("$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$d/AndroidManifest.xml" | head -1)")
done
aapt package -f -m -J $t/generated-sources/r -M src/main/AndroidManifest.xml -S src/main/res "${res[@]}" \
  --auto-add-overlay --extra-packages "$(IFS=:; echo "${pkgs[*]}")" -I "$1" -F $t/namazdayim.ap_
