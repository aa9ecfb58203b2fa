#!/usr/bin/env bash
# Run by Maven (generate-sources): puts the AARs' classes on the class path (target/classes),
# makes R with Debian's aapt from src/main/res and the AARs' resources, and tells Robolectric
# where the manifest and the compiled resources are.
set -euo pipefail
root=$(cd "$(dirname "$0")/.." && pwd)
target=$root/target
aars=$target/aar
unpacked=$target/aar-unpacked
framework=/usr/share/android-framework-res/framework-res.apk
# Packages whose R classes are first-commit sources under src/main/java.
own_r="androidx.recyclerview androidx.lifecycle.runtime com.google.android.play.corecommon"

mkdir -p "$target/classes" "$target/test-classes/com/android/tools" "$target/generated-sources/r"

aar_list=$(ls "$aars" "$target"/aar-test 2>/dev/null)
if [ "$(cat "$unpacked/.done" 2>/dev/null)" != "$aar_list" ]; then
  rm -rf "$unpacked"
  for aar in "$aars"/*.aar; do
    name=$(basename "$aar" .aar)
    dir=$unpacked/$name
    mkdir -p "$dir"
    unzip -qo "$aar" -d "$dir"
    for jar in "$dir"/classes.jar "$dir"/libs/*.jar; do
      [ -f "$jar" ] && unzip -qo "$jar" -d "$target/classes"
    done
    if [ -d "$dir/res" ]; then
      # Debian's aapt is the old one: four rewrites make the newer libraries' resources readable.
      find "$dir/res" -path '*/values*' -name '*.xml' -exec perl -ni -e '
        next if /android:lStar/;
        s{<id name="([^"]*)"\s*/>}{<item type="id" name="$1"/>}g;
        s{<attr\b[^>]*>}{ my $t = $&; $t =~ s/\s+format="[^"]*"// if $t =~ /name="android:/; $t }ge;
        print' {} +
      find "$dir/res" -path '*/layout*' -name '*.xml' -exec perl -pi -e 's{"\@id/}{"\@+id/}g' {} +
    fi
  done
  # Test-only libraries (in aar-test but not in aar) go on the test class path only.
  mkdir -p "$target/test-classes"
  for aar in "$target"/aar-test/*.aar; do
    [ -f "$aars/$(basename "$aar")" ] && continue
    dir=$target/aar-test-unpacked/$(basename "$aar" .aar)
    mkdir -p "$dir"
    unzip -qo "$aar" -d "$dir"
    [ -f "$dir/classes.jar" ] && unzip -qo "$dir/classes.jar" -d "$target/test-classes"
  done
  echo "$aar_list" > "$unpacked/.done"
fi

res_args=() packages=()
for dir in "$unpacked"/*/; do
  [ -d "$dir/res" ] || continue
  res_args+=(-S "$dir/res")
  pkg=$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$dir/AndroidManifest.xml" | head -n 1)
  case " $own_r " in *" $pkg "*) continue ;; esac
  packages+=("$pkg")
done
# The floating tab layout module (src/main/java/com/valrebex/android/floatingtablayout) reads
# its own R, made from src/main/res like the app's.
packages+=(com.valrebex.android.floatingtablayout)
# The player module's R (its overscan margins), made from src/main/res too.
packages+=(com.valrebex.player)
extra=$(printf '%s\n' "${packages[@]}" | sort -u | paste -sd:)

rm -rf "$target/generated-sources/r"
mkdir -p "$target/generated-sources/r"
aapt package -f -m --auto-add-overlay --non-constant-id \
  -J "$target/generated-sources/r" \
  -M "$root/src/main/AndroidManifest.xml" \
  -S "$root/src/main/res" "${res_args[@]}" \
  --extra-packages "$extra" \
  -I "$framework" \
  -F "$target/resources.ap_"

# android:lStar is newer than aapt's framework and was dropped above; the libraries still read its
# index, which is the same attribute as their own lStar.
find "$target/generated-sources/r" -name R.java -exec perl -pi -e \
  's{^(\s*public static int )(\w+)_lStar( = \d+;)$}{$1$2_lStar$3\n$1$2_android_lStar$3}' {} +

cat > "$target/test-classes/com/android/tools/test_config.properties" <<EOF
android_merged_manifest=$root/src/main/AndroidManifest.xml
android_resource_apk=$target/resources.ap_
android_custom_package=tv.vhx
EOF
