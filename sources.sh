#!/usr/bin/env bash
# Run by Maven (exec-maven-plugin, generate-sources): lays src/main/java and stubs/lib as links in target/src-main,
# the build's source directory, less the files named in the pom's excluded.sources (paths under com/velvoza/mobile/).
set -euo pipefail
cd "$(dirname "$0")"
out=target/src-main
rm -rf $out && mkdir -p $out
cp -rs "$PWD/src/main/java/." $out/
if [ -d stubs/lib ]; then cp -rs "$PWD/stubs/lib/." $out/; fi
cd $out/com/velvoza/mobile
# shellcheck disable=SC2086
rm -rf ${1:-}
