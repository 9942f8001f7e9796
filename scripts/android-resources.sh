#!/usr/bin/env bash
# Build step run by Maven (generate-sources): unpacks the AARs that maven-dependency-plugin copied
# into target/aars (classes into target/classes, androidx.test:monitor's into target/test-classes),
# compiles their resources and src/main/res with Debian's aapt2, links them against framework-res.apk
# with the ids of the checked-in R.java (the build fails if one differs), compiles the libraries' own
# R classes into target/classes, and writes the test_config.properties that Robolectric reads.
# Arguments: framework-res.apk, android-all jar (for javac).
set -euo pipefail
framework=$1
android_all=$2
base=$(cd "$(dirname "$0")/.." && pwd)
t=$base/target
app_package=app.evnolin.androidcam
[ -f "$framework" ] || { echo "missing $framework: run scripts/setup-tools.sh" >&2; exit 1; }
mkdir -p "$t/classes" "$t/test-classes/com/android/tools" "$t/res-flat" "$t/aar"

unpack_classes() { # aar, destination
  local dir=$t/aar/$(basename "$1" .aar)
  if [ ! -d "$dir" ]; then
    mkdir -p "$dir" && unzip -q -o "$1" -d "$dir"
  fi
  for jar in "$dir/classes.jar" "$dir"/libs/*.jar; do
    [ -f "$jar" ] && unzip -q -o "$jar" -d "$2"
  done
  return 0
}

overlays=()
extra_packages=()
for aar in "$t"/aars/*.aar; do
  name=$(basename "$aar" .aar)
  dir=$t/aar/$name
  unpack_classes "$aar" "$t/classes"
  if [ -s "$dir/R.txt" ]; then
    extra_packages+=("$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$dir/AndroidManifest.xml" | head -n 1)")
  fi
  [ -d "$dir/res" ] || continue
  flat=$t/res-flat/$name.zip
  if [ ! -f "$flat" ]; then
    # bookworm's aapt2 knows neither API 34's colours nor <macro>: drop -v34 and later folders, and
    # put each single-line macro's value in place of its @macro/ references.
    find "$dir/res" -maxdepth 1 -type d -regextype egrep -regex '.*-v(3[4-9]|[4-9][0-9])' -exec rm -rf {} +
    if grep -q '<macro ' "$dir/res/values/values.xml" 2>/dev/null; then
      perl -0 -i -ne 'print; while (/<macro name="([^"]+)">([^<]*)<\/macro>/g) { print STDERR "$1\t$2\n" }' \
        "$dir/res/values/values.xml" 2> "$dir/macros.tsv"
      sed -i '/<macro name=/d' "$dir/res/values/values.xml"
      grep -rlZ '@macro/' "$dir/res" | xargs -0 -r perl -i -pe '
        BEGIN { open(my $m, "<", "'"$dir/macros.tsv"'") or die; while (<$m>) { chomp; my ($k, $v) = split /\t/; $macro{$k} = $v } }
        s/\@macro\/([A-Za-z0-9_.]+)/exists $macro{$1} ? $macro{$1} : die "unknown macro $1"/ge'
    fi
    aapt2 compile --dir "$dir/res" -o "$flat.tmp" && mv "$flat.tmp" "$flat"
  fi
  overlays+=(-R "$flat")
done
for aar in "$t"/test-aars/*.aar; do
  unpack_classes "$aar" "$t/test-classes"
done

rm -f "$t/res-flat/app.zip"
aapt2 compile --dir "$base/src/main/res" -o "$t/res-flat/app.zip"
link() {
  aapt2 link -I "$framework" --manifest "$base/src/main/AndroidManifest.xml" --auto-add-overlay \
    "$t/res-flat/app.zip" "${overlays[@]}" -o "$t/androidcam.ap_" "$@"
}

# First link: learn every resource's name, then pin R.java's ids (an R field reads . - : as _).
link --emit-ids "$t/emitted-ids.txt"
awk '/static final class/ { type = $5 } /public static int/ { sub(/;/, "", $6); print type "/" $4 "\t" $6 }' \
  "$base/src/main/java/app/evnolin/androidcam/R.java" > "$t/r-java-ids.tsv"
awk -F'\t' -v pkg="$app_package:" 'NR == FNR { id[$1] = $2; next }
  { split($1, a, " = "); name = a[1]; sub(pkg, "", name); key = name; gsub(/[.:-]/, "_", key)
    if (key in id) { print pkg name " = " id[key]; found[key] = 1 } }
  END { for (k in id) if (!(k in found)) { print "R.java names a resource that src/main/res lacks: " k > "/dev/stderr"; bad = 1 }
        exit bad }' "$t/r-java-ids.tsv" "$t/emitted-ids.txt" > "$t/stable-ids.txt"

rm -rf "$t/generated-sources/r"
link --stable-ids "$t/stable-ids.txt" --java "$t/generated-sources/r" --output-text-symbols "$t/R.txt" \
  --extra-packages "$(IFS=:; echo "${extra_packages[*]}")"
awk 'NR == FNR { split($1, a, "/"); want[a[1] " " a[2] " " $2] = 1; next }
  $1 == "int" { have[$2 " " $3 " " $4] = 1 }
  END { for (k in want) if (!(k in have)) { print "linked id differs from R.java: " k > "/dev/stderr"; bad = 1 }
        exit bad }' FS='\t' "$t/r-java-ids.tsv" FS=' ' "$t/R.txt"

# Only the checked-in R.java is the app's R class.
rm "$t/generated-sources/r/${app_package//.//}/R.java"
find "$t/generated-sources/r" -name R.java -print0 | xargs -0 javac -nowarn -encoding UTF-8 --release 17 \
  -cp "$android_all" -d "$t/classes"

cat > "$t/test-classes/com/android/tools/test_config.properties" <<PROPS
android_merged_manifest=$base/src/main/AndroidManifest.xml
android_resource_apk=$t/androidcam.ap_
android_custom_package=$app_package
PROPS
