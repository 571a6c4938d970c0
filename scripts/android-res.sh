#!/usr/bin/env bash
# Usage: android-res.sh <project.basedir> <project.build.directory> <classpath with jetifier-processor>
#        (run by exec-maven-plugin, generate-sources)
# Needs: apt-get install aapt android-framework-res unzip.  Input: target/aar/{main,all}/*.aar (maven-dependency-plugin)
# 0. the support-library AARs named by JETIFY are rewritten to AndroidX (scripts/Jetify.java)
# 1. unzips every AAR; classes.jar + libs/*.jar go to target/classes (test-only AARs: target/test-classes)
# 2. aapt: app res + library res -> R.java for the app and every library package, resource APK target/resources.ap_
# 3. writes Robolectric's target/test-classes/com/android/tools/test_config.properties
set -euo pipefail
BASE=$(cd "$1" && pwd); OUT=$(cd "$2" && pwd)
AAPT=${AAPT:-aapt}
FRAMEWORK_RES=${ANDROID_FRAMEWORK_RES:-/usr/share/android-framework-res/framework-res.apk}
MANIFEST=$BASE/src/main/AndroidManifest.xml
CLASSES_ONLY=${AAR_CLASSES_ONLY:-'^com\.android\.support\.'}   # AARs whose res must stay out (legacy support lib)
JETIFY=${JETIFY:-'^com\.yalantis\.ucrop-'}                        # AARs built on the support lib (uCrop 2.2)
LSTAR_SHIM=${LSTAR_SHIM:-0}                                       # 1: allow androidx.core >= 1.7 (android:lStar)
X=$OUT/aar-exploded
rm -rf "$X" "$OUT/generated-sources/r" "$OUT/resources.ap_"
mkdir -p "$X" "$OUT/classes" "$OUT/test-classes/com/android/tools" "$OUT/generated-sources/r"
res=(); pkgs=(); inc=(-I "$FRAMEWORK_RES")
shopt -s nullglob
for aar in "$OUT"/aar/all/*.aar; do
  name=$(basename "$aar" .aar); d=$X/$name
  [[ "$name" =~ $JETIFY ]] && java -cp "$3" "$BASE/scripts/Jetify.java" "$aar"
  unzip -q -o "$aar" -d "$d"
  dest=$OUT/test-classes; [ -f "$OUT/aar/main/$name.aar" ] && dest=$OUT/classes
  for jar in "$d"/classes.jar "$d"/libs/*.jar; do
    unzip -q -o "$jar" -d "$dest" -x 'META-INF/MANIFEST.MF' 'module-info.class' 'META-INF/versions/*'
  done
  [ "$dest" = "$OUT/classes" ] || continue
  [[ "$name" =~ $CLASSES_ONLY ]] && continue
  if [ -d "$d/res" ] && [ -n "$(ls -A "$d/res")" ]; then
    # aapt v1 does not know the aapt2 shorthand <id name="x"/> found in AAR values files
    find "$d/res" -path '*/values*/*.xml' -exec sed -i -E 's#<id name=("[^"]*")[[:space:]]*/>#<item type="id" name=\1/>#g' {} +
    res+=(-S "$d/res")
  fi
  # a library with a non-empty R.txt references its own R class: generate it (same ids) via --extra-packages
  [ -s "$d/R.txt" ] && pkgs+=("$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$d/AndroidManifest.xml" | head -1)")
done
if [ "$LSTAR_SHIM" = 1 ]; then
  # framework-res.apk is API 29; android:lStar is API 31, id 0x01010647 (= android.R.attr.lStar in android-all)
  S=$OUT/framework-shim; mkdir -p "$S/res/values"
  echo '<manifest xmlns:android="http://schemas.android.com/apk/res/android" package="android"/>' > "$S/AndroidManifest.xml"
  echo '<resources><attr name="lStar" format="float"/><public type="attr" name="lStar" id="0x01010647"/></resources>' > "$S/res/values/attrs.xml"
  "$AAPT" package -f -x -M "$S/AndroidManifest.xml" -S "$S/res" -F "$S/shim.apk"
  inc+=(-I "$S/shim.apk")
fi
assets=(); [ -d "$BASE/src/main/assets" ] && assets=(-A "$BASE/src/main/assets")
extra=$(IFS=:; echo "${pkgs[*]}")
"$AAPT" package -f -m --auto-add-overlay -M "$MANIFEST" "${inc[@]}" \
  -S "$BASE/src/main/res" "${res[@]}" "${assets[@]}" ${extra:+--extra-packages "$extra"} \
  -J "$OUT/generated-sources/r" -F "$OUT/resources.ap_"
cat > "$OUT/test-classes/com/android/tools/test_config.properties" <<PROPS
android_merged_manifest=$MANIFEST
android_resource_apk=$OUT/resources.ap_
PROPS
echo "android-res: $(( ${#res[@]} / 2 )) library res dirs, ${#pkgs[@]} library R packages, $(stat -c %s "$OUT/resources.ap_") byte resource APK"
