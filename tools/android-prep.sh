#!/usr/bin/env bash
# Android build steps Maven has no plugin for, run by exec-maven-plugin in
# generate-sources, after maven-dependency-plugin copied every AAR into
# <target>/aars/main (compile/runtime scope) and <target>/aars/test (test scope);
# each is unzipped into <target>/aars/x/<name>/:
#  1. puts each AAR's classes.jar (and libs/*.jar) into <target>/classes (test
#     AARs: <target>/test-classes), so the Kotlin compiler and Surefire see them
#     (Maven puts no AAR on a class path);
#  2. links all AAR res/ dirs with Debian's aapt against framework-res.apk into
#     <target>/robolectric/resources.ap_ and writes R.java for the app package
#     and every library package (library code reads its own R at run time);
#  3. writes <target>/test-classes/com/android/tools/test_config.properties,
#     which Robolectric reads to find the manifest and the resource apk.
# usage: android-prep.sh TARGET_DIR ANDROID_MANIFEST APP_PACKAGE
set -euo pipefail
target=$(cd "$1" && pwd); manifest=$2; pkg=$3
aars=$target/aars
fw=${ANDROID_FRAMEWORK_RES:-/usr/share/android-framework-res/framework-res.apk}
command -v aapt >/dev/null && [ -f "$fw" ] || {
  echo "android-prep: needs Debian's aapt and android-framework-res (apt-get install -y aapt android-framework-res)" >&2; exit 1; }

mkdir -p "$target/classes" "$target/generated-sources/aapt" "$target/robolectric" \
         "$target/test-classes/com/android/tools"

stamp=$target/robolectric/.prep-stamp
if [ -f "$stamp" ] && [ -f "$target/test-classes/com/android/tools/test_config.properties" ] &&
   [ -z "$(find "$aars" -newer "$stamp" -print -quit)" ] && [ "$manifest" -ot "$stamp" ] &&
   [ -z "$(find "$(dirname "$manifest")/res" "$(dirname "$manifest")/assets" -newer "$stamp" -print -quit 2>/dev/null)" ]; then
  echo "android-prep: up to date"; exit 0
fi

rm -rf "$aars/x"; mkdir -p "$aars/x"
src=$(dirname "$manifest")
res_args=(); pkgs=()
# the app's own resources first: they win over the libraries'
[ -d "$src/res" ] && res_args+=(-S "$src/res")
for aar in "$aars"/main/*.aar "$aars"/test/*.aar; do
  [ -f "$aar" ] || continue
  case $aar in "$aars"/test/*) out=$target/test-classes ;; *) out=$target/classes ;; esac
  dir=$aars/x/$(basename "$aar" .aar)
  unzip -qo "$aar" 'classes.jar' 'libs/*' 'R.txt' 'AndroidManifest.xml' 'res/*' -d "$dir" 2>/dev/null || true
  [ -f "$dir/AndroidManifest.xml" ] || continue
  for jar in "$dir/classes.jar" "$dir"/libs/*.jar; do
    [ -f "$jar" ] || continue
    # exit code 11 = "nothing to exclude matched": fine
    unzip -qqo "$jar" -x 'META-INF/MANIFEST.MF' 'module-info.class' -d "$out" 2>/dev/null || [ $? -eq 11 ]
  done
  if [ -d "$dir/res" ] && [ -n "$(ls -A "$dir/res")" ]; then
    # Debian's aapt is aapt v1 of Android 10 (API 29): it does not know framework
    # attributes added later (android:lStar, API 31), nor aapt2's short form
    # <id name="x"/>; rewrite the libraries' XML for it.
    { grep -rlE 'android:lStar|<id name=' "$dir/res" || true; } | xargs -r sed -i -E \
      -e 's/ android:lStar="[^"]*"//g' -e '/<attr name="android:lStar"[[:space:]]*\/>/d' \
      -e 's#<id name="([^"]*)"[[:space:]]*/>#<item name="\1" type="id"/>#g'
    res_args+=(-S "$dir/res")
  fi
  if [ -s "$dir/R.txt" ]; then
    p=$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$dir/AndroidManifest.xml" | head -1)
    [ -n "$p" ] && [ "$p" != "$pkg" ] && pkgs+=("$p")
  fi
done
extra=$(printf '%s\n' "${pkgs[@]}" | sort -u | paste -sd: -)

assets=; [ -d "$src/assets" ] && assets=$src/assets
cp "$manifest" "$target/robolectric/AndroidManifest.xml"
rm -rf "$target/generated-sources/aapt"; mkdir -p "$target/generated-sources/aapt"
aapt package -f -m --auto-add-overlay --no-version-vectors \
  -M "$target/robolectric/AndroidManifest.xml" \
  -I "$fw" "${res_args[@]}" ${assets:+-A "$assets"} \
  --custom-package "$pkg" ${extra:+--extra-packages "$extra"} \
  -J "$target/generated-sources/aapt" \
  -F "$target/robolectric/resources.ap_"

cat > "$target/test-classes/com/android/tools/test_config.properties" <<PROPS
android_merged_manifest=$target/robolectric/AndroidManifest.xml
android_resource_apk=$target/robolectric/resources.ap_
android_custom_package=$pkg
PROPS
touch "$stamp"
echo "android-prep: $(printf '%s\n' "${res_args[@]}" | grep -vc '^-S$') res dirs, R for $pkg + ${#pkgs[@]} library packages"
