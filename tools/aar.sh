#!/usr/bin/env bash
# Turns the AARs Maven unpacked into target/aar/{main,test}/<artifact>/ into:
#  - their classes.jar (and libs/*.jar) extracted into target/classes (main) / target/test-classes (test)
#  - one aapt run over app res + every AAR's res -> R.java for the app and every library package,
#    plus target/resources.ap_ (binary resources for Robolectric)
#  - target/test-classes/com/android/tools/test_config.properties
# The libraries' manifest entries the app needs are written into src/main/AndroidManifest.xml itself.
set -euo pipefail
BASE=$1; TARGET=$2; FRAMEWORK=$3
APP_PKG=$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$BASE/src/main/AndroidManifest.xml" | head -1)
STAMP="$TARGET/aar/.stamp"
mkdir -p "$TARGET/classes" "$TARGET/test-classes/com/android/tools" "$TARGET/generated-sources/r"

# unzip each AAR into target/aar/{main,test}/<name>/ (and drop dirs of AARs no longer resolved)
for kind in main test; do
  mkdir -p "$TARGET/aar/$kind"
  for d in "$TARGET/aar/$kind"/*/; do
    [[ -d "$d" ]] || continue
    n=$(basename "$d")
    if [[ ! -f "$TARGET/aar/$kind-aars/$n.aar" ]] || [[ $kind == test && -f "$TARGET/aar/main-aars/$n.aar" ]]; then rm -rf "$d"; fi
  done
  for a in "$TARGET/aar/$kind-aars"/*.aar; do
    [[ -f "$a" ]] || continue
    # the test copy holds every AAR; keep only the test-only ones there
    [[ $kind == test && -f "$TARGET/aar/main-aars/$(basename "$a")" ]] && continue
    d="$TARGET/aar/$kind/$(basename "$a" .aar)"
    [[ -d "$d" ]] || { mkdir -p "$d"; unzip -q -o "$a" -d "$d"; }
  done
done

# skip when nothing changed (AAR set, app res, manifest)
SIG=$( (ls "$TARGET/aar/main" "$TARGET/aar/test" 2>/dev/null; find "$BASE/src/main/res" "$BASE/src/main/AndroidManifest.xml" "$BASE/tools" -type f -printf '%p %T@\n' | sort) | md5sum | cut -d' ' -f1)
if [[ -f "$STAMP" && "$(cat "$STAMP")" == "$SIG" && -f "$TARGET/resources.ap_" && -d "$TARGET/classes/androidx" ]]; then
  exit 0
fi

# the same class in two AARs (Gradle: "Duplicate class") would silently overwrite one another here
DUPS=$(for j in "$TARGET"/aar/{main,test}/*/classes.jar; do unzip -Z1 "$j" | grep '\.class$'; done | sort | uniq -d)
if [[ -n "$DUPS" ]]; then echo "aar.sh: duplicate classes across AARs:"; echo "$DUPS" | head -20; exit 1; fi

# AAR set changed: start from empty class dirs so classes of replaced versions do not linger
rm -rf "$TARGET/classes" "$TARGET/test-classes"
mkdir -p "$TARGET/classes" "$TARGET/test-classes/com/android/tools"

extract() { # $1 = aar dir root, $2 = destination class dir
  for d in "$1"/*/; do
    for j in "$d"classes.jar "$d"libs/*.jar; do
      if [[ -f "$j" ]]; then unzip -q -o "$j" -d "$2"; fi
    done
  done
}
extract "$TARGET/aar/main" "$TARGET/classes"
[[ ! -d "$TARGET/aar/test" ]] || extract "$TARGET/aar/test" "$TARGET/test-classes"

# library res dirs, with API>29 framework attributes that aapt 10 cannot resolve rewritten
RES_ARGS=(); PKGS=()
MERGED="$TARGET/aar/res"; rm -rf "$MERGED"; mkdir -p "$MERGED"
for d in "$TARGET"/aar/main/*/; do
  name=$(basename "$d")
  if [[ -f "$d/AndroidManifest.xml" ]]; then
    p=$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$d/AndroidManifest.xml" | head -1)
    [[ -n "$p" ]] && PKGS+=("$p")
  fi
  if [[ -d "$d/res" ]] && [[ -n "$(ls -A "$d/res")" ]]; then
    cp -r "$d/res" "$MERGED/$name"
    # androidx.core >= 1.7 declares <attr name="android:lStar"/> (API 31); keep the R field name
    # ColorStateListItem_android_lStar by declaring a local attr called android_lStar instead
    { grep -rl 'android:lStar' "$MERGED/$name" || true; } | xargs -r sed -i 's#<attr name="android:lStar"/>#<attr name="android_lStar" format="float"/>#'
    # aapt2-only shorthand <id name="x"/> (lifecycle 2.3+) -> aapt 1 form <item type="id" name="x"/>
    { grep -rl '<id name=' "$MERGED/$name" || true; } | xargs -r sed -i -E 's#<id name="([^"]+)"\s*/>#<item type="id" name="\1"/>#g'
    RES_ARGS+=(-S "$MERGED/$name")
  fi
done

EXTRA=$(printf '%s\n' "${PKGS[@]}" | grep -vx "$APP_PKG" | sort -u | paste -sd: -)

rm -rf "$TARGET/generated-sources/r"; mkdir -p "$TARGET/generated-sources/r"
aapt package -f -m --auto-add-overlay --no-version-vectors \
  -M "$BASE/src/main/AndroidManifest.xml" \
  -S "$BASE/src/main/res" "${RES_ARGS[@]}" \
  -I "$FRAMEWORK" \
  --extra-packages "$EXTRA" \
  -J "$TARGET/generated-sources/r" \
  -F "$TARGET/resources.ap_"

cat > "$TARGET/test-classes/com/android/tools/test_config.properties" <<P
android_merged_manifest=$BASE/src/main/AndroidManifest.xml
android_resource_apk=$TARGET/resources.ap_
android_custom_package=$APP_PKG
P
echo "$SIG" > "$STAMP"
