#!/usr/bin/env bash
# Usage: android.sh classes|aapt|sources <module basedir> <module build dir> [source roots...]
#  sources: links every .java/.kt file under the given source roots (relative to the project root)
#           into target/src/<root>/..., less the files that <module basedir>/excluded.txt lists
#           (one path from the project root a line; # starts a comment).
#  Both first explode every target/aar-files/*.aar (put there by dependency:copy-dependencies
#  with includeTypes=aar) into target/aars/<name>/ using the JDK's jar tool.
#  classes: extracts each AAR's classes.jar and libs/*.jar into target/classes.
#  aapt:    runs Debian's aapt (v1) over src/main/res + every AAR's res/: R.java for the module
#           package and each AAR package (--extra-packages), a resource APK, and
#           com/android/tools/test_config.properties for Robolectric (binary resources mode).
set -euo pipefail
cmd=$1; base=$(realpath "$2"); T=$(realpath -m "$3")
explode() {
  rm -rf "$T/aars"; mkdir -p "$T/aars"
  shopt -s nullglob
  for a in "$T"/aar-files/*.aar; do
    d="$T/aars/$(basename "$a" .aar)"; mkdir -p "$d"
    (cd "$d" && jar xf "$a")
  done
  # aapt v1 does not know aapt2's <id name="x"/> shorthand in values files
  find "$T/aars" -path '*/res/values*' -name '*.xml' -exec \
    sed -i -E 's#<id( |>)#<item type="id"\1#g; s#</id>#</item>#g' {} +
}
case $cmd in
classes)
  explode
  mkdir -p "$T/classes"
  shopt -s nullglob
  for j in "$T"/aars/*/classes.jar "$T"/aars/*/libs/*.jar; do
    (cd "$T/classes" && jar xf "$j")
  done
  rm -rf "$T/classes/META-INF/MANIFEST.MF"
  ;;
aapt)
  explode
  FRAMEWORK=${ANDROID_FRAMEWORK_RES:-/usr/share/android-framework-res/framework-res.apk}
  # Debian's framework-res.apk is API 29: AAR styleables that name newer framework attrs
  # (androidx.core >= 1.7: <attr name="android:lStar"/>) do not link. Turn each unknown
  # android:NAME styleable entry into a local attr "android_NAME": same R.styleable field name,
  # so library code still links; the attribute just never matches (as on an API 29 device).
  aapt dump resources "$FRAMEWORK" 2>/dev/null \
    | sed -n 's/.*spec resource 0x[0-9a-f]* android:attr\/\([A-Za-z0-9_]*\).*/\1/p' | sort -u > "$T/framework-attrs.txt"
  grep -rhoE '<attr name="android:[A-Za-z0-9_]+"' "$T"/aars/*/res/values* 2>/dev/null \
    | sed -E 's/.*android:([A-Za-z0-9_]+)"/\1/' | sort -u | comm -23 - "$T/framework-attrs.txt" \
    | while read -r a; do
        echo "aapt compat: android:$a is newer than $FRAMEWORK, declared locally as android_$a" >&2
        grep -rlE "<attr name=\"android:$a\"" "$T"/aars/*/res/values* \
          | xargs -r sed -i -E "s#<attr name=\"android:$a\"\s*/>#<attr name=\"android_$a\" format=\"float|integer|boolean|color|dimension|reference|string|enum|flags|fraction\"/>#g"
      done
  MANIFEST=$base/src/main/AndroidManifest.xml
  GEN=$T/generated-sources/r; OUT=$T/aapt
  rm -rf "$GEN" "$OUT"; mkdir -p "$GEN" "$OUT/test-config/com/android/tools"
  res=(); [ -d "$base/src/main/res" ] && res=(-S "$base/src/main/res")
  pkgs=()
  for d in "$T"/aars/*/; do
    [ -f "$d/AndroidManifest.xml" ] || continue
    # Material's resources need aapt2 (<macro>) and AARs the build doesn't carry; only its classes are used.
    case $(basename "$d") in material-*) continue;; esac
    pkgs+=("$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$d/AndroidManifest.xml" | head -n1)")
    if [ -d "$d/res" ]; then res+=(-S "$d/res"); fi
  done
  extra=()
  if [ ${#pkgs[@]} -gt 0 ]; then
    extra=(--extra-packages "$(printf '%s\n' "${pkgs[@]}" | sort -u | paste -sd:)")
  fi
  aapt package -f -m --auto-add-overlay --no-version-vectors \
    -M "$MANIFEST" "${res[@]}" -I "$FRAMEWORK" \
    -J "$GEN" "${extra[@]}" -F "$OUT/resources.ap_"
  pkg=$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$MANIFEST" | head -n1)
  cat > "$OUT/test-config/com/android/tools/test_config.properties" <<PROPS
android_resource_apk=$OUT/resources.ap_
android_merged_manifest=$MANIFEST
android_custom_package=$pkg
PROPS
  ;;
sources)
  root=$(realpath "$base/.."); shift 3
  rm -rf "$T/src"; mkdir -p "$T/src"
  list=$base/excluded.txt
  skip=$(mktemp); { [ -f "$list" ] && sed -e 's/#.*//' -e 's/[[:space:]]*$//' "$list" | grep -v '^$'; } > "$skip" || true
  for r in "$@"; do
    (cd "$root" && find "$r" -type f \( -name '*.java' -o -name '*.kt' \)) | sort | grep -vxF -f "$skip" \
      | while read -r f; do mkdir -p "$T/src/$(dirname "$f")"; ln -s "$root/$f" "$T/src/$f"; done || true
  done
  rm -f "$skip"
  ;;
*) echo "unknown command $cmd" >&2; exit 2;;
esac
