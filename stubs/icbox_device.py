#!/usr/bin/env python3
# Stand-in for the icbox serial telephony device, which is not on these machines.
# socat runs it behind a pty: the commands arrive on stdin and the replies leave on stdout.
#   socat PTY,link=/tmp/ttyIcBox,raw,echo=0 EXEC:"python3 stubs/icbox_device.py --version 1.0.5"
# Each command ends in CR LF; a command that is accepted answers F CR LF, a refused one E CR LF.
import argparse
import sys
import threading
import time

parser = argparse.ArgumentParser(description="icbox serial device stand-in")
parser.add_argument("--version", default="1.0.5", help="text answered to @CV (7 characters at most)")
parser.add_argument("--off-hook", action="store_true", help="start off hook (@CG? answers 1)")
parser.add_argument("--audio", help="file whose bytes are streamed while audio capture is on")
args = parser.parse_args()

state = {"on_hook": not args.off_hook, "level": "5", "mode": "1", "id": "001"}
out_lock = threading.Lock()
capture = threading.Event()


def send(data):
    with out_lock:
        sys.stdout.buffer.write(data)
        sys.stdout.buffer.flush()


def stream_audio():
    # 8000 bytes a second, in 160-byte frames, looping over the file while capture is on.
    data = open(args.audio, "rb").read() if args.audio else b""
    time.sleep(0.1)  # the F CR LF of @CC is read before the first frame arrives
    pos = 0
    while capture.is_set() and data:
        send(data[pos:pos + 160])
        pos = (pos + 160) % len(data)
        time.sleep(0.02)


def answer(cmd):
    if cmd == "@CX":
        return "F"
    if cmd == "@CW":
        print("bootloader enabled", file=sys.stderr, flush=True)
        return "F"
    if cmd == "@CV":
        return args.version
    if cmd == "@CG?":
        return "0" if state["on_hook"] else "1"
    for name, key, allowed in (("@CN", "level", "0123456789"), ("@CM", "mode", "123")):
        if cmd.startswith(name):
            value = cmd[len(name):]
            if value == "?":
                return state[key]
            if len(value) == 1 and value in allowed:
                state[key] = value
                return "F"
            return "E"
    if cmd == "@CS?":
        return state["id"]
    if cmd.startswith("@CS"):
        value = cmd[3:]
        if len(value) == 3 and value.isdigit():
            state["id"] = value
            return "F"
        return "E"
    if cmd.startswith("@CI") and len(cmd) > 3:
        print("dialled " + cmd[3:], file=sys.stderr, flush=True)
        return "F"
    if cmd in ("@CC1", "@CC2"):
        if not capture.is_set():
            capture.set()
            threading.Thread(target=stream_audio, daemon=True).start()
        return "F"
    if cmd == "@CC0":
        capture.clear()
        time.sleep(0.05)  # lets the last frame go out before the reply
        return "F"
    return "E"


pending = b""
while True:
    chunk = sys.stdin.buffer.read1(1024)
    if not chunk:
        break
    pending += chunk
    while b"\n" in pending:
        line, pending = pending.split(b"\n", 1)
        cmd = line.rstrip(b"\r").decode("ascii", "replace").strip()
        if cmd:
            send((answer(cmd) + "\r\n").encode("ascii"))
