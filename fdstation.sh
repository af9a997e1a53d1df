#!/usr/bin/env bash
# Starts FDStation in MicroEmulator's window on a 240x320 screen, hosting BlueCove's
# emulated Bluetooth radio with the device names of stubs/devices.properties.
# "./fdstation.sh unit ADDRESS" starts the AATDriver stand-in on that radio instead.
set -euo pipefail
cd "$(dirname "$0")"
if [ ! -f target/cp.txt ] || [ -n "$(find src stubs pom.xml -newer target/cp.txt)" ]; then
    mvn -B -q -ntp package -DskipTests dependency:build-classpath -Dmdep.outputFile=target/cp.txt -Dmdep.includeScope=test
fi
CP="$(cat target/cp.txt):target/test-classes"
if [ "${1:-}" = unit ]; then
    exec java -cp "$CP" AATDriver "$2"
fi
exec java -cp "$CP" -Dbluecove.stack=emulator -Dbluecove.emu.rmiRegistry=true \
    -Dbluecove.emulator.properties=stubs/devices.properties \
    org.microemu.app.Main --device org/microemu/device/large/device.xml --appclasspath target/fdstation.jar FDStation
