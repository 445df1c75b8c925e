#!/usr/bin/env bash
# Maven puts no AAR on a class path: unpacks the AARs that maven-dependency-plugin copied into
# target/aars (main) and target/aars-test (test) and puts their classes into target/classes and
# target/test-classes. Then links src/main/res with the main AARs' res/ into target/resources.ap_
# (read by Robolectric) and writes R.java for this package and for each AAR package with an R.txt.
set -euo pipefail
cd "$(dirname "$0")"
for kind in aars:classes aars-test:test-classes; do
  mkdir -p "target/${kind#*:}"
  for aar in target/"${kind%:*}"/*.aar; do
    dir="${aar%.aar}"; rm -rf "$dir"; unzip -qo "$aar" -d "$dir"
    for jar in "$dir"/classes.jar "$dir"/libs/*.jar; do
      if [ -f "$jar" ]; then unzip -qqo "$jar" -x META-INF/MANIFEST.MF -d "target/${kind#*:}"; fi
    done
  done
done
gen=target/generated-sources/aapt; rm -rf "$gen"; mkdir -p "$gen"
# aapt 1 (Android 10) knows neither <id name=".."/>, nor a format on an android: attr in a declare-styleable,
find target/aars -path '*/res/values*' -name '*.xml' -exec sed -i -E \
  -e 's#<id name="([^"]*)"[[:space:]]*/>#<item type="id" name="\1"/>#g' \
  -e 's#<attr format="[^"]*" name="(android:[^"]*)"#<attr name="\1"#g' \
  -e 's#<attr name="(android:[^"]*)" format="[^"]*"#<attr name="\1"#g' {} +
# ... nor a forward @id/ reference in a layout (before its @+id/)
find target/aars -path '*/res/layout*' -name '*.xml' -exec sed -i 's#"@id/#"@+id/#g' {} +
args=(-S src/main/res -A src/main/assets); pkgs=()
for dir in target/aars/*/; do
  if [ -d "$dir/res" ]; then args+=(-S "$dir/res"); fi
  if [ -s "$dir/R.txt" ]; then pkgs+=("$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$dir/AndroidManifest.xml" | head -n1)"); fi
done
aapt package -f -m --auto-add-overlay -M src/main/AndroidManifest.xml \
  -I /usr/share/android-framework-res/framework-res.apk "${args[@]}" \
  --extra-packages "$(IFS=:; echo "${pkgs[*]}")" -J "$gen" -F target/resources.ap_
