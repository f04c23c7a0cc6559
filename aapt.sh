#!/bin/bash
# Run by pom.xml: unpacks the AARs' classes into target/classes, has aapt build R and target/app.apk.
set -e
cd target
rm -rf aars gen && mkdir -p classes gen aars
res=() pkgs=()
for a in aar/*.aar; do
  d=aars/$(basename $a .aar)
  unzip -qo $a -d $d
  unzip -qo $d/classes.jar -d classes
  [ -d $d/res ] && res+=(-S $d/res)
  pkgs+=($(sed -n 's/.*package="\([^"]*\)".*/\1/p' $d/AndroidManifest.xml))
done
aapt package -f -m --auto-add-overlay -M ../src/main/AndroidManifest.xml -S ../src/main/res "${res[@]}" \
  -I /usr/share/android-framework-res/framework-res.apk --extra-packages $(IFS=:; echo "${pkgs[*]}") -J gen -F app.apk
javac -nowarn -d classes $(find gen -name R.java)
