#!/usr/bin/env python3
# Writes the start-up, menu, settings, help/about, exit and sound resources of the game
# into src/main/resources/ as blank placeholders. Run: python3 tools/make_resources.py
import os, struct, zlib

RES = os.path.join(os.path.dirname(os.path.abspath(__file__)), '..', 'src', 'main', 'resources')
CLEAR, BG, PANEL = 0x00000000, 0x102030FF, 0x304870FF


def put(name, data):
    path = os.path.join(RES, name.lstrip('/'))
    os.makedirs(os.path.dirname(path), exist_ok=True)
    with open(path, 'wb') as f:
        f.write(data)


def png(w, h, rgba=PANEL):
    def chunk(kind, data):
        return struct.pack('>I', len(data)) + kind + data + struct.pack('>I', zlib.crc32(kind + data))
    rows = (b'\0' + struct.pack('>I', rgba) * w) * h
    return (b'\x89PNG\r\n\x1a\n' + chunk(b'IHDR', struct.pack('>IIBBBBB', w, h, 8, 6, 0, 0, 0))
            + chunk(b'IDAT', zlib.compress(rows)) + chunk(b'IEND', b''))


def pack(entries):
    offsets = [4 * (len(entries) + 1)]
    for e in entries:
        offsets.append(offsets[-1] + len(e))
    return struct.pack('<%dI' % len(offsets), *offsets) + b''.join(entries)


def midi(notes, step=48):
    track = b'\x00\xc0\x00'
    for n in notes:
        track += bytes([0, 0x90, n, 0x60, step, 0x80, n, 0x40])
    track += b'\x00\xff\x2f\x00'
    return b'MThd' + struct.pack('>IHHH', 6, 0, 1, 96) + b'MTrk' + struct.pack('>I', len(track)) + track


def font(cw, ch, spacing):
    chars = [chr(c) for c in range(33, 127)]
    cols = 16
    data = struct.pack('>h?hh', len(chars), True, (cw << 8) | spacing, ch << 8)
    for i, c in enumerate(chars):
        x, y = (i % cols) * cw, (i // cols) * ch
        data += struct.pack('>HII', ord(c), x << 24 | y << 16 | cw << 8 | ch, cw << 8)
    return png(cols * cw, (len(chars) + cols - 1) // cols * ch, CLEAR), data


def strings(texts):
    out = struct.pack('<H', len(texts))
    for t in texts:
        b = t.encode('utf-8')
        out += struct.pack('>H', len(b)) + b
    return out


T = {
    0: 'No', 1: 'Back', 2: 'Yes',
    3: 'Also clear the best results?',
    5: 'Challenge over.\\Press fire to go on.',
    8: 'Challenge: pick a record\\to beat. Press any key.',
    9: 'Better',
    22: 'First level: reach the exit.',
    34: 'Too late! Back to the map.',
    38: 'The exit is shut for now.',
    39: 'You caught it!',
    41: 'The guide has left.',
    46: 'Training done, part 2.',
    53: 'Training done, part 1.',
    81: 'Get 50 items in levels 1 to 9\\to open the last level.',
    82: 'Start a challenge?\\The current game ends.',
    84: ('HELP\\Left/Right: run.\\Up, 5 or fire: jump.\\Left or right twice fast:\\dash.\\Up twice fast: jet jump.'
         '\\Collect items and reach\\the exit of each level.\\50 items in a level give\\the full mark.'
         '\\1000 points add energy.\\Left soft key: menu.\\Right soft key: leave\\the level.\\'
         '\\IN THIS HELP\\Down: next page.\\Up: previous page.\\Right soft key: back.'),
    93: 'Loading...',
    94: 'No lives left.\\Back to the map.',
    95: 'Leave this level\\and go to the map?',
    96: 'Start a new game?\\Level progress is reset.',
    99: 'Fewer than 50 items\\this time.',
    100: 'Music and sounds cannot\\play together. Keep which?',
    102: 'http://localhost/',
    103: 'Stomp', 104: 'Jet jump', 105: 'Loop', 106: 'Dash', 107: 'Rail', 108: 'Hop', 109: 'Extra life',
    111: 'Level', 112: 'World 1', 113: 'World 2', 114: 'World 3', 115: 'Final level',
    121: 'Menu notice.', 123: 'OK', 125: 'Back', 128: 'Music', 132: 'Sounds',
    137: 'Player', 138: 'Name not registered;\\default name kept.',
    147: 'Loading level',
    196: 'Main menu', 197: 'Sending name...', 198: 'Game',
}
SCENES = [[59, 28, 50, 30, 54, 58, 25], [24, 29], [17, 45, 18, 40], [19, 44, 16],
          [47, 33, 55, 27, 51, 43, 48, 42], [32, 26, 76], [21, 35],
          [49, 37, 56, 11, 36, 15, 23, 14, 20, 10, 57, 12, 52, 13, 31]]
for s, ids in enumerate(SCENES):
    for n, i in enumerate(ids):
        T[i] = 'Scene %d, line %d.' % (s + 1, n + 1)
for n, i in enumerate([71, 70, 69, 79, 78, 68, 77, 74, 72, 73, 75]):
    T[i] = 'Hint sign %d.' % (n + 1)
for n in range(8):
    T[139 + n] = 'Credits, caption %d.' % (n + 1)
for n, i in enumerate(range(158, 163)):
    T[i] = 'Tip %d:' % (n + 1)
for n, i in enumerate(range(163, 184)):
    T[i] = 'loading tip %d.' % (n + 1)
for i in range(185, 196, 2):
    T[i] = 'Item found.'

put('/text.strings', strings([T.get(i, 'Unused text.') for i in range(199)]))
f0, f2 = font(6, 8, 1), font(5, 8, 0)
put('/font.bin', pack([f0[0], f0[1], b'', b'', f2[0], f2[1]]))  # fonts 0 and 2; font 1 is the system font
put('/disketa.png', png(16, 16))  # loading icon
put('/hud.png', png(82, 20))  # clock panel, top centre
put('/hud_lr.png', png(80, 16))  # counter banners
# hud.bin: 0-1 foot marks, 2 strip of 19-px cells, 3-5 energy slots, 6 speed bar, 7/17-19 cards,
# 10-11 loading-screen arrows, 14-15 scrolling background tiles, 16 message background tile
put('/hud.bin', pack([png(8, 8), png(8, 8), png(152, 16), png(12, 16), png(12, 16), png(12, 16), png(72, 4),
                      png(40, 40), png(8, 8), png(8, 8), png(40, 40), png(40, 40), png(8, 8), png(8, 8),
                      png(80, 80, BG), png(80, 80, BG), png(16, 16, BG), png(40, 40), png(40, 40), png(40, 40)]))
put('/textbox.bin', pack([png(8, 8), bytes(30 * 13)]))  # one 8x8 tile, 13 rows of 30
put('/particle.bin', pack([png(8, 8), png(8, 8), png(8, 8)]))
put('/sfx.bin', pack([midi([60 + 2 * i, 67 + 2 * i], 24) for i in range(8)]))
put('/menuEx.bin', pack([png(64, 24), png(72, 150), png(80, 20), png(40, 20)]))  # map corner, side art, title, corner
put('/menu.bin', pack([png(8, 28)] + [png(80, 28), png(80, 28), b''] + [png(80, 28)] * 4
                      + [png(60, 14)] * 8 + [png(24, 12)] * 4 + [png(24, 12)] * 2))  # cursor, icons, labels, sizes, on/off
put('/111.png', png(80, 28))  # menu icon 2
put('/intro.bin', pack([]))  # opened by the intro, no entry read
for n in (1, 2, 5, 7):
    put('/intro_%d.png' % n, png(160, 160))
put('/intro_8.png', png(176, 120))
put('/nos.png', png(120, 40))
for n in range(3):
    put('/L%d.png' % n, png(128, 64))
put('/logo/exit.png', png(176, 220, BG))
put('/logo/last.png', png(176, 220, BG))
for name, base in (('joe_gravo', 60), ('joe_gravo2', 62), ('joe_gravo3', 64), ('joe_gravoM', 67)):
    put('/%s.mid' % name, midi([base, base + 4, base + 7, base + 12]))
put('/logo/sound1.mid', midi([72, 76, 79]))
