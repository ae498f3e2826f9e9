#!/usr/bin/env bash
# Called by pom.xml before compiling: unpacks the AARs that Maven copied to target/aar (classes onto the
# class path), makes R for the app and each AAR and the resource APK with the page, and tells Robolectric where.
set -eu
t=target x=target/aar-x fw=/usr/share/android-framework-res/framework-res.apk
rm -rf $x $t/gen && mkdir -p $x $t/gen $t/classes $t/test-classes/com/android/tools
aapt package -f -x -M stubs/lstar/AndroidManifest.xml -S stubs/lstar/res -F $t/lstar.apk
S=() P=()
for a in $t/aar/*/*.aar; do
  d=$x/$(basename $a .aar) out=$t/classes
  [ "$(basename $(dirname $a))" = test ] && out=$t/test-classes
  unzip -qo $a -d $d
  for j in $d/classes.jar $d/libs/*.jar; do [ ! -f $j ] || unzip -qo $j -d $out; done
  [ -d $d/res ] || continue
  find $d/res -name '*.xml' -path '*/values*' -exec sed -i 's/<id name=/<item type="id" name=/g; s#</id>#</item>#g' {} +
  S+=(-S $d/res) P+=($(sed -n 's/.*package="\([^"]*\)".*/\1/p' $d/AndroidManifest.xml))
done
aapt package -f -m --auto-add-overlay -M src/main/AndroidManifest.xml -S src/main/res "${S[@]}" \
  --extra-packages $(IFS=:; echo "${P[*]}") -I $fw -I $t/lstar.apk -A src/main/assets -J $t/gen -F $t/app.apk
javac -nowarn -d $t/classes $(find $t/gen -name R.java)
printf 'android_merged_manifest=%s\nandroid_resource_apk=%s\nandroid_custom_package=com.renrivik.mrwa\n' \
  "$PWD/src/main/AndroidManifest.xml" "$PWD/$t/app.apk" > $t/test-classes/com/android/tools/test_config.properties
