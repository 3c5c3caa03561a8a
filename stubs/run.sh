#!/bin/bash
# Starts the operator program with stand-ins for its surroundings: the storage server
# (StorageServer.java), the fiscal register (FiscalRegister.java) and the card reader
# (CardReader.java), the two devices on ptys made by socat. Settings: stubs/operator.properties
# (FrType 1 Kasbi / 2 Shtrih-M, Reader 1 STX/ETX / 2 Mifare). Stops the stand-ins when the
# program ends.
#   echo A1B2C3D4 > run/card     present a card
#   touch run/nopaper            paper runs out at the next check or report (rm run/nopaper to load it)
#   run/tape.txt                 what the register printed; run/*.log the stand-ins' output
set -e
cd "$(dirname "$0")/.."
if [ ! -f target/classpath.txt ] || [ -n "$(find src pom.xml -newer target/classpath.txt | head -1)" ]; then
	mvn -q -B -DskipTests package
fi
mkdir -p run
prop() { sed -n "s/^$1=//p" stubs/operator.properties | tr -d '\r'; }
PORT=$(prop ServerPort)
if [ "$(prop FrType)" = 2 ]; then FR=shtrih; else FR=kasbi; fi
READER=$(prop Reader)

pids=()
cleanup() { for p in "${pids[@]}"; do kill "$p" 2>/dev/null || true; done; }
trap cleanup EXIT
trap 'exit 130' INT TERM

rm -f run/ttyFR run/ttyReader
java stubs/StorageServer.java "$PORT" stubs/storage.txt >run/server.log 2>&1 & pids+=($!)
socat pty,raw,echo=0,link=run/ttyFR EXEC:"java stubs/FiscalRegister.java $FR run/tape.txt" 2>run/fr.log & pids+=($!)
socat pty,raw,echo=0,link=run/ttyReader EXEC:"java stubs/CardReader.java $READER run/card" 2>run/reader.log & pids+=($!)
# Waits (up to 10 s) for the two ptys and the server's first output line.
for i in $(seq 100); do
	[ -e run/ttyFR ] && [ -e run/ttyReader ] && [ -s run/server.log ] && break
	sleep 0.1
done

java -Dgnu.io.rxtx.SerialPorts=run/ttyFR:run/ttyReader -cp "target/classes:$(cat target/classpath.txt)" \
	zenbenor.operator.Main stubs/operator.properties
