#!/bin/sh
# Stages the stand-ins of stubs/ (see README) into the app's assets folder; the build runs it.
#   PythonServer/  the stand-in game server, with MANIFEST.txt as ServerAssets reads it
#                  (<size> <sha1> <path> per file)
#   chaquopy/      the Chaquopy stand-in's build.json
#   game/          the stand-in game: its marker and the APK that carries it
# usage: stage_server.sh <basedir> <assets dir>
set -eu
B=$1
DEST=$2
OUT=$DEST.new
rm -rf "$OUT"
mkdir -p "$OUT/PythonServer" "$OUT/game"
cp -R "$B/stubs/PythonServer/." "$OUT/PythonServer/"
cp -R "$B/stubs/assets/." "$OUT/"
(cd "$OUT/PythonServer" && find . -type f ! -name MANIFEST.txt | sed 's#^\./##' | LC_ALL=C sort | while read -r f; do
  echo "$(wc -c < "$f" | tr -d ' ') $(sha1sum "$f" | cut -d' ' -f1) $f"
done > MANIFEST.txt)
cp "$B/stubs/game/eldaro-game.json" "$OUT/game/"
python3 - "$B/stubs/game" "$OUT/game/pokemongo.apk" <<'PY'
import os, sys, zipfile
src, apk = sys.argv[1], sys.argv[2]
with zipfile.ZipFile(apk, "w", zipfile.ZIP_DEFLATED) as z:
    for name, entry in (("eldaro-game.json", "assets/eldaro-game.json"), ("README.txt", "README.txt")):
        info = zipfile.ZipInfo(entry, (2026, 1, 1, 0, 0, 0))
        with open(os.path.join(src, name), "rb") as f:
            z.writestr(info, f.read(), zipfile.ZIP_DEFLATED)
PY
# Replace the assets only when they changed, so the resource step can skip an unchanged tree.
if [ -d "$DEST" ] && diff -r "$DEST" "$OUT" >/dev/null 2>&1; then
  rm -rf "$OUT"
  echo "stage_server: up to date"
else
  rm -rf "$DEST"
  mv "$OUT" "$DEST"
  echo "stage_server: $(wc -l < "$DEST/PythonServer/MANIFEST.txt") server files staged into $DEST"
fi
