#!/usr/bin/env bash
# Unpacks the support library AARs onto the class path and runs Debian's aapt:
# R.java for the app and every AAR package, and the resource apk that Robolectric loads.
#   android-res.sh <target dir> <framework-res.apk>   (generate-sources)
#   android-res.sh <target dir> test                  (generate-test-sources: test AARs)
set -euo pipefail
target=$1
cd "$target"
unpack() { # <aar dir> <unpack dir> <classes dir>
  for aar in "$1"/*.aar; do
    [ -f "$aar" ] || continue
    dir=$2/$(basename "$aar" .aar)
    mkdir -p "$dir" "$3"
    unzip -qo "$aar" -d "$dir"
    for jar in "$dir"/classes.jar "$dir"/libs/*.jar; do
      [ -f "$jar" ] && { unzip -qo "$jar" -d "$3" -x "META-INF/*" || [ $? = 11 ]; }
    done
  done
  return 0
}
if [ "$2" = test ]; then
  unpack test-aars test-aar test-classes
  exit 0
fi
unpack aars aar classes
base=$(cd .. && pwd)
res=(-S "$base/src/main/res")
packages=()
for dir in aar/*design* aar/*appcompat* aar/*; do
  case " ${seen:-} " in *" $dir "*) continue;; esac
  seen="${seen:-} $dir"
  [ -d "$dir/res" ] && [ -n "$(ls -A "$dir/res")" ] && res+=(-S "$dir/res")
  if [ -s "$dir/R.txt" ]; then
    packages+=("$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$dir/AndroidManifest.xml" | head -1)")
  fi
done
assets=()
[ -d "$base/src/main/assets" ] && assets=(-A "$base/src/main/assets")
mkdir -p generated-sources/r
aapt package -f -m --auto-add-overlay -M "$base/src/main/AndroidManifest.xml" "${res[@]}" "${assets[@]}" \
  -I "$2" -J generated-sources/r --extra-packages "$(IFS=:; echo "${packages[*]}")" -F resources.ap_
