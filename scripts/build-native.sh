#!/usr/bin/env bash
# Builds the Go core's native library for this machine: gobind writes the JNI glue and its go.*
# Java support classes, and the glue is built as libgojni.so against the liblog stand-in in stubs/.
# Usage: scripts/build-native.sh OUTDIR (OUTDIR/lib holds the library, OUTDIR/java the classes).
set -euo pipefail
cd "$(dirname "$0")/.."
out=$(realpath -m "$1")
gen="$out/gobind"
rm -rf "$gen" "$out/java" "$out/glue"
mkdir -p "$out/lib" "$out/java" "$out/glue"
go tool gobind -lang=go,java -outdir "$gen" ./src/main/go/core
cp -r "$gen/java/go" "$out/java/"
# Android's jni.h declares AttachCurrentThread with JNIEnv**, the JDK's with void**.
# *_android.* files only build for GOOS=android: the glue is built here under host names.
for f in "$gen"/src/gobind/*; do
  name=$(basename "$f")
  case "$name" in
    *_android.go|*_android.c) cp "$f" "$out/glue/${name/_android/_host}" ;;
    *) cp "$f" "$out/glue/" ;;
  esac
done
cc -c -fPIC -I stubs/android-log stubs/android-log/log.c -o "$out/lib/log.o"
ar rcs "$out/lib/liblog.a" "$out/lib/log.o"
java_home=${JAVA_HOME:-$(dirname "$(dirname "$(readlink -f "$(command -v javac)")")")}
CGO_ENABLED=1 \
CGO_CFLAGS="-D__GOBIND_ANDROID__ -Wno-incompatible-pointer-types -I$(pwd)/stubs/android-log -I$java_home/include -I$java_home/include/linux" \
CGO_LDFLAGS="-L$out/lib" \
  go build -buildmode=c-shared -o "$out/lib/libgojni.so" "$out/glue"
go build -o "$out/stub-server" ./stubs/server
