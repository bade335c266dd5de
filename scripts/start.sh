#!/usr/bin/env bash
# The start command: starts the replacement server (stubs/server) and then the app under Robolectric from its
# launcher intent, runs the main looper so the routed screen opens, prints that screen's class and visible texts
# and writes a screenshot PNG. The app's data (preferences, databases) is kept in target/app-data between runs:
# a first run (or --fresh) is a new user; a run after a sign-up is a user who logged in before.
#   scripts/start.sh [--fresh] [--do STEPS] [--png FILE] [--wait MS] [--data DIR] [--log] [-DNAME=VALUE]
#   STEPS (';'-separated, on the app's screens, after the launch): click:ID  press:ID  longclick:ID  swipe:ID=DY
#         type:ID=TEXT  submit:ID  otp:ID=PHONE  back  wait:MS  shot:FILE   (ID: a view id name as in R.id.ID, or a
#         shown text; press touches down and up (the camera's capture button); swipe drags from the view's centre by
#         DY pixels (> 0 pulls down); submit is the keyboard's action key in a field; otp types the server's OTP)
# The device is a phone with a back camera; the class it runs: src/test/java/com/talronix/pepoandroid/start/StartApp.java.
set -euo pipefail
cd "$(dirname "$0")/.."
props=()
while [ $# -gt 0 ]; do
  case "$1" in
    --fresh) props+=(-Dstart.fresh=true) ;;
    --log) props+=(-Dstart.log=true) ;;
    --do) props+=("-Dstart.do=$2"); shift ;;
    --png) props+=("-Dstart.png=$2"); shift ;;
    --wait) props+=("-Dstart.wait=$2"); shift ;;
    --data) props+=("-Dstart.data=$2"); shift ;;
    -D*) props+=("$1") ;;   # passed on to Maven, e.g. -Dbuild.dir=DIR (a build folder of one's own), -Dstart.port=N
    -h|--help) sed -n '2,11p' "$0"; exit 0 ;;
    *) echo "unknown option $1 (see --help)" >&2; exit 2 ;;
  esac
  shift
done
exec mvn -q -B test -Dtest=StartApp -Dsurefire.failIfNoSpecifiedTests=false -DtrimStackTrace=false "${props[@]}"
