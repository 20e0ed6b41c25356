#!/usr/bin/env bash
# Prepares an Android module for a plain-Maven build (no Gradle, no Android SDK).
# Called by maven-antrun-plugin in generate-sources, after maven-dependency-plugin copied the AARs:
#   target/aar/main/*.aar  (compile+runtime scope)   target/aar/test/*.aar (all scopes)
# It
#   1. explodes each AAR; the classes of classes.jar and libs/*.jar go into target/classes (main AARs)
#      or target/test-classes (test-only AARs), so both Maven compilers and Surefire see them;
#      META-INF/*.kotlin_module files are renamed per AAR, since two AARs may ship the same name;
#   2. links src/main/res + every AAR's res/ with Debian's aapt against Debian's framework-res.apk
#      into target/resources.ap_, and writes R.java for every library package
#      (target/generated-sources/aapt) with the same ids;
#   3. checks the committed R.java of the app against the ids aapt assigned (public.xml pins them);
#   4. writes target/test-classes/com/android/tools/test_config.properties for Robolectric.
set -euo pipefail
BASE=$(cd "${1:-.}" && pwd); APP_PKG=${2:?app package}; FW=${3:-/usr/share/android-framework-res/framework-res.apk}
cd "$BASE"
T=$BASE/target
command -v aapt >/dev/null || { echo "android-prep: aapt missing: apt-get install aapt android-framework-res unzip" >&2; exit 1; }
[ -f "$FW" ] || { echo "android-prep: $FW missing: apt-get install android-framework-res" >&2; exit 1; }
rm -rf "$T/aar-x" "$T/generated-sources/aapt"
mkdir -p "$T/aar-x" "$T/classes" "$T/test-classes" "$T/generated-sources/aapt"
RES=(); PKGS=()
explode() {
  local aar=$1 out=$2 name x m j
  name=$(basename "$aar" .aar); x=$T/aar-x/$name
  mkdir -p "$x/cls"
  unzip -qo "$aar" -d "$x"
  for j in "$x/classes.jar" "$x"/libs/*.jar; do
    if [ -f "$j" ]; then unzip -qo "$j" -d "$x/cls"; fi
  done
  rm -f "$x/cls/META-INF/MANIFEST.MF"
  for m in "$x"/cls/META-INF/*.kotlin_module; do
    if [ -f "$m" ]; then mv "$m" "$x/cls/META-INF/$name--$(basename "$m")"; fi
  done
  cp -r "$x/cls/." "$out/"
  if [ -d "$x/res" ] && [ -n "$(ls -A "$x/res")" ]; then
    # AARs are made for aapt2; Debian's aapt (aapt1) does not know <id name=".."/>
    find "$x/res" -path '*/values*/*.xml' -exec sed -i -e 's#<id name="\([^"]*\)"[[:space:]]*/>#<item type="id" name="\1"/>#g' {} +
    # framework-res.apk of Debian is API 29: drop references to newer framework attributes
    find "$x/res" -path "*/values*/*.xml" -exec sed -i -e "/<attr name=\"android:lStar\"[[:space:]]*\/>/d" {} +
    RES+=(-S "$x/res")
    PKGS+=("$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$x/AndroidManifest.xml" | head -1)")
  fi
}
for a in "$T"/aar/main/*.aar; do explode "$a" "$T/classes"; done
for a in "$T"/aar/test/*.aar; do
  [ -f "$T/aar/main/$(basename "$a")" ] || explode "$a" "$T/test-classes"
done

EXTRA=$(IFS=:; echo "${PKGS[*]}")
APPRES=(); [ -d src/main/res ] && APPRES=(-S src/main/res)
aapt package -f -m --auto-add-overlay --no-crunch \
  -M src/main/AndroidManifest.xml "${APPRES[@]}" "${RES[@]}" \
  -I "$FW" -F "$T/resources.ap_" -J "$T/generated-sources/aapt" --extra-packages "$EXTRA"

# the app's own R.java is committed (fixed ids): drop aapt's copy after checking that it agrees
GEN=$T/generated-sources/aapt/${APP_PKG//.//}/R.java
COMMITTED=src/main/java/${APP_PKG//.//}/R.java
if [ -f "$COMMITTED" ] && [ ! -d src/main/res ]; then
  echo "android-prep: WARNING: no src/main/res, so the ids of the committed $COMMITTED are not checked" >&2
  rm -f "$GEN"
elif [ -f "$COMMITTED" ]; then
  ids() { tr -d '\r' < "$1" | awk '/class [a-z_]+ *\{/ { match($0, /class [a-z_]+/); t = substr($0, RSTART + 6, RLENGTH - 6) }
        /static (final )?int [A-Za-z0-9_]+ *= *(0x)?[0-9a-fA-F]+;/ { l = $0; sub(/.*static (final )?int /, "", l); sub(/;.*/, "", l); gsub(/ /, "", l); split(l, p, "="); print t "." p[1], p[2] }' |
        while read -r k v; do echo "$k=$((v))"; done | sort; }
  MISSING=$(comm -23 <(ids "$COMMITTED") <(ids "$GEN") || true)
  if [ -n "$MISSING" ]; then
    echo "android-prep: committed R.java ids that aapt did not assign the same way (fix res/values/public.xml):" >&2
    echo "$MISSING" | head -50 >&2; exit 1
  fi
  rm -f "$GEN"
fi

mkdir -p "$T/test-classes/com/android/tools"
cat > "$T/test-classes/com/android/tools/test_config.properties" <<PROPS
android_resource_apk=$T/resources.ap_
android_merged_manifest=$BASE/src/main/AndroidManifest.xml
android_custom_package=$APP_PKG
PROPS
echo "android-prep: $(ls "$T"/aar/main/*.aar | wc -l) main AARs, ${#PKGS[@]} resource packages, wrote $T/resources.ap_"
