#!/usr/bin/env bash
# Build step (generate-sources): unpacks the AAR and apklib dependencies that
# maven-dependency-plugin copied to target/aar-files, puts each AAR's classes.jar
# into target/classes, and runs Debian's aapt over our res/ and the libraries' res/:
# it writes R.java for net.obdemex.sg and each library package, and packs the
# resource APK that Robolectric reads (src/test/resources/test_config.properties).
set -euo pipefail
cd "$(dirname "$0")/.."
T=target
FRAMEWORK=/usr/share/android-framework-res/framework-res.apk
rm -rf "$T/aar" "$T/generated-sources/r"
mkdir -p "$T/aar" "$T/classes" "$T/generated-sources/r" "$T/generated-sources/apklib"
res_args=(-S src/main/res)
packages=()
for f in "$T"/aar-files/*; do
  d="$T/aar/$(basename "$f")"
  mkdir -p "$d" && unzip -q -o "$f" -d "$d"
  if [ -f "$d/classes.jar" ]; then unzip -q -o "$d/classes.jar" -d "$T/classes" ; fi
  if [ -d "$d/src" ]; then cp -r "$d/src/." "$T/generated-sources/apklib/"; fi
  if [ -d "$d/res" ] && [ -n "$(ls -A "$d/res")" ]; then
    res_args+=(-S "$d/res")
    packages+=("$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$d/AndroidManifest.xml" | head -n 1)")
  fi
done
# ViewPagerIndicator's tab and icon indicators, which the app doesn't use, don't compile against
# the current LinearLayout; the title and circle indicators that it uses do.
rm -f "$T"/generated-sources/apklib/com/viewpagerindicator/{IcsLinearLayout,TabPageIndicator,IconPageIndicator}.java
extra=$(IFS=:; echo "${packages[*]}")
aapt package -f -m --auto-add-overlay --no-version-vectors \
  -M src/main/AndroidManifest.xml "${res_args[@]}" -I "$FRAMEWORK" \
  -J "$T/generated-sources/r" --extra-packages "$extra" -F "$T/resources.apk"
