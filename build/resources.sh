#!/usr/bin/env bash
# Expands the AARs that Maven copied into target/aars (classes onto target/classes, resources for aapt),
# then runs Debian's aapt over the app's and the libraries' resources: R sources for the app and for each
# library package, and the resource apk that Robolectric loads (target/resources.apk).
set -euo pipefail
cd "$(dirname "$0")/.."
T=target
FRAMEWORK=/usr/share/android-framework-res/framework-res.apk
mkdir -p $T/aar $T/classes $T/generated-sources/r
res_dirs=()
packages=()
for aar in $T/aars/*.aar; do
  name=$(basename "$aar" .aar)
  dir=$T/aar/$name
  if [ ! -f "$dir/.done" ] || [ "$aar" -nt "$dir/.done" ]; then
    rm -rf "$dir"; mkdir -p "$dir"
    unzip -q -o "$aar" -d "$dir"
    for jar in "$dir"/classes.jar "$dir"/libs/*.jar; do
      if [ -f "$jar" ]; then unzip -q -o "$jar" -d $T/classes; fi
    done
    # aapt 1 rejects a format on a redeclared android: attribute
    for f in $(grep -rl 'name="android:' "$dir/res/values" 2>/dev/null || true); do
      sed -i -E 's/<attr (format="[^"]*" )(name="android:[^"]*")/<attr \2/g; s/<attr (name="android:[^"]*") format="[^"]*"/<attr \1/g' "$f"
    done
    touch "$dir/.done"
  fi
  if [ -d "$dir/res" ] && [ -n "$(ls -A "$dir/res")" ]; then res_dirs+=(-S "$dir/res"); fi
  pkg=$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$dir/AndroidManifest.xml" | head -n 1)
  [ -n "$pkg" ] && packages+=("$pkg")
done

rm -rf $T/generated-sources/r/*
aapt package -f -m --auto-add-overlay --no-crunch --max-res-version 29 \
  -M src/main/AndroidManifest.xml -S src/main/res "${res_dirs[@]}" \
  -I "$FRAMEWORK" -J $T/generated-sources/r -F $T/resources.apk

# Library code reads its own R: each library package gets an R whose nested classes extend the app's.
app_r=$T/generated-sources/r/co/cytero/videoapp/R.java
sed -i 's/public static final class /public static class /' "$app_r"
kinds=$(sed -n 's/^    public static class \([a-z_]*\) {.*/\1/p' "$app_r")
for pkg in $(printf '%s\n' "${packages[@]}" | sort -u); do
  [ "$pkg" = co.cytero.videoapp ] && continue
  out=$T/generated-sources/r/${pkg//.//}/R.java
  mkdir -p "$(dirname "$out")"
  {
    echo "package $pkg;"
    echo "public final class R {"
    for k in $kinds; do echo "    public static final class $k extends co.cytero.videoapp.R.$k {}"; done
    echo "}"
  } > "$out"
done
