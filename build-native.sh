#!/usr/bin/env bash
# Builds the project's native library (src/main/c) and the native stand-ins (stubs/native) into $1.
set -eu
out=$1
cd "$(dirname "$0")"
jdk=$(dirname "$(dirname "$(readlink -f "$(command -v javac)")")")
inc="-I$jdk/include -I$jdk/include/linux"
cc() { gcc -shared -fPIC -O2 -Wall $inc -o "$out/$1" "${@:2}" -lm; }
[ -d src/main/c ] && cc libdynamicsprocessing-lib.so src/main/c/*.c
if [ -d stubs/native ]; then
  for name in TrueFi TrueFiService SoundID; do cc "lib$name.so" stubs/native/qtcore.c; done
  cc libsoundidservice-lib.so stubs/native/analytics.c
fi
