#!/bin/sh
# Makes R and the resource APK with Debian's aapt.
#   $1: src/main (AndroidManifest.xml, res/)   $2: the unpacked AARs (libs module)   $3: target folder
# The manifest is written to $3/AndroidManifest.xml with the application id and version of
# com.pririrex.piptec.BuildConfig (what --rename-manifest-package would do: every component name in
# the manifest is fully qualified); R stays in the package com.pririrex.piptec.
set -e
main=$1; aars=$2; target=$3
config=$main/../../002_com/src/main/java/com/pririrex/piptec/BuildConfig.java
value() { sed -n "s/.* $1 = \"\{0,1\}\([^\";]*\)\"\{0,1\};.*/\1/p" "$config"; }
app_id=$(value APPLICATION_ID); code=$(value VERSION_CODE); name=$(value VERSION_NAME)
sed -e "s/package=\"com.pririrex.piptec\"/package=\"$app_id\" android:versionCode=\"$code\" android:versionName=\"$name\"/" \
    "$main/AndroidManifest.xml" > "$target/AndroidManifest.xml"

# Every AAR with resources adds its res/ and, through --extra-packages, its own R; so does each of
# the program's own packages whose code reads R.
res_args="-S $main/res"
[ -d "$main/assets" ] && res_args="$res_args -A $main/assets"
packages="bratania.android.res:bratania.android.fad7:com.pririrex.dashboard:com.pririrex.piptecclassic"
packages="$packages:com.pririrex.piptec.pipboy_live_wallpaper:com.pririrex.libs.commons:com.pririrex.libs.manual_book"
packages="$packages:com.pririrex.libs.embedded_apk_installer"
for widget in digital_clock flashlight inventory stats_widgets vault_droid_battery weather; do
  packages="$packages:com.pririrex.libs.app_widgets.$widget"
done
for aar in $(ls -d "$aars"/*/ | sort); do
  if [ -d "$aar/res" ] && [ -n "$(ls -A "$aar/res")" ]; then
    res_args="$res_args -S $aar/res"
    packages="$packages:$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$aar/AndroidManifest.xml" | head -n 1)"
  fi
done

aapt package -f -m --auto-add-overlay --no-version-vectors \
  -M "$target/AndroidManifest.xml" --custom-package com.pririrex.piptec \
  -I /usr/share/android-framework-res/framework-res.apk \
  $res_args --extra-packages "$packages" \
  -J "$target/generated-sources/aapt" --output-text-symbols "$target" -F "$target/resources.ap_"
