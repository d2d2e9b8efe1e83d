#!/usr/bin/env bash
# Writes src/main/res/values/public.xml: pins each resource that exists in src/main/res to its id
# in the given com.belratix.app.R, so that aapt gives it the same id. Run it after adding resources.
set -euo pipefail
cd "$(dirname "$0")/.."
res=src/main/res
exists() { # type name
  case $1 in
    id) return 0 ;;
    string|style) grep -qrE "<$1 name=\"${2//_/[._]}\"" $res/values* 2>/dev/null ;;
    *) compgen -G "$res/$1*/$2.*" >/dev/null ;;
  esac
}
{
  echo '<?xml version="1.0" encoding="utf-8"?>'
  echo '<resources>'
  awk '/static final class/ {c=$5} /static final int/ {sub(/;.*/, ""); split($5, a, "="); print c, a[1], a[2]}' \
    src/main/java/com/belratix/app/R.java | while read -r type name id; do
    if exists "$type" "$name"; then
      [ "$type" = style ] && name=${name//_/.}
      echo "    <public type=\"$type\" name=\"$name\" id=\"$id\" />"
    fi
  done
  echo '</resources>'
} > $res/values/public.xml
