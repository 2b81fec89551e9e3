#!/bin/bash
# Builds the JNI stand-in libraries of stubs/native into the folder given as $1.
set -e
out=${1:-target/native}
here=$(cd "$(dirname "$0")" && pwd)
mkdir -p "$out"
J=${JAVA_HOME:-$(dirname "$(dirname "$(readlink -f "$(which javac)")")")}
CF="-O2 -shared -fPIC -I$J/include -I$J/include/linux"
for f in "$here"/*.c; do
  [ -e "$f" ] || continue
  name=$(basename "$f" .c)
  libs=$(sed -n 's|^// libs: ||p' "$f")
  gcc $CF -o "$out/lib$name.so" "$f" $libs
done
