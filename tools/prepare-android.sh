#!/usr/bin/env bash
# Called by exec-maven-plugin in generate-sources:  prepare-android.sh <basedir> <build dir> <java.home>
#  1. unzips target/aars/NAME.aar -> target/aars/NAME/ (NAME = groupId.artifactId) and extracts its classes.jar (and libs/*.jar)
#     into target/classes; target/test-aars/NAME.aar likewise into target/test-classes;
#  2. runs Debian's aapt over src/main/res + every non-empty AAR res/ dir:
#       - R.java for the app package and, via --extra-packages, for each library package
#         (library classes reference <libpackage>.R, which AARs do not ship);
#       - target/yuebo.ap_ (resources.arsc + compiled XML + binary manifest + assets) for Robolectric;
#  3. writes target/generated-test-resources/robolectric/com/android/tools/test_config.properties,
#     which tells Robolectric (binary resources mode) where the manifest and the .ap_ are.
# Needs: apt-get install aapt android-framework-res
set -euo pipefail
APP_DIR=$(cd "${1:?basedir}" && pwd)
TARGET=${2:?build dir}
JAVA_HOME_ARG=${3:-${JAVA_HOME:-}}
JAR=jar
[ -n "$JAVA_HOME_ARG" ] && [ -x "$JAVA_HOME_ARG/bin/jar" ] && JAR="$JAVA_HOME_ARG/bin/jar"
FRAMEWORK_RES=${FRAMEWORK_RES:-/usr/share/android-framework-res/framework-res.apk}

command -v aapt >/dev/null || { echo "aapt not found: apt-get install aapt android-framework-res" >&2; exit 1; }
[ -f "$FRAMEWORK_RES" ] || { echo "$FRAMEWORK_RES missing: apt-get install android-framework-res" >&2; exit 1; }

# --- 1. unzip AARs ------------------------------------------------------------------------------
extract_aars() { # <dir with NAME.aar files> <classes output dir>
  local dir=$1 out=$2 aar name d
  mkdir -p "$out"
  for aar in "$dir"/*.aar; do
    [ -e "$aar" ] || continue
    name=$(basename "$aar" .aar); d="$dir/$name"
    if [ ! -f "$d/.stamp" ] || [ "$aar" -nt "$d/.stamp" ] || [ ! -f "$out/.aar-$name" ]; then
      rm -rf "$d" && mkdir -p "$d"
      (cd "$d" && "$JAR" xf "$aar")
      for j in "$d/classes.jar" "$d"/libs/*.jar; do
        [ -f "$j" ] && (cd "$out" && "$JAR" xf "$j")
      done
      rm -f "$out/META-INF/MANIFEST.MF"   # keep the libraries' jar manifests out of our classes dir
      touch "$d/.stamp" "$out/.aar-$name"
    fi
  done
}
extract_aars "$TARGET/aars" "$TARGET/classes"
[ -d "$TARGET/test-aars" ] && extract_aars "$TARGET/test-aars" "$TARGET/test-classes"

# --- 2. aapt ------------------------------------------------------------------------------------
MANIFEST="$APP_DIR/src/main/AndroidManifest.xml"
manifest_pkg() { sed -n 's/.*package="\([^"]*\)".*/\1/p' "$1" | head -1; }
APP_PKG=$(manifest_pkg "$MANIFEST")
R_DIR="$TARGET/generated-sources/r"
AP="$TARGET/yuebo.ap_"
CFG_DIR="$TARGET/generated-test-resources/robolectric/com/android/tools"

res_args=(-S "$APP_DIR/src/main/res")   # first -S wins on conflicts: app, then libraries
extra_pkgs=()
for d in "$TARGET"/aars/*/; do
  d=${d%/}
  [ -f "$d/AndroidManifest.xml" ] || continue
  if [ -d "$d/res" ] && [ -n "$(find "$d/res" -type f -print -quit)" ]; then
    res_args+=(-S "$d/res")
    extra_pkgs+=("$(manifest_pkg "$d/AndroidManifest.xml")")
  fi
done
asset_args=()
[ -d "$APP_DIR/src/main/assets" ] && asset_args+=(-A "$APP_DIR/src/main/assets")

rm -rf "$R_DIR" && mkdir -p "$R_DIR" "$CFG_DIR" && rm -f "$AP"
extra=$(IFS=:; echo "${extra_pkgs[*]}")
aapt package -f -m --auto-add-overlay \
  -M "$MANIFEST" -I "$FRAMEWORK_RES" \
  "${res_args[@]}" "${asset_args[@]}" \
  --extra-packages "$extra" \
  -J "$R_DIR" -F "$AP"

# --- 3. Robolectric build-system config -----------------------------------------------------------
# Robolectric 4.18.1 (DefaultManifestFactory) reads only these three keys.
cat > "$CFG_DIR/test_config.properties" <<PROPS
android_merged_manifest=$MANIFEST
android_resource_apk=$AP
android_custom_package=$APP_PKG
PROPS
echo "prepare-android: R for $APP_PKG + ${#extra_pkgs[@]} library packages ($extra); resources -> $AP"
