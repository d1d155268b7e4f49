#!/usr/bin/env bash
# Called by Maven (pom.xml). Maven puts no AAR on a class path, so this unpacks each AAR that
# Maven copied and puts the classes of its classes.jar (and libs/*.jar) in the output folder.
#   aapt.sh TARGET FRAMEWORK_RES: unpacks target/aars, then makes R (target/generated-sources/r)
#     and the resource package target/resources.ap_ that Robolectric reads, with Debian's aapt,
#     from src/main/res, src/main/assets and the AARs' res/.
#   aapt.sh --unpack-only AAR_FOLDER CLASSES_FOLDER: the unpacking alone (the test AARs).
set -e
unpack() { # $1 = folder of .aar files, $2 = folder for their classes; leaves each AAR in $1/<name>/
    mkdir -p "$2"
    for f in "$1"/*.aar; do
        [ -e "$f" ] || continue
        d=${f%.aar}
        rm -rf "$d" && mkdir -p "$d" && unzip -q -o "$f" -d "$d"
        for jar in "$d"/classes.jar "$d"/libs/*.jar; do
            [ -e "$jar" ] && unzip -q -o "$jar" -d "$2" -x 'META-INF/*'
        done
    done
    return 0
}
if [ "$1" = --unpack-only ]; then unpack "$2" "$3"; exit 0; fi
target=$1
unpack "$target/aars" "$target/classes"
res=(-S src/main/res)
packages=()
for aar in "$target"/aars/*/; do
    [ -n "$(ls -A "$aar/res" 2>/dev/null)" ] || continue
    res+=(-S "$aar/res")
    packages+=("$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$aar/AndroidManifest.xml" | head -n 1)")
done
assets=()
[ -d src/main/assets ] && assets=(-A src/main/assets)
mkdir -p "$target/generated-sources/r"
extra=$(IFS=:; echo "${packages[*]}")
aapt package -f -m --auto-add-overlay -M src/main/AndroidManifest.xml "${res[@]}" "${assets[@]}" \
    -I "$2" -J "$target/generated-sources/r" -F "$target/resources.ap_" --extra-packages "$extra"
