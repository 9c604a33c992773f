#!/usr/bin/env bash
# Run by Maven in generate-sources (pom.xml), from the project's root:
# 1. unpacks the AARs that copy-dependencies put in target/aars onto the class path;
# 2. links src/main/res with the AARs' resources into target/resources.ap_ with aapt, writes the
#    AARs' R classes to target/generated-sources/aapt and tells Robolectric where the resources are.
set -euo pipefail
T=target
FRAMEWORK=/usr/share/android-framework-res/framework-res.apk

rm -rf "$T/aar" "$T/generated-sources/aapt"
mkdir -p "$T/aar" "$T/classes" "$T/generated-sources/aapt" "$T/test-classes/com/android/tools"

res=() pkgs=()
for aar in "$T"/aars/*.aar; do
  dir="$T/aar/$(basename "$aar" .aar)"
  unzip -qo "$aar" -d "$dir"
  [ -f "$dir/classes.jar" ] && unzip -qo "$dir/classes.jar" -d "$T/classes" 
  pkg=$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$dir/AndroidManifest.xml" | head -n 1)
  # support-compat's attributes clash with androidx core's: its R is generated from core's
  if [ -d "$dir/res" ] && [ "$pkg" != android.support.compat ]; then
    # aapt 1 reads <item type="id"/>, not <id/>
    find "$dir/res" -path '*values*' -name '*.xml' \
      -exec sed -i -E 's#<id name="([^"]+)"[^>]*/>#<item type="id" name="\1"/>#g' {} +
    res+=(-S "$dir/res")
  fi
  case "$pkg" in
    androidx.lifecycle.runtime|androidx.lifecycle.viewmodel.savedstate) ;;  # their R is in src/main/java
    *) pkgs+=("$pkg") ;;
  esac
done

# Robolectric's androidx.test AARs: classes for the tests only
mkdir -p "$T/aar-test-classes"
for aar in "$T"/test-aars/*.aar; do
  unzip -qo "$aar" classes.jar -d "$T/aar/test"
  unzip -qo "$T/aar/test/classes.jar" -d "$T/aar-test-classes"
done

assets=()
[ -d src/main/assets ] && assets=(-A src/main/assets)
aapt package -f -m --auto-add-overlay -M src/main/AndroidManifest.xml -S src/main/res "${res[@]}" \
  "${assets[@]}" -I "$FRAMEWORK" -J "$T/generated-sources/aapt" \
  --extra-packages "$(IFS=:; echo "${pkgs[*]}")" -F "$T/resources.ap_"
# the app's own R and Manifest are not generated: src/main/java holds them
rm -rf "$T/generated-sources/aapt/com/netease/mrzh"

cat > "$T/test-classes/com/android/tools/test_config.properties" <<PROPS
android_resource_apk=$PWD/$T/resources.ap_
android_merged_manifest=$PWD/src/main/AndroidManifest.xml
android_custom_package=com.netease.mrzh.vivo
PROPS
