#!/usr/bin/env bash
# Maven's generate-sources step (see pom.xml): unpacks the AARs' classes, links the app's and the
# libraries' resources with Debian's aapt into R classes and target/resources.apk, gathers the npm
# sources that are compiled as they are, and tells Robolectric where the binary resources lie.
set -euo pipefail
cd "$(dirname "$0")/.."
root=$PWD
t=target
npm=node_modules
rm -rf $t/aar-x $t/res $t/assets $t/generated-sources/r $t/generated-sources/ble $t/generated-sources/nodejs
mkdir -p $t/aar-x $t/res $t/assets $t/generated-sources/r $t/generated-sources/ble $t/classes $t/test-classes

unpack() { # aar, classes folder
  local x=$t/aar-x/$(basename "$1" .aar)
  unzip -q -o "$1" -d "$x"
  if [ -f "$x/classes.jar" ]; then unzip -q -o "$x/classes.jar" -x 'META-INF/*' -d "$2" || [ $? = 11 ]; fi
}
for aar in $t/aar/*.aar; do unpack "$aar" $t/classes; done
for aar in $t/aar-test/*.aar; do unpack "$aar" $t/test-classes; done

# aapt v1 reads framework-res of API 29: <id/> tags, qualifiers from v30 on and android:lStar are
# newer than it, so the libraries' res are copied with those mended.
libs=() packages=(com.getcapacitor.android)
for x in $t/aar-x/*; do
  [ -d "$x/res" ] || continue
  name=$(basename "$x")
  cp -r "$x/res" $t/res/$name
  find $t/res/$name -maxdepth 1 -type d -regex '.*-v\(3[0-9]\|[4-9][0-9]\)\(-.*\)?' -exec rm -rf {} +
  find $t/res/$name -name '*.xml' -path '*values*' -exec sed -i -E \
    -e 's#<id name="([^"]*)"\s*/>#<item name="\1" type="id"/>#g' -e '/<attr name="android:lStar"\/>/d' {} +
  libs+=(-S $t/res/$name)
  if [ -s "$x/R.txt" ]; then packages+=("$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$x/AndroidManifest.xml" | head -n 1)"); fi
done

cp -r src/main/assets/. $t/assets/
cp $npm/@capacitor/android/capacitor/src/main/assets/native-bridge.js $t/assets/
extra=$(IFS=:; echo "${packages[*]}")
aapt package -f -m --auto-add-overlay \
  -M src/main/AndroidManifest.xml -S src/main/res -S $npm/@capacitor/android/capacitor/src/main/res "${libs[@]}" \
  -I /usr/share/android-framework-res/framework-res.apk -A $t/assets \
  -J $t/generated-sources/r -F $t/resources.apk --extra-packages "$extra"
# The app's R is the committed one, with the same ids (res/values/public.xml).
rm $t/generated-sources/r/ru/rallavo/dcmcontrol/R.java

# android:lStar (0x0101064f on API 35) goes back into ColorStateListItem, in sorted place.
python3 - $t/generated-sources/r <<'PY'
import pathlib, re, sys
LSTAR = 0x0101064f
for path in pathlib.Path(sys.argv[1]).rglob('R.java'):
    text = path.read_text()
    m = re.search(r'(public static (?:final )?int\[\] ColorStateListItem\s*=\s*\{)([^}]*)(\})', text)
    if not m:
        continue
    values = [int(v, 16) for v in re.findall(r'0x[0-9a-fA-F]+', m.group(2))]
    at = sum(1 for v in values if v < LSTAR)
    values.insert(at, LSTAR)
    text = text[:m.start(2)] + ' ' + ', '.join('0x%08x' % v for v in values) + ' ' + text[m.end(2):]
    def shift(f):
        n = int(f.group(2))
        return f'{f.group(1)}{n + 1 if n >= at else n};'
    text = re.sub(r'(public static (?:final )?int ColorStateListItem_\w+\s*=\s*)(\d+);', shift, text)
    field = re.search(r'\n(\s*)public static (final )?int ColorStateListItem_', text)
    text = text[:field.start()] + f'\n{field.group(1)}public static {field.group(2) or ""}int ColorStateListItem_android_lStar = {at};' + text[field.start():]
    path.write_text(text)
PY

cp $npm/@capacitor-community/bluetooth-le/android/src/main/java/com/capacitorjs/community/plugins/bluetoothle/{Device,Conversion}.kt $t/generated-sources/ble/
# Nodejs.java loads nodejs-mobile's native libraries; its stand-in lies in stubs/.
cp -r $npm/@capawesome/capacitor-nodejs/android/src/main/java $t/generated-sources/nodejs
rm $t/generated-sources/nodejs/io/capawesome/capacitorjs/plugins/nodejs/Nodejs.java

mkdir -p $t/test-classes/com/android/tools
cat > $t/test-classes/com/android/tools/test_config.properties <<EOF
android_merged_manifest=$root/src/main/AndroidManifest.xml
android_resource_apk=$root/$t/resources.apk
android_custom_package=ru.rallavo.dcmcontrol
EOF
