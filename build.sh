#!/usr/bin/env bash
# Builds with Maven after unpacking the AARs (the scanner and the androidx parts it loads) that
# Maven cannot put on a class path: their classes.jar and res/ go under target/aar/NAME.
# Usage: ./build.sh test | ./build.sh start
set -euo pipefail
cd "$(dirname "$0")"
mvn -B -q dependency:copy@aars
for aar in target/aar/*.aar; do
    dir=${aar%.aar}; rm -rf "$dir"; mkdir -p "$dir"
    unzip -q -o "$aar" classes.jar 'res/*' -d "$dir" || [ $? -eq 11 ]  # 11: an AAR without res/
done
if [ "${1:-test}" = start ]; then
    exec mvn -B -q test -Dtest=StartApp -Dsurefire.failIfNoSpecifiedTests=false
fi
exec mvn -B "$@"
