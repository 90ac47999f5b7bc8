#!/bin/bash
# 1. Unpacks each AAR that Maven copied to target/aar-files/ (and target/test-aar-files/)
#    into target/aars/<artifactId>-<version>/ (target/test-aars/...).
# 2. Compiles the app's resources together with the resources of every unpacked AAR with
#    Debian's aapt (package 'aapt') against Debian's framework-res.apk (package
#    'android-framework-res'). Produces:
#      target/generated-sources/r/**/R.java  the app's R and one R per library package
#      target/resources.ap_                  binary resources that Robolectric loads
# Usage: tools/android-resources.sh <basedir> <builddir>
set -euo pipefail
base="$1"; build="$2"
FRAMEWORK=${FRAMEWORK_RES:-/usr/share/android-framework-res/framework-res.apk}
AAPT=${AAPT:-aapt}
command -v "$AAPT" >/dev/null || { echo "aapt not found: apt-get install -y aapt android-framework-res" >&2; exit 1; }
[ -f "$FRAMEWORK" ] || { echo "$FRAMEWORK not found: apt-get install -y android-framework-res" >&2; exit 1; }

unpack() { # <dir of .aar files> <destination root>
  local from="$1" to="$2" f name
  rm -rf "$to"; mkdir -p "$to"
  [ -d "$from" ] || return 0
  for f in "$from"/*.aar; do
    [ -e "$f" ] || continue
    name=$(basename "$f" .aar)
    mkdir -p "$to/$name"
    (cd "$to/$name" && jar xf "$f")
  done
}
unpack "$build/aar-files" "$build/aars"
unpack "$build/test-aar-files" "$build/test-aars"

# AAR resources are written for aapt2; Debian's aapt (aapt1) rejects three things in them,
# which are rewritten in the unpacked copies:
#  1. values: <id name="x"/>                      ->  <item type="id" name="x"/>
#  2. values: <attr format="f" name="android:x"/> inside a declare-styleable (a format on a
#             framework attribute: "has already been defined")  ->  <attr name="android:x"/>
#  3. layouts and other XML: a reference @id/x to an id that is declared further down the
#     file ("No resource found")                ->  @+id/x
for f in "$build"/aars/*/res/values*/*.xml; do
  [ -e "$f" ] || continue
  sed -i -E \
    -e 's#<id ([^>]*name="[^"]*"[^>]*)/>#<item type="id" \1/>#g' \
    -e 's#<attr format="[^"]*" name="(android:[^"]*)"#<attr name="\1"#g' \
    -e 's#<attr name="(android:[^"]*)" format="[^"]*"#<attr name="\1"#g' \
    "$f"
done
for f in "$build"/aars/*/res/*/*.xml; do
  case "$f" in */res/values*) continue ;; esac
  sed -i -e 's#"@id/#"@+id/#g' "$f"
done

gen="$build/generated-sources/r"
rm -rf "$gen"; mkdir -p "$gen"

res_args=(-S "$base/src/main/res")
packages=()
for aar in "$build"/aars/*/; do
  [ -d "$aar" ] || continue
  aar=${aar%/}
  if [ -d "$aar/res" ] && [ -n "$(ls -A "$aar/res")" ]; then
    res_args+=(-S "$aar/res")
  fi
  # A library whose R.txt lists anything refers to its own R class at run time.
  if [ -s "$aar/R.txt" ] && [ -f "$aar/AndroidManifest.xml" ]; then
    pkg=$(grep -o 'package="[^"]*"' "$aar/AndroidManifest.xml" | head -1 | sed 's/package="//; s/"$//')
    [ -n "$pkg" ] && packages+=("$pkg")
  fi
done
extra=""
if [ ${#packages[@]} -gt 0 ]; then
  extra=$(printf '%s\n' "${packages[@]}" | sort -u | paste -sd: -)
fi

# the app's assets (localizable/*.strings, offline.html) go into the apk, where Robolectric reads them
assets=""
[ -d "$base/src/main/assets" ] && assets="$base/src/main/assets"
set -x
"$AAPT" package -f -m --auto-add-overlay \
  -M "$base/src/main/AndroidManifest.xml" \
  "${res_args[@]}" \
  -I "$FRAMEWORK" \
  ${assets:+-A "$assets"} \
  -J "$gen" \
  -F "$build/resources.ap_" \
  ${extra:+--extra-packages "$extra"}
