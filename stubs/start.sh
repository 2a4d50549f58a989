#!/usr/bin/env bash
# Builds the program and starts it beside the two stand-ins of this folder: the portal server
# (PortalServer.java, with portal.json) and the loader device (loader.py, on /dev/ttyUSB7, sending the
# serial number given as the first argument; it needs root). Both stop when the program's window closes.
set -e
cd "$(dirname "$0")/.."
mvn -q -B -DskipTests test-compile dependency:build-classpath -Dmdep.outputFile=target/classpath
cp="target/classes:target/test-classes:$(cat target/classpath)"
java -cp "$cp" portal.PortalServer stubs/portal/portal.json &
python3 stubs/loader.py /dev/ttyUSB7 "${1:-118699094}" &
trap 'kill $(jobs -p)' EXIT
java -cp "$cp" comb.btloader.BTLoader
