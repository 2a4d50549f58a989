#!/usr/bin/env python3
"""Stand-in for the loader device (the USB-serial reader of remote controls), a device that can't be
had here. It presents a serial port: a pseudo-terminal linked into /dev under the name given (root may
write /dev), and while a program has that port open it sends, twice a second, the loader's frame for
the serial number given, a byte at a time as a serial line delivers it: 0x5a, bits 16-23, 8-15 and
0-7 of the serial, then bits 24-27 in the low nibble of the fifth byte. With no serial number it sends
nothing, as a loader with no remote in it.

Start (as root): python3 stubs/loader.py /dev/ttyUSB7 [SERIAL]
"""
import os
import pty
import select
import signal
import sys
import time
import tty

link = sys.argv[1]
serial = int(sys.argv[2]) if len(sys.argv) > 2 else None
master, slave = pty.openpty()
tty.setraw(slave)
if os.path.lexists(link):
    os.remove(link)
os.symlink(os.ttyname(slave), link)
os.close(slave)
hangup = select.poll()  # reports a hang-up while no program has the port open
hangup.register(master, 0)
signal.signal(signal.SIGTERM, lambda *_: sys.exit(0))
print("Loader stand-in on", link, flush=True)
try:
    while True:
        if serial is not None and not hangup.poll(0):
            for byte in [0x5a, serial >> 16 & 0xff, serial >> 8 & 0xff, serial & 0xff, serial >> 24 & 0x0f]:
                os.write(master, bytes([byte]))
                time.sleep(0.005)
        time.sleep(0.5)
finally:
    os.remove(link)
