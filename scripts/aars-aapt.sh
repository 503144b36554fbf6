#!/usr/bin/env bash
# Run by Maven (generate-sources) in the project dir, after maven-dependency-plugin copied all
# AARs to target/aar/all and the compile/runtime ones also to target/aar/main.
# - AAR classes -> target/classes (test-only AARs -> target/aar/test-classes)
# - R.java for the app and for every AAR package with resources -> target/generated-sources/r
# - app + AAR resources compiled into target/resources.ap_ (read by Robolectric)
set -euo pipefail
FRAMEWORK_RES=/usr/share/android-framework-res/framework-res.apk
if ! command -v aapt >/dev/null || ! command -v unzip >/dev/null || [ ! -f "$FRAMEWORK_RES" ]; then
  echo "aars-aapt.sh: installing Debian packages aapt android-framework-res unzip"
  apt-get update -qq && DEBIAN_FRONTEND=noninteractive apt-get install -y -qq aapt android-framework-res unzip >/dev/null
fi
T=target; RES=(-S src/main/res); PKGS=()
mkdir -p "$T/classes" "$T/aar/test-classes" "$T/generated-sources/r"
for aar in "$T"/aar/all/*.aar; do
  name=$(basename "$aar" .aar); d=$T/aar/unpacked/$name
  classes=$T/classes; [ -e "$T/aar/main/$name.aar" ] || classes=$T/aar/test-classes
  rm -rf "$d"; mkdir -p "$d"; unzip -qo "$aar" -d "$d"
  for jar in "$d"/classes.jar "$d"/libs/*.jar; do
    if [ -f "$jar" ]; then unzip -qqo "$jar" -d "$classes" -x META-INF/MANIFEST.MF >/dev/null 2>&1 || true; fi
  done
  if [ "$classes" != "$T/classes" ]; then continue; fi
  if [ -d "$d/res" ]; then RES+=(-S "$d/res"); fi
  pkg=$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$d/AndroidManifest.xml" | head -1)
  # android.support.transition.R is the first commit's own, in src/main/java: not generated
  if [ -s "$d/R.txt" ] && [ "$pkg" != android.support.transition ]; then PKGS+=("$pkg"); fi
done
ASSETS=(); if [ -d src/main/assets ]; then ASSETS=(-A src/main/assets); fi
aapt package -f -m --auto-add-overlay -I "$FRAMEWORK_RES" -M src/main/AndroidManifest.xml \
  "${RES[@]}" "${ASSETS[@]}" --extra-packages "$(IFS=:; echo "${PKGS[*]}")" \
  -J "$T/generated-sources/r" -F "$T/resources.ap_"
