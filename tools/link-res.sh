#!/usr/bin/env bash
# Run by the build (generate-sources): unpacks the AARs' classes onto the class path, links the app's resources
# with every AAR's res using Debian's aapt, generates R for the app and the AARs' packages, and writes
# com/android/tools/test_config.properties for Robolectric.
set -euo pipefail
cd "$(dirname "$0")/.."
root=$(pwd)
target=$root/target
framework=/usr/share/android-framework-res/framework-res.apk
mkdir -p "$target/classes" "$target/test-classes/com/android/tools" "$target/generated-sources/r" "$target/aar-res"

unpack() { # $1: aar, $2: where its classes go
	local dir=$target/aar-x/$(basename "$1" .aar)
	rm -rf "$dir" && mkdir -p "$dir" && unzip -q -o "$1" -d "$dir"
	for jar in "$dir"/classes.jar "$dir"/libs/*.jar; do
		[ -f "$jar" ] && unzip -q -o "$jar" -d "$2"
	done
	return 0
}

resdirs=() packages=()
for aar in "$target"/aars/*.aar; do
	unpack "$aar" "$target/classes"
	dir=$target/aar-x/$(basename "$aar" .aar)
	[ -d "$dir/res" ] && [ -n "$(ls -A "$dir/res")" ] || continue
	res=$target/aar-res/$(basename "$aar" .aar)
	rm -rf "$res" && cp -r "$dir/res" "$res"
	# This aapt rejects <id name="x"/> in values XML.
	find "$res" -path '*/values*' -name '*.xml' -exec sed -i -E 's#<id name="([^"]*)"[[:space:]]*/>#<item type="id" name="\1"/>#g' {} +
	resdirs+=(-S "$res")
	packages+=("$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$dir/AndroidManifest.xml" | head -n 1)")
done
for aar in "$target"/test-aars/*.aar; do
	[ -f "$aar" ] && unpack "$aar" "$target/test-classes"
done

assets=()
[ -d src/main/assets ] && assets=(-A src/main/assets)
extra=$(printf '%s\n' "${packages[@]}" | sort -u | paste -sd: -)
aapt package -f -m --auto-add-overlay -M src/main/AndroidManifest.xml -S src/main/res "${resdirs[@]}" "${assets[@]}" \
	-I "$framework" -J "$target/generated-sources/r" -F "$target/resources.ap_" --extra-packages "$extra"

cat > "$target/test-classes/com/android/tools/test_config.properties" <<EOF
android_resource_apk=$target/resources.ap_
android_merged_manifest=$root/src/main/AndroidManifest.xml
android_custom_package=com.mw.Android_KidsLove2
EOF
