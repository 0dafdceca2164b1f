#!/usr/bin/env python3
"""Makes the app's placeholder art and sounds (nothing is drawn): a solid-colour PNG whose colour
follows from its name, or a short tone. The same name always gives the same bytes.
    placeholder.py png FILE.png [WIDTH HEIGHT]    placeholder.py sound FILE.(wav|mp3|ogg)"""
import hashlib, os, struct, sys, wave, zlib


def colour(name):
    h = hashlib.md5(os.path.splitext(os.path.basename(name))[0].encode()).digest()
    return bytes(64 + b % 160 for b in h[:3])  # mid tones: dark and light text both stay readable


def png(path, w=64, h=64):
    row = b"\0" + colour(path) * w
    chunk = lambda t, d: struct.pack(">I", len(d)) + t + d + struct.pack(">I", zlib.crc32(t + d) & 0xffffffff)
    data = (b"\x89PNG\r\n\x1a\n" + chunk(b"IHDR", struct.pack(">IIBBBBB", w, h, 8, 2, 0, 0, 0))
            + chunk(b"IDAT", zlib.compress(row * h, 9)) + chunk(b"IEND", b""))
    os.makedirs(os.path.dirname(path) or ".", exist_ok=True)
    open(path, "wb").write(data)


def sound(path):
    os.makedirs(os.path.dirname(path) or ".", exist_ok=True)
    with wave.open(path, "wb") as w:  # a WAV body under any of the names the code opens
        w.setnchannels(1), w.setsampwidth(1), w.setframerate(8000)
        w.writeframes(bytes(128 + (40 if (i // 10) % 2 else -40) for i in range(1600)))


if __name__ == "__main__":
    kind, path, *size = sys.argv[1:]
    png(path, *map(int, size)) if kind == "png" else sound(path)
