#!/bin/sh
# Run by Maven in generate-sources: puts the classes of the AARs that Maven copied to target/aar
# on the class path (target/classes), compiles the AIDL of stubs/ and links the resources with
# aapt into R.java and target/app.apk, the resource apk that Robolectric loads.
set -e
out=target/generated-sources/android
res="-S src/main/res"
packages=""
mkdir -p target/classes $out
for aar in target/aar/*.aar; do
  dir=${aar%.aar}
  unzip -qo "$aar" -d "$dir"
  [ ! -f "$dir/classes.jar" ] || unzip -qo "$dir/classes.jar" -d target/classes
  [ ! -d "$dir/res" ] || res="$res -S $dir/res"
  if [ -s "$dir/R.txt" ]; then
    packages="$packages:$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$dir/AndroidManifest.xml")"
  fi
done
find stubs -name '*.aidl' -exec aidl -Istubs -o$out {} \;
aapt package -f -m --auto-add-overlay -M src/main/AndroidManifest.xml $res \
  -I /usr/share/android-framework-res/framework-res.apk --extra-packages "${packages#:}" \
  -J $out -F target/app.apk
