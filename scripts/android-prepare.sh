#!/usr/bin/env bash
# Usage: android-prepare.sh <basedir> <buildDir> [frameworkResApk]
# 1. unzips every AAR that maven-dependency-plugin copied to <buildDir>/aar/{main,test}/X.aar into X/
#    and unpacks its classes.jar + libs/*.jar into <buildDir>/classes (main) or <buildDir>/test-classes (test),
#    which javac, kotlinc and surefire all have on their class path.
# 2. runs aapt over the app res + every main AAR's res: final R.java for the app package and for every
#    AAR package (--extra-packages) into <buildDir>/generated-sources/r, binary resources into <buildDir>/resources.ap_
set -euo pipefail
BASE="$1"; OUT="$2"; FW="${3:-/usr/share/android-framework-res/framework-res.apk}"
AAPT="${AAPT:-aapt}"

extract() { # $1 = dir with copied *.aar files, $2 = destination class dir
  local aars="$1" dest="$2" a d j
  mkdir -p "$dest"
  [ -d "$aars" ] || return 0
  for a in "$aars"/*.aar; do
    [ -f "$a" ] || continue
    d="${a%.aar}/"
    rm -rf "$d"; mkdir -p "$d"
    unzip -qo "$a" -d "$d"
    for j in "$d"classes.jar "$d"libs/*.jar; do
      [ -f "$j" ] || continue
      unzip -qo "$j" -d "$dest"
    done
  done
  rm -f "$dest/module-info.class"
}

extract "$OUT/aar/main" "$OUT/classes"
extract "$OUT/aar/test" "$OUT/test-classes"

RES_ARGS=(-S "$BASE/src/main/res")
PKGS=()
for a in "$OUT"/aar/main/*.aar; do
  d="${a%.aar}/"
  if [ -d "${d}res" ] && [ -n "$(ls -A "${d}res")" ]; then
    # aapt2-only syntax that aapt 10 rejects: <id name="x"/>  ->  <item type="id" name="x"/>
    find "${d}res" -path '*/values*/*.xml' -exec \
      sed -i -E 's#<id name="([^"]+)"[[:space:]]*/>#<item type="id" name="\1"/>#g' {} +
    RES_ARGS+=(-S "${d}res")
  fi
  pkg=$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "${d}AndroidManifest.xml" | head -n1)
  [ -n "$pkg" ] && PKGS+=("$pkg")
done
EXTRA=$(printf '%s\n' "${PKGS[@]}" | sort -u | paste -sd: -)

ASSET_ARGS=()
[ -d "$BASE/src/main/assets" ] && ASSET_ARGS=(-A "$BASE/src/main/assets")

mkdir -p "$OUT/generated-sources/r"
CMD=("$AAPT" package -f -m --auto-add-overlay
     -M "$BASE/src/main/AndroidManifest.xml"
     "${RES_ARGS[@]}" "${ASSET_ARGS[@]}"
     --extra-packages "$EXTRA"
     -I "$FW"
     -J "$OUT/generated-sources/r"
     -F "$OUT/resources.ap_")
printf '%q ' "${CMD[@]}" > "$OUT/aapt-command.txt"; echo >> "$OUT/aapt-command.txt"
"${CMD[@]}"
