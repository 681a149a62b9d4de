#!/usr/bin/env bash
# Developer check: builds the whole tree (or runs the given Maven goals, e.g. `test -Dtest=X`) under a lock,
# so that several shells never write target/ at once, and prints the compiler errors and the test summary.
cd "$(dirname "$0")/.."
goals=("$@"); [ ${#goals[@]} -eq 0 ] && goals=(compile)
log=$(mktemp /tmp/cytero-build.XXXXXX)
flock /tmp/cytero-build.lock mvn -o -B -q "${goals[@]}" > "$log" 2>&1
rc=$?
grep -E '^\[ERROR\] /|Tests run:|FAIL|Exception|expected' "$log" | head -400
[ $rc -ne 0 ] && ! grep -qE '^\[ERROR\] /' "$log" && tail -60 "$log"
echo "exit $rc (full log: $log)"
exit $rc
