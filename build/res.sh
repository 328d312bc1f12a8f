#!/usr/bin/env bash
# Unpacks the AARs that Maven copied to target/aar-files: their classes go to target/classes, their
# res together with the app's through aapt into target/resources.ap_ and R.java for their packages.
set -e
cd "$(dirname "$0")/.."
t=target
rm -rf $t/aar $t/aapt-r $t/generated-sources/aapt
mkdir -p $t/aar $t/aapt-r $t/generated-sources/aapt $t/classes
res=(); pkgs=de.zenlavia.cabo.core
for f in $t/aar-files/*.aar; do
  d=$t/aar/$(basename "$f" .aar)
  unzip -qo "$f" -d "$d"
  [ -f "$d/classes.jar" ] && unzip -qo "$d/classes.jar" -d $t/classes
  pkgs=$pkgs:$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$d/AndroidManifest.xml" | head -1)
  [ -d "$d/res" ] || continue
  # aapt v1 knows neither the <id name="x"/> shorthand nor android:lStar.
  find "$d/res" -name '*.xml' -exec sed -i -e 's#<id name="\([^"]*\)"\s*/>#<item name="\1" type="id"/>#g' \
    -e '/<attr name="android:lStar"\/>/d' {} +
  res+=(-S "$d/res")
done
aapt package -f -m --auto-add-overlay --non-constant-id -M src/main/AndroidManifest.xml -S src/main/res "${res[@]}" \
  -I /usr/share/android-framework-res/framework-res.apk --extra-packages "$pkgs" -J $t/aapt-r -F $t/resources.ap_
# The hand-written R.java of de.zenlavia.* stay the ones compiled.
(cd $t/aapt-r && find . -name R.java ! -path './de/zenlavia/*' -exec cp --parents {} ../generated-sources/aapt/ \;)
