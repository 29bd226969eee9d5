#!/usr/bin/env bash
# Build step run by Maven in generate-sources: unpacks the AARs onto the class paths, builds the
# databases from text SQL, runs Debian's aapt for R and the resources apk, prepares the stand-in
# download server's files and writes Robolectric's config.
set -euo pipefail
cd "$(dirname "$0")/.."
T=$PWD/target
FRAMEWORK=/usr/share/android-framework-res/framework-res.apk

# AARs in dependency order; test-only ones go to the test class path.
runtime=$(tr ':' '\n' < $T/aar-runtime.txt)
rm -rf $T/aar && mkdir -p $T/aar $T/classes $T/test-classes
res=() packages=() n=0
for aar in $(tr ':' '\n' < $T/aar-test.txt); do
    n=$((n + 1)); dir=$T/aar/$n
    unzip -q -o "$aar" -d $dir
    dest=$T/classes
    grep -qxF "$aar" <<< "$runtime" || dest=$T/test-classes
    for jar in $dir/classes.jar $dir/libs/*.jar; do
        [ -f "$jar" ] && unzip -qq -o "$jar" -d $dest
    done
    [ -d $dir/res ] && res+=(-S $dir/res)
    pkg=$(sed -n 's/.*package="\([^"]*\)".*/\1/p' $dir/AndroidManifest.xml | head -1)
    if [ -f $dir/classes.jar ] && [ "$(unzip -p $dir/classes.jar | grep -ac "${pkg//.//}/R\\$")" != 0 ]; then
        packages+=($pkg)
    fi
done

# Assets: the bundled files and the databases built from src/main/sql.
rm -rf $T/assets && mkdir -p $T/assets
cp -r src/main/assets/. $T/assets/
for sql in src/main/sql/*.sql; do
    sqlite3 $T/assets/$(basename $sql .sql) < $sql
done

rm -rf $T/generated-sources/aapt && mkdir -p $T/generated-sources/aapt
extra=$(IFS=:; echo "${packages[*]}")
aapt package -f -m --auto-add-overlay -M src/main/AndroidManifest.xml -S src/main/res "${res[@]}" \
    -A $T/assets -I $FRAMEWORK -J $T/generated-sources/aapt --extra-packages "$extra" \
    -F $T/resources.ap_

mkdir -p $T/test-classes/com/android/tools
cat > $T/test-classes/com/android/tools/test_config.properties <<EOF
android_resource_apk=$T/resources.ap_
android_merged_manifest=$PWD/src/main/AndroidManifest.xml
android_merged_assets=$T/assets
android_custom_package=com.pririlia.myquran
EOF

# The stand-in download server: its files, its databases and its certificate.
rm -rf $T/server && mkdir -p $T/server/data/android/quran $T/server/data/android/tafsir
cp -r stubs/server/files/. $T/server/
for sql in stubs/server/sql/*_*.sql; do
    name=$(basename $sql .sql)
    sqlite3 $T/server/data/android/${name%%_*}/$name.rar < $sql
done
# Each reciter's recitation of each surah, laid out from the one sample the stand-in keeps.
recitations=$T/server/html/myQuran/common/recitations
sample=$recitations/Abdullah_Ibn_Ali_Basfar/Abdullah_Ibn_Ali_Basfar_1.mp3
for reciter in $(sed -n '/"reciter_values"/,/string-array>/s:.*<item>\(.*\)</item>.*:\1:p' src/main/res/values/arrays.xml); do
    mkdir -p $recitations/$reciter
    for n in $(seq 1 114); do
        [ -f $recitations/$reciter/${reciter}_$n.mp3 ] || ln $sample $recitations/$reciter/${reciter}_$n.mp3
    done
done
if [ ! -f $T/server.p12 ]; then
    keytool -genkeypair -alias server -keyalg RSA -keystore $T/server.p12 -storetype PKCS12 \
        -storepass changeit -keypass changeit -dname CN=downloads.example -validity 3650 \
        -ext SAN=dns:downloads.example,dns:www.downloads.example >/dev/null 2>&1
fi
