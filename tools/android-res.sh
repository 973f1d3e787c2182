#!/bin/sh
# Called by Maven (exec-maven-plugin, phase generate-sources) after maven-dependency-plugin
# copied the AARs to target/aar/main (compile/runtime scope) and target/aar/test (test scope).
#  1. unpacks each AAR's classes.jar (+ libs/*.jar) into target/classes or target/test-classes,
#     so Maven's own class paths (compile, test) see them without further plumbing;
#  2. runs aapt (Debian package aapt) over src/main/res + every AAR's res, making
#     target/resources.ap_ (resources.arsc + binary manifest + res + assets) and R.java
#     for the app and for every AAR package that has resources (--extra-packages);
#  3. writes com/android/tools/test_config.properties for Robolectric's binary resource mode.
# usage: android-res.sh <basedir> <build directory> <assets dir>
set -eu
B=$1
T=$2
ASSETS=$3
FW=${ANDROID_FRAMEWORK_RES:-/usr/share/android-framework-res/framework-res.apk}
X=$T/aar-unpacked
GEN=$T/generated-sources/r
STAMP=$X/.done
APP_PKG=$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$B/src/main/AndroidManifest.xml" | head -n 1)

# Robolectric 4.18.1 reads exactly these three keys (DefaultManifestFactory)
mkdir -p "$T/test-classes/com/android/tools"
cat > "$T/test-classes/com/android/tools/test_config.properties" <<EOF
android_merged_manifest=$B/src/main/AndroidManifest.xml
android_resource_apk=$T/resources.ap_
android_custom_package=$APP_PKG
EOF

# Skip when nothing changed since the last run (AARs, manifest, res, assets, this script).
if [ -f "$STAMP" ] && [ -z "$(find "$T/aar" "$B/src/main/AndroidManifest.xml" "$B/src/main/res" "$ASSETS" "$0" -newer "$STAMP" 2>/dev/null | head -n 1)" ]; then
  echo "android-res: up to date"
  exit 0
fi

command -v aapt >/dev/null || { echo "aapt missing: apt-get install -y aapt android-framework-res" >&2; exit 1; }
[ -f "$FW" ] || { echo "$FW missing: apt-get install -y android-framework-res" >&2; exit 1; }

rm -rf "$X" "$GEN"
mkdir -p "$X" "$GEN" "$T/classes"

RES_ARGS=""
PKGS=""
for scope in main test; do
  if [ "$scope" = main ]; then out=$T/classes; else out=$T/test-classes; fi
  for aar in "$T/aar/$scope"/*.aar; do
    [ -e "$aar" ] || continue
    d=$X/$(basename "$aar" .aar)
    mkdir -p "$d"
    unzip -q -o "$aar" -d "$d"
    for jar in "$d/classes.jar" "$d"/libs/*.jar; do
      [ -f "$jar" ] || continue
      unzip -q -o "$jar" -d "$out"
    done
    [ -d "$d/res" ] && RES_ARGS="$RES_ARGS -S $d/res"
    # a library reads its own R class at run time: generate it if the AAR declares resources
    if [ -s "$d/R.txt" ]; then
      PKGS="$PKGS:$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$d/AndroidManifest.xml" | head -n 1)"
    fi
  done
done

# aapt from Android 10 rejects two newer constructs that AndroidX values.xml files use:
#  <id name="x"/>  (aapt2 shorthand)  -> <item type="id" name="x"/>
#  <attr name="android:lStar"/> in declare-styleable ColorStateListItem (API 31 attr, unknown
#  to framework-res.apk of API 29) -> dropped; the R field is re-added below as an alias.
for f in "$X"/*/res/values*/*.xml; do
  [ -f "$f" ] || continue
  sed -i -E 's#<id name="([^"]+)" */>#<item type="id" name="\1"/>#g; /<attr name="android:lStar" *\/>/d' "$f"
done

# framework-res.apk is API 29: it has no foregroundServiceType "specialUse" (API 34), so aapt gets a
# copy of the manifest without it (Robolectric reads the manifest itself).
mkdir -p "$T/aapt-manifest"
sed 's/ android:foregroundServiceType="specialUse"//' "$B/src/main/AndroidManifest.xml" > "$T/aapt-manifest/AndroidManifest.xml"

# shellcheck disable=SC2086
aapt package -f -m --auto-add-overlay \
  -M "$T/aapt-manifest/AndroidManifest.xml" \
  -S "$B/src/main/res" $RES_ARGS \
  -A "$ASSETS" \
  -I "$FW" \
  -J "$GEN" \
  --extra-packages "${PKGS#:}" \
  -F "$T/resources.ap_"

# androidx.core reads R.styleable.ColorStateListItem_android_lStar on API 31+; keep the field
# (pointing at the app:lStar slot) so that code path does not die with NoSuchFieldError.
if [ -f "$GEN/androidx/core/R.java" ] && ! grep -q 'ColorStateListItem_android_lStar' "$GEN/androidx/core/R.java"; then
  sed -i 's/^\(\s*\)public static \(final \)\{0,1\}int ColorStateListItem_lStar\s*=\s*\([0-9]*\);/&\n\1public static final int ColorStateListItem_android_lStar = \3;/' "$GEN/androidx/core/R.java"
fi

# src/main/java holds the app's own R.java (ids pinned by res/values/public.xml): drop aapt's copy
rm -f "$GEN/$(echo "$APP_PKG" | tr . /)/R.java"

touch "$STAMP"
echo "android-res: $(ls "$X" | wc -l) AARs, R for $APP_PKG$(echo "$PKGS" | tr ':' ' ')"
