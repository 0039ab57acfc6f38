#!/usr/bin/env bash
# Run by Maven in generate-sources (see pom.xml): links the app's manifest, res/ and assets/ with
# aapt2 into target/resources.ap_ and generates R.java; puts the classes of each AAR that
# dependency:copy-dependencies left in target/aars into target/classes, with an R class made from
# the AAR's R.txt; and makes the backend stand-in's key store (argument: its password).
set -euo pipefail
framework=/usr/share/android-framework-res/framework-res.apk
out=target/generated-sources/r
mkdir -p "$out" target/classes
aapt2 compile --dir src/main/res -o target/res.zip
aapt2 link -o target/resources.ap_ -I "$framework" --manifest src/main/AndroidManifest.xml \
    -A src/main/assets --java "$out" target/res.zip

id=0
for aar in target/aars/*.aar; do
    work=target/aar-work/$(basename "$aar" .aar)
    rm -rf "$work" && mkdir -p "$work"
    (cd "$work" && jar xf "../../../$aar")
    for lib in "$work"/classes.jar "$work"/libs/*.jar; do
        [ -f "$lib" ] && (cd target/classes && jar xf "../../$lib")
    done
    [ -s "$work/R.txt" ] || continue
    package=$(grep -o 'package="[^"]*"' "$work/AndroidManifest.xml" | cut -d'"' -f2)
    dir=$out/${package//.//}
    mkdir -p "$dir"
    # Plain ids get unique values of the form 0x7e...; styleable arrays and indexes stay as written.
    sort -s -k2,2 "$work/R.txt" | awk -v package="$package" -v id="$id" '
        BEGIN { print "package " package ";\npublic final class R {" }
        $2 != type { if (type != "") print "    }"; type = $2; print "    public static final class " type " {" }
        $1 == "int[]" { $1 = $2 = ""; sub(/^ +/, ""); name = $1; $1 = "";
                        print "        public static final int[] " name " =" $0 ";"; next }
        $2 == "styleable" { print "        public static final int " $3 " = " $4 ";"; next }
        { printf "        public static final int %s = 0x7e%06x;\n", $3, ++id }
        END { if (type != "") print "    }"; print "}"; print id > "/dev/stderr" }
    ' > "$dir/R.java" 2> target/aar-work/last-id
    id=$(cat target/aar-work/last-id)
done

[ -f target/backend.p12 ] || keytool -genkeypair -alias backend -keyalg RSA -validity 3650 \
    -dname CN=web.alerts.example -ext SAN=dns:web.alerts.example,dns:app.rain-service.example \
    -storetype PKCS12 -keystore target/backend.p12 -storepass "$1" -keypass "$1"
