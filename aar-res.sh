#!/bin/bash
# Android resource/AAR step for a plain-Maven build. The pom runs it in the generate-sources phase,
# from the project folder, after maven-dependency-plugin has copied every resolved AAR into
# target/aar/<scope>/ (compile, runtime, provided; test for test-only ones such as androidx.test:monitor).
# Needs the Debian packages aapt, android-framework-res and unzip.
set -euo pipefail
FW=/usr/share/android-framework-res/framework-res.apk   # android.jar resources, API 29
T=target
X=$T/aar/x                                              # one folder per unpacked AAR
rm -rf "$X" "$T/generated-sources/r"
mkdir -p "$X" "$T/classes" "$T/test-classes" "$T/generated-sources/r"

res=()    # -S <dir> for every library that has resources
pkgs=()   # library packages that get an R class (aapt --extra-packages)
for scope in compile runtime provided test; do
  out=$T/classes; [ "$scope" = test ] && out=$T/test-classes
  for aar in "$T/aar/$scope"/*.aar; do
    [ -e "$aar" ] || continue
    d=$X/$(basename "$aar" .aar)
    unzip -q -o "$aar" -d "$d"
    # The library's classes (and jars it bundles in libs/) go into the output folder, which is on
    # the compile and test class path; Maven itself never puts an AAR on a class path.
    for j in "$d"/classes.jar "$d"/libs/*.jar; do
      if [ -f "$j" ]; then unzip -q -o "$j" -d "$out"; fi
    done
    rm -f "$out/module-info.class"   # would make surefire switch to the module path
    [ "$scope" != test ] || continue
    if [ -s "$d/R.txt" ]; then   # the library has (or sees) resources, so its code may use its R class
      pkgs+=("$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$d/AndroidManifest.xml" | head -n1)")
    fi
    if [ -d "$d/res" ]; then
      # AndroidX (built for aapt2) writes <id name="x"/>; aapt v1 only knows <item type="id" name="x"/>
      find "$d/res" -path '*/values*' -name '*.xml' \
        -exec sed -i -E 's#<id name="([^"]+)"[[:space:]]*/>#<item type="id" name="\1"/>#g' {} +
      res+=(-S "$d/res")
    fi
  done
done

# androidx.core >= 1.7 declares android:lStar (API 31), which framework-res API 29 lacks. A tiny extra
# "android" package carrying just that attribute, with its real id from android.R.attr (API 31+:
# 0x01010647), is merged by aapt into the framework package; -x gives it package id 0x01.
mkdir -p "$X/shim/res/values"
echo '<manifest package="android"/>' > "$X/shim/AndroidManifest.xml"
echo '<resources><attr name="lStar" format="float"/><public type="attr" name="lStar" id="0x01010647"/></resources>' \
  > "$X/shim/res/values/attrs.xml"
aapt package -f -x -M "$X/shim/AndroidManifest.xml" -S "$X/shim/res" -F "$X/shim.apk"

assets=(); if [ -d src/main/assets ]; then assets=(-A src/main/assets); fi
# The app's own packages whose files name R without importing it get the same R.
pkgs+=(radar app.alarm app.support app.resource)
extra=(--extra-packages "$(IFS=:; echo "${pkgs[*]}")")
# App resources first, libraries as overlays. R.java for the app package and for each package in
# pkgs, all with the same final ids; binary resources (resources.arsc, compiled XML) in app-res.apk.
if ! aapt package -f -m --auto-add-overlay -M src/main/AndroidManifest.xml -S src/main/res "${res[@]}" \
     "${assets[@]}" -I "$FW" -I "$X/shim.apk" "${extra[@]}" \
     -J "$T/generated-sources/r" -F "$T/app-res.apk" > "$T/aapt.log" 2>&1; then
  cat "$T/aapt.log"; exit 1
fi

# copy-dependencies never removes an AAR that is no longer a dependency (e.g. after a version change):
# drop the copies so that the next build starts from exactly the current set.
rm -rf "$T"/aar/compile "$T"/aar/runtime "$T"/aar/provided "$T"/aar/test

# Robolectric's build-system API: it reads com/android/tools/test_config.properties from the class path.
mkdir -p "$T/test-classes/com/android/tools"
cat > "$T/test-classes/com/android/tools/test_config.properties" <<EOF
android_merged_manifest=$PWD/src/main/AndroidManifest.xml
android_resource_apk=$PWD/$T/app-res.apk
EOF
