#!/usr/bin/env bash
# Called by exec-maven-plugin (generate-sources) with the project basedir as cwd.
# Inputs (written by maven-dependency-plugin:build-classpath):
#   target/aars-main.txt  AARs of scope compile+runtime (path-separator separated)
#   target/aars-all.txt   AARs of all scopes (compile+runtime+provided+test)
# Outputs:
#   target/aar/<name>/                unpacked AARs
#   target/classes/                   classes.jar + libs/*.jar of main AARs (so javac/kotlinc/surefire see them)
#   target/test-classes/              classes.jar + libs/*.jar of test-only AARs (e.g. androidx.test:monitor)
#   target/generated-sources/aapt/    R.java for the app package and every AAR package
#   target/resources.ap_              resources APK for Robolectric (binary resources mode)
#   target/merged-assets/             app + AAR assets
set -euo pipefail
T=target
FW=${ANDROID_FRAMEWORK_RES:-/usr/share/android-framework-res/framework-res.apk}
AAPT=${AAPT:-aapt}
MANIFEST=src/main/AndroidManifest.xml
APP_RES=src/main/res
STUB_RES=stubs/libs/res
# the app's own library packages and the AppIntro stand-in share the app's resources
OWN_PKGS="com.dorvano.librarycore com.dorvano.gallerylibrary com.dorvano.libraryplayer com.github.paolorotolo.appintro"
APP_ASSETS=src/main/assets

split() { { tr ':' '\n' < "$1"; echo; } | sed '/^$/d'; }   # build-classpath uses the platform path separator
rm -rf "$T/aar" "$T/generated-sources/aapt" "$T/merged-assets" "$T/resources.ap_"
mkdir -p "$T/aar" "$T/classes" "$T/test-classes" "$T/generated-sources/aapt" "$T/merged-assets"

declare -A is_main=()
while read -r f; do is_main["$f"]=1; done < <(split "$T/aars-main.txt")

res_args=(); pkgs=()
while read -r aar; do
  name=$(basename "$aar" .aar)
  d="$T/aar/$name"
  unzip -q -o "$aar" -d "$d"
  if [[ -n "${is_main[$aar]:-}" ]]; then cls="$T/classes"; else cls="$T/test-classes"; fi
  for j in "$d/classes.jar" "$d"/libs/*.jar; do
    [[ -f "$j" ]] || continue
    unzip -qq -o "$j" -d "$cls"
  done
  [[ -d "$d/assets" ]] && cp -r "$d/assets/." "$T/merged-assets/"
  # res/ + package name only for main AARs (test-only AARs like androidx.test:monitor have no resources we need)
  [[ -n "${is_main[$aar]:-}" ]] || continue
  pkg=$(tr '\n' ' ' < "$d/AndroidManifest.xml" | sed -n 's/.*<manifest[^>]*package="\([^"]*\)".*/\1/p')
  if [[ -d "$d/res" ]] && [[ -n "$(ls -A "$d/res")" ]]; then res_args+=(-S "$d/res"); fi
  # R class needed whenever the library has an R.txt with entries (its code references <pkg>.R)
  if [[ -n "$pkg" ]] && { [[ -s "$d/R.txt" ]] || [[ -d "$d/res" ]]; }; then pkgs+=("$pkg"); fi
done < <(split "$T/aars-all.txt")

[[ -d "$APP_ASSETS" ]] && cp -r "$APP_ASSETS/." "$T/merged-assets/"

# --- workaround hook: fix resource syntax that aapt v1 / API 29 framework-res cannot handle
"$AAPT" dump resources "$FW" | sed -n 's|.*spec resource 0x[0-9a-f]* android:attr/\([A-Za-z0-9_]*\):.*|\1|p' | sort -u > "$T/framework-attrs.txt"
python3 build/filter-res.py "$T/aar" "$T/framework-attrs.txt"

# androidx.savedstate.ktx keeps the R class the sources hold
extra=$(printf '%s\n' "${pkgs[@]}" $OWN_PKGS | grep -vx androidx.savedstate.ktx | sort -u | paste -sd: -)

"$AAPT" package -f -m --auto-add-overlay --no-version-vectors \
  -M "$MANIFEST" -S "$APP_RES" -S "$STUB_RES" "${res_args[@]}" \
  -A "$T/merged-assets" \
  -I "$FW" \
  -J "$T/generated-sources/aapt" \
  --extra-packages "$extra" \
  -F "$T/resources.ap_"
