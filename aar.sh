#!/bin/sh
# Run by the build with every AAR: classes to target/classes, all resources to target/app.apk.
set -e
cd "$(dirname "$0")"
rm -rf target/r && mkdir -p target/aar target/r
res= pkgs=
for aar in "$@"; do
  d=target/aar/$(basename "$aar" .aar)
  unzip -qo "$aar" -d "$d"
  [ ! -f "$d/classes.jar" ] || unzip -qo "$d/classes.jar" -d target/classes
  if [ -d "$d/res" ]; then
    find "$d/res" -name 'values*.xml' -exec sed -i -e 's/<id /<item type="id" /g' -e '/android:lStar/d' {} +
    res="$res -S $d/res"
  fi
  pkgs="$pkgs:$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$d/AndroidManifest.xml" | head -n 1)"
done
aapt p -fm --auto-add-overlay -M src/main/AndroidManifest.xml -S src/main/res $res \
  -I /usr/share/android-framework-res/framework-res.apk -F target/app.apk -J target/r \
  --extra-packages "${pkgs#:}"
find target/r -name R.java ! -path '*/com/example/*' > target/r/sources
javac -nowarn -encoding UTF-8 -d target/classes @target/r/sources
