#!/usr/bin/env bash
# Copies the app's sources minus build/excluded.txt into target/src-main, unpacks the AAR dependencies' classes
# and resources, then links the app's resources with them (Debian's aapt).
set -euo pipefail
t=$(realpath -m "${1:-target}")
rm -rf $t/src-main; mkdir -p $t/src-main
(cd src/main/java && find . -type f \( -name '*.java' -o -name '*.kt' \) | sed 's|^\./||' | sort) \
  | { grep -vxF -f <(sed -e 's/#.*//' -e 's/[[:space:]]*$//' -e '/^$/d' build/excluded.txt) || true; } \
  | (cd src/main/java && xargs -r cp --parents -t "$t/src-main")
# Tests likewise: src/test/java minus the lines of build/excluded.txt that start with test/
rm -rf $t/src-test; mkdir -p $t/src-test src/test/java
(cd src/test/java && find . -type f \( -name '*.java' -o -name '*.kt' \) | sed 's|^\./||' | sort) \
  | { grep -vxF -f <(sed -n -e 's/#.*//' -e 's/[[:space:]]*$//' -e 's|^test/||p' build/excluded.txt) || true; } \
  | (cd src/test/java && xargs -r cp --parents -t "$t/src-test")
rm -rf $t/aar-res $t/generated-sources/r; mkdir -p $t/classes $t/aar-res $t/generated-sources/r
pkgs=(); res=()
for aar in $t/aar/*.aar; do
  d=$t/aar-res/$(basename "$aar" .aar); mkdir -p $d
  unzip -qo "$aar" -d $d
  [ -f $d/classes.jar ] && unzip -qo $d/classes.jar -d $t/classes -x 'META-INF/*' 2>/dev/null || true
  # Kotlin finds top-level functions (e.g. work-runtime-ktx's workDataOf) only through the jar's META-INF/*.kotlin_module
  [ -f $d/classes.jar ] && unzip -qo $d/classes.jar 'META-INF/*.kotlin_module' -d $t/classes 2>/dev/null || true
  for j in $d/libs/*.jar; do [ -f "$j" ] && unzip -qo "$j" -d $t/classes -x 'META-INF/*' 2>/dev/null || true; done
  [ -d $d/res ] && [ -n "$(ls $d/res)" ] || continue
  # aapt reads an id declared as <item type="id">, not as <id>
  find $d/res -path '*/values*' -name '*.xml' -exec sed -i -E 's#<id name="([^"]*)"\s*/>#<item type="id" name="\1"/>#g' {} +
  # aapt rejects a format on a framework attribute inside a styleable ("android:alpha has already been defined", constraintlayout 2.x)
  find $d/res -path '*/values*' -name '*.xml' -exec sed -i -E 's#<attr format="[^"]*" name="(android:[^"]*)"\s*/>#<attr name="\1"/>#g' {} +
  # aapt resolves an id reference only after its declaration: declare on first use (material >= 1.3 time picker layouts)
  find $d/res -path '*/layout*' -name '*.xml' -exec sed -i -E 's#"@id/#"@+id/#g' {} +
  res+=(-S $d/res); pkgs+=($(sed -n 's/.*package="\([^"]*\)".*/\1/p' $d/AndroidManifest.xml | head -1))
done
extra=$(IFS=:; echo "${pkgs[*]}")
aapt package -f -m --auto-add-overlay -M src/main/AndroidManifest.xml -S src/main/res "${res[@]}" \
  -I /usr/share/android-framework-res/framework-res.apk -J $t/generated-sources/r --extra-packages "$extra" -F $t/resources.ap_
mkdir -p $t/classes/com/android/tools
cat > $t/classes/com/android/tools/test_config.properties <<EOP
android_merged_manifest=$PWD/src/main/AndroidManifest.xml
android_resource_apk=$t/resources.ap_
android_custom_package=com.rallevo.callyzerbiz
EOP
