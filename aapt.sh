#!/usr/bin/env bash
# Called by exec-maven-plugin in generate-sources: aapt.sh <basedir> <build dir>
# In:  target/aar/{main,test}.txt  (':'-separated .aar paths from dependency:build-classpath, resolution order)
# Out: target/generated-sources/aapt/**/R.java  (app R + one R per AAR package, same ids)
#      target/AndroidManifest.xml               (app manifest + <application> children of every AAR manifest)
#      target/resources.ap_                     (binary resources for Robolectric)
#      target/classes, target/test-classes      (classes.jar + libs/*.jar of main / test-only AARs, unzipped)
#      target/test-classes/com/android/tools/test_config.properties
set -euo pipefail
B=$1; T=$2
FW=/usr/share/android-framework-res/framework-res.apk
APP_MANIFEST=$B/src/main/AndroidManifest.xml
MANIFEST=$T/AndroidManifest.xml
GEN=$T/generated-sources/aapt
command -v aapt >/dev/null && [ -f "$FW" ] || { echo "need: apt-get install aapt android-framework-res" >&2; exit 1; }
rm -rf "$GEN" "$T/aar/x"
mkdir -p "$GEN" "$T/aar/x" "$T/classes" "$T/test-classes/com/android/tools"

app_pkg=$(grep -o 'package="[^"]*"' "$APP_MANIFEST" | head -1 | cut -d'"' -f2)
: > "$T/aar/manifest-parts.xml"
app_children() { # print what is inside <application>...</application> of manifest $1, comments removed
  awk 'BEGIN { RS = "\001" } {
    s = $0
    while (match(s, /<!--([^-]|-[^-])*-->/)) s = substr(s, 1, RSTART - 1) substr(s, RSTART + RLENGTH)
    if (!match(s, /<application[^>]*>/)) exit
    if (substr(s, RSTART, RLENGTH) ~ /\/>$/) exit
    s = substr(s, RSTART + RLENGTH); e = index(s, "</application>")
    if (e) print substr(s, 1, e - 1)
  }' "$1"
}
res=(-S "$B/src/main/res")   # aapt: the first -S wins, so app resources first, then AARs in resolution order
pkgs=()
unpack() { # $1 list file, $2 class dir, $3 1 = also take resources
  local f d p j
  [ -s "$1" ] || return 0
  for f in $(tr ':' ' ' < "$1"); do
    d=$T/aar/x/$(basename "$f" .aar)
    mkdir -p "$d"; unzip -qo "$f" -d "$d"
    for j in "$d/classes.jar" "$d"/libs/*.jar; do
      [ -f "$j" ] && unzip -qo "$j" -d "$2" -x 'META-INF/MANIFEST.MF' >/dev/null 2>&1 || true
    done
    if [ "$3" = 1 ]; then
      [ -d "$d/res" ] && [ -n "$(ls -A "$d/res")" ] && res+=(-S "$d/res")
      p=$(grep -o 'package="[^"]*"' "$d/AndroidManifest.xml" | head -1 | cut -d'"' -f2)
      [ -n "$p" ] && [ "$p" != "$app_pkg" ] && pkgs+=("$p")
      app_children "$d/AndroidManifest.xml" >> "$T/aar/manifest-parts.xml"
    fi
  done
}
unpack "$T/aar/main.txt" "$T/classes" 1
unpack "$T/aar/test.txt" "$T/test-classes" 0
# minimal manifest merge: library activities/services/meta-data (e.g. com.google.android.gms.version) go into
# the app's <application>; no tools:* rules, no uses-permission, ${applicationId} substituted
awk -v parts="$T/aar/manifest-parts.xml" '/<\/application>/ { while ((getline l < parts) > 0) print l } { print }' \
  "$APP_MANIFEST" | sed "s/\${applicationId}/$app_pkg/g" > "$MANIFEST"

# (play-services-base's drawable-watch-v20 overlays draw harmless "nothing matches overlay file" notes)
if ! aapt package -f -m --auto-add-overlay -M "$MANIFEST" -I "$FW" "${res[@]}" \
    --extra-packages "$(printf '%s\n' "${pkgs[@]}" | sort -u | paste -sd:)" \
    -J "$GEN" -F "$T/resources.ap_" > "$T/aar/aapt.log" 2>&1; then
  cat "$T/aar/aapt.log" >&2; exit 1
fi
grep -v 'for flavor watch-v20' "$T/aar/aapt.log" || true

cat > "$T/test-classes/com/android/tools/test_config.properties" <<PROPS
android_merged_manifest=$MANIFEST
android_merged_assets=$B/src/main/assets
android_resource_apk=$T/resources.ap_
android_custom_package=$app_pkg
PROPS
