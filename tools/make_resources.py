#!/usr/bin/env python3
"""Writes the resources of the game into src/main/resources/: blank placeholder images, short
plain texts, a few MIDI notes and small flat test maps.

Run from the repository root:  python3 tools/make_resources.py

Formats are the ones GameCanvas.java reads (loadAct, loadObjects, readFrame, getBlock,
resolveMove, createRotatedImage, loadWinImages, loadStartImages, paint).  Standard library only.
"""
import os
import struct
import zlib

OUT = os.path.join(os.path.dirname(os.path.abspath(__file__)), "..", "src", "main", "resources")
CLEAR, BG, PANEL = (0, 0, 0, 0), (0x10, 0x20, 0x30, 255), (0x30, 0x48, 0x70, 255)


def png(w, h, rgba=PANEL):
    """One flat RGBA colour (alpha 0 = transparent), w x h."""
    def chunk(kind, data):
        return struct.pack(">I", len(data)) + kind + data + struct.pack(">I", zlib.crc32(kind + data))
    raw = (b"\0" + bytes(rgba) * w) * h
    return (b"\x89PNG\r\n\x1a\n" + chunk(b"IHDR", struct.pack(">IIBBBBB", w, h, 8, 6, 0, 0, 0))
            + chunk(b"IDAT", zlib.compress(raw, 9)) + chunk(b"IEND", b""))


def pack(entries):
    """Packed .bin: u32 LE offsets o0..oN (o0 = 4(N+1)), then the entries."""
    offs, pos = [], 4 * (len(entries) + 1)
    for e in entries:
        offs.append(pos)
        pos += len(e)
    offs.append(pos)
    return struct.pack("<%dI" % len(offs), *offs) + b"".join(entries)


def write(name, data):
    path = os.path.join(OUT, name.lstrip("/"))
    os.makedirs(os.path.dirname(path), exist_ok=True)
    with open(path, "wb") as f:
        f.write(data)
    print("%-12s %6d bytes" % (name, len(data)))


# ---------------------------------------------------------------- start-up, menus, text, font, sound
def midi(notes, step=48):
    track = b"\x00\xc0\x00"
    for n in notes:
        track += bytes([0, 0x90, n, 0x60, step, 0x80, n, 0x40])
    track += b"\x00\xff\x2f\x00"
    return b"MThd" + struct.pack(">IHHH", 6, 0, 1, 96) + b"MTrk" + struct.pack(">I", len(track)) + track


def font(cw, ch, spacing):
    chars = [chr(c) for c in range(33, 127)]
    cols = 16
    data = struct.pack(">h?hh", len(chars), True, (cw << 8) | spacing, ch << 8)
    for i, c in enumerate(chars):
        x, y = (i % cols) * cw, (i // cols) * ch
        data += struct.pack(">HII", ord(c), x << 24 | y << 16 | cw << 8 | ch, cw << 8)
    return png(cols * cw, (len(chars) + cols - 1) // cols * ch, CLEAR), data


def strings(texts):
    out = struct.pack("<H", len(texts))
    for t in texts:
        b = t.encode("utf-8")
        out += struct.pack(">H", len(b)) + b
    return out


T = {
    0: "No", 1: "Back", 2: "Yes",
    3: "Also clear the best results?",
    5: "Challenge over.\\Press fire to go on.",
    8: "Challenge: pick a record\\to beat. Press any key.",
    9: "Better",
    22: "First level: reach the exit.",
    34: "Too late! Back to the map.",
    38: "The exit is shut for now.",
    39: "You caught it!",
    41: "The guide has left.",
    46: "Training done, part 2.",
    53: "Training done, part 1.",
    81: "Get 50 items in levels 1 to 9\\to open the last level.",
    82: "Start a challenge?\\The current game ends.",
    84: ("HELP\\Left/Right: run.\\Up, 5 or fire: jump.\\Left or right twice fast:\\dash.\\Up twice fast: jet jump."
         "\\Collect items and reach\\the exit of each level.\\50 items in a level give\\the full mark."
         "\\1000 points add energy.\\Left soft key: menu.\\Right soft key: leave\\the level."
         "~IN THIS HELP\\Down: next page.\\Up: previous page.\\Right soft key: back."),
    93: "Loading...",
    94: "No lives left.\\Back to the map.",
    95: "Leave this level\\and go to the map?",
    96: "Start a new game?\\Level progress is reset.",
    99: "Fewer than 50 items\\this time.",
    100: "Music and sounds cannot\\play together. Keep which?",
    102: "http://localhost/",
    103: "Stomp", 104: "Jet jump", 105: "Loop", 106: "Dash", 107: "Rail", 108: "Hop", 109: "Extra life",
    111: "Level", 112: "World 1", 113: "World 2", 114: "World 3", 115: "Final level",
    121: "Menu notice.", 123: "OK", 125: "Back", 128: "Music", 132: "Sounds",
    137: "Player", 138: "Name not registered;\\default name kept.",
    147: "Loading level",
    196: "Main menu", 197: "Sending name...", 198: "Game",
}
SCENES = [[59, 28, 50, 30, 54, 58, 25], [24, 29], [17, 45, 18, 40], [19, 44, 16],
          [47, 33, 55, 27, 51, 43, 48, 42], [32, 26, 76], [21, 35],
          [49, 37, 56, 11, 36, 15, 23, 14, 20, 10, 57, 12, 52, 13, 31]]
for s, ids in enumerate(SCENES):
    for n, i in enumerate(ids):
        T[i] = "Scene %d, line %d." % (s + 1, n + 1)
for n, i in enumerate([71, 70, 69, 79, 78, 68, 77, 74, 72, 73, 75]):
    T[i] = "Hint sign %d." % (n + 1)
for n in range(8):
    T[139 + n] = "Credits, caption %d." % (n + 1)
for n, i in enumerate(range(158, 163)):
    T[i] = "Tip %d:" % (n + 1)
for n, i in enumerate(range(163, 184)):
    T[i] = "loading tip %d." % (n + 1)
for i in range(185, 196, 2):
    T[i] = "Item found."


def start_up():
    write("/text.strings", strings([T.get(i, "Unused text.") for i in range(199)]))
    f0, f2 = font(6, 8, 1), font(5, 8, 0)
    write("/font.bin", pack([f0[0], f0[1], b"", b"", f2[0], f2[1]]))  # fonts 0, 2; 1 is the system font
    write("/disketa.png", png(16, 16))  # loading icon
    write("/hud.png", png(82, 20))  # clock panel, top centre
    write("/hud_lr.png", png(80, 16))  # counter banners
    # hud.bin: 0-1 foot marks, 2 strip of 19-px cells, 3-5 energy slots, 6 speed bar, 7/17-19 cards,
    # 10-11 loading-screen arrows, 14-15 scrolling background tiles, 16 message background tile
    write("/hud.bin", pack([png(8, 8), png(8, 8), png(152, 16), png(12, 16), png(12, 16), png(12, 16), png(72, 4),
                           png(40, 40), png(8, 8), png(8, 8), png(40, 40), png(40, 40), png(8, 8), png(8, 8),
                           png(80, 80, BG), png(80, 80, BG), png(16, 16, BG), png(40, 40), png(40, 40), png(40, 40)]))
    write("/textbox.bin", pack([png(8, 8), bytes(30 * 13)]))  # one 8x8 tile, 13 rows of 30
    write("/particle.bin", pack([png(8, 8), png(8, 8), png(8, 8)]))
    write("/sfx.bin", pack([midi([60 + 2 * i, 67 + 2 * i], 24) for i in range(8)]))
    # menuEx.bin: map corner, side art, title, corner
    write("/menuEx.bin", pack([png(64, 24), png(72, 150), png(80, 20), png(40, 20)]))
    # menu.bin: cursor, icons, labels, sizes, on/off
    write("/menu.bin", pack([png(8, 28)] + [png(80, 28), png(80, 28), b""] + [png(80, 28)] * 4
                            + [png(60, 14)] * 8 + [png(24, 12)] * 4 + [png(24, 12)] * 2))
    write("/111.png", png(80, 28))  # menu icon 2
    write("/intro.bin", pack([]))  # opened by the intro, no entry read
    for n in (1, 2, 5, 7):
        write("/intro_%d.png" % n, png(160, 160))
    write("/intro_8.png", png(176, 120))
    write("/nos.png", png(120, 40))
    for n in range(3):
        write("/L%d.png" % n, png(128, 64))
    write("/logo/exit.png", png(176, 220, BG))
    write("/logo/last.png", png(176, 220, BG))
    for name, base in (("joe_gravo", 60), ("joe_gravo2", 62), ("joe_gravo3", 64), ("joe_gravoM", 67)):
        write("/%s.mid" % name, midi([base, base + 4, base + 7, base + 12]))
    write("/logo/sound1.mid", midi([72, 76, 79]))


# ---------------------------------------------------------------- animation rows (anim{w}.cfg)
# Row r is drawn from image id r (identity).  0 = player (/joe.bin), 1-9 /lall.bin, 10-17
# /hero.bin (player actions 5-12), 18-29 the world's own file.  One frame per row, size (w, h).
ROWS = [(56, 56),                                            # 0 player (size from /joe.bin)
        (16, 16), (16, 16), (16, 16), (16, 16),              # 1-3 types 26/25/27, 4 coin (type 5)
        (24, 24), (24, 24), (24, 24),                        # 5 type 28, 6 type 2, 7 pickup type 1
        (32, 32), (32, 48)] + [(56, 56)] * 8 + [              # 8 burst, 9 exit, 10-17 player
        (32, 16), (16, 16), (32, 16),                        # 18 booster, 19 type 4, 20 spring
        (24, 24), (24, 24), (24, 24),                        # 21-23 foes 7/8/9 (21: act 6 alert)
        (64, 48),                                            # 24 bosses 13/16/17, face sheet 3
        (32, 16), (32, 16), (16, 32),                        # 25/26 switch 18/23, 27 trigger 19/20
        (40, 40), (32, 32)]                                  # 28 guide, 29 type 31 / face sheet 0
COLOURS = [(255, 200, 0, 255), (0, 160, 255, 255), (255, 80, 80, 255), (120, 220, 80, 255)]


def sprite(r):
    return png(ROWS[r][0], ROWS[r][1], COLOURS[r % 4])


def rec(*fields):
    """One readFrame record: n, field count, flag bytes (0x80 signed, 0x40 16-bit), values."""
    n, head, body = len(fields[0]), bytearray((len(fields) + 3) // 4), b""
    for j, f in enumerate(fields):
        signed, wide = min(f) < 0, min(f) < -128 or max(f) > (127 if min(f) < 0 else 255)
        head[j // 4] |= (0x80 * signed | 0x40 * wide) >> 2 * (j % 4)
        body += struct.pack(">%d%s" % (n, ("h" if signed else "H") if wide else ("b" if signed else "B")), *f)
    return bytes([n, len(fields)]) + bytes(head) + body


def anim_cfg():
    pairs = [2 if r == 24 else 1 for r in range(len(ROWS))]  # row 24 needs frame 1 (act 6 alert)
    ids = list(range(len(ROWS)))
    a = rec(ids, pairs, [0] * len(ROWS), [1] * len(ROWS), [w for w, h in ROWS], [h for w, h in ROWS])
    b = rec([0] * sum(pairs[1:]), [100] * sum(pairs[1:]))   # (frame index, ms) pairs, rows 1..29
    fr = ROWS[1:]                                           # one frame per row: x, y, w, h, dx, dy
    c = rec([0] * len(fr), [0] * len(fr), [w for w, h in fr], [h for w, h in fr], [0] * len(fr), [0] * len(fr))
    return a + b + c


# ---------------------------------------------------------------- worlds: blocks and chunks
# Block ids: G ground (kind 1), R/L rails (kind 1 + 0x1000 / 0x2000), D deadly (kind 0; deadlyTiles
# of worlds 0/1, tile 29 of world 2), A/B loop arc (a loopTilesA / loopTilesB id, kind 1), U/V floor
# slopes up/down to the right (kind 4, edges 15->0 / 0->15).  G, R, L, D, A, B are above
# lastTransparentBlock {56, 33, 28}; n = {103, 72, 42} covers every id the code names.
WORLDS = [dict(n=103, per_row=8, G=58, R=59, L=61, D=80, A=83, B=102, U=62, V=63, wall=60, broken=35),
          dict(n=72, per_row=9, G=35, R=36, L=37, D=55, A=54, B=71, U=38, V=39, wall=34, broken=35),
          dict(n=42, per_row=7, G=32, R=35, L=36, D=29, A=31, B=34, U=37, V=38, wall=48, broken=49)]
CHUNK_NAMES = ["E", "G", "P", "R", "L", "LA", "LB", "H"]    # chunk ids 0-7; wall/broken at breakableChunk/brokenChunk


def chunk(w, name):
    """8x8 block ids, row by row.  Bottom-row chunks have ground on local rows 4-7 (map rows 20-23)."""
    c = [[0] * 8 for _ in range(4)] + [[w["G"]] * 8 for _ in range(4)]
    if name == "E":                                         # sky
        c = [[0] * 8 for _ in range(8)]
    elif name == "P":                                       # deadly pool: cols 2-4, rows 4-6
        for r in (4, 5, 6):
            c[r][2:5] = [w["D"]] * 3
    elif name in ("R", "L"):                                # rail 4 rows above ground (map row 16)
        c[0] = [w[name]] * 8
    elif name in ("LA", "LB"):                              # loop arc, middle chunk row (map row 9)
        c = [[0] * 8 for _ in range(8)]
        c[1] = [w[name[1]]] * 8
    elif name == "H":                                       # hill on map row 19: slope, 4 top, slope
        c[3][1:7] = [w["U"]] + [w["G"]] * 4 + [w["V"]]
    elif name == "W":                                       # breakable wall: col 5, rows 1-3
        for r in (1, 2, 3):
            c[r][5] = w["G"]
    return bytes(b for row in c for b in row)


def attrs(w):
    a = [0] * w["n"]
    a[w["G"]] = a[w["A"]] = a[w["B"]] = 0x0100
    a[w["R"]], a[w["L"]], a[w["U"]], a[w["V"]] = 0x1100, 0x2100, 0x04F0, 0x040F
    return bytes([w["n"]]) + struct.pack("<%dH" % w["n"], *a)


def chunks(w):
    ids = {nm: i for i, nm in enumerate(CHUNK_NAMES)}
    ids["W"], ids["WB"] = w["wall"], w["broken"]
    count = max(ids.values()) + 1
    data = [chunk(w, "E")] * count
    for nm, i in ids.items():
        data[i] = chunk(w, "G" if nm == "WB" else nm)
    return ids, bytes([count, 1]) + b"".join(data)


# ---------------------------------------------------------------- acts
# Map: len(ground) chunks wide, 3 chunks (24 rows) high, ground surface on row 20.  Objects are
# (type, column) or (type, column, row); they stand on row 18 (or that row) and drop onto row 20,
# except coins (type 5), which stay where they stand.  A/B mark the loop's two chunks
# (loopTilesA / loopTilesB arc on row 9), W the breakable wall chunk (breakableChunk), P a deadly pool.
def items(*spans):
    """Items on every column of the spans (first, last): a gem (type 4), which drops onto the
    ground, and a coin (type 5), which stays on row 18, level with the running player's body."""
    return [(t, c) for first, last in spans for c in range(first, last + 1) for t in (4, 5)]


def arc(col):
    """Three coins over column col, on rows 14, 13 and 14: the top of a plain jump across it."""
    return [(5, col - 1, 14), (5, col, 13), (5, col + 1, 14)]


# Acts 1-9 carry 50 items or more, placed where the act's route picks all of them up in one run
# (items along the running path, arcs over the jumps it needs), clear of pools, foes and bosses.
ACTS = [  # (world, bottom chunk row, objects)
    # 0: tutorial hints 35-38, 40-46, collectibles 4, 5, 2, a hill of two slopes (columns 41-46);
    #    the exit is the invisible 16x128 box
    (0, "G" * 5 + "HG", [(15, 3), (35, 8), (36, 10), (37, 12), (38, 14), (40, 16), (41, 18), (42, 20),
                         (43, 22), (44, 24), (45, 26), (46, 28), (4, 31), (5, 34), (2, 37), (14, 52)]),
    # 1: pickup (ability 1), spring 6, booster 3, foe 7; items before the foe and past it
    (0, "G" * 8, [(15, 3), (1, 10), (6, 16), (3, 22), (7, 28), (14, 60)]
        + items((6, 7), (13, 15), (17, 21), (23, 24), (39, 52))),
    # 2: pickup (key), scene 28 (playScene 1), rail 0x1000, foe 8, deadly pool (blocks 80); one
    #    running jump clears the foe and the pool, with coins at its top over the pool
    (0, "GGRGPGGG", [(15, 3), (1, 10), (28, 14), (8, 30), (14, 60)]
        + items((6, 7), (17, 25), (43, 59)) + arc(35)),
    # 3: loop 10/11/12 (world 0), trigger 29 (playScene 2), boss 13; items up to the trigger
    (0, "GG" + "AB" + "GGG", [(15, 3), (10, 16), (11, 24), (12, 29), (29, 36), (13, 42), (14, 52)]
        + items((6, 15), (17, 23), (25, 28), (30, 33))),
    # 4: pickup (ability 4), foe 9, deadly pool (blocks 55), guide 28 (playScene 4, opens the exit);
    #    coin arcs over the foe and the pool
    (1, "GGPGGGG", [(15, 3), (1, 10), (9, 14), (28, 28), (14, 52)]
        + items((6, 7), (23, 25), (31, 51)) + arc(14) + arc(19)),
    # 5: pickup (ability 8), scene 28 (playScene 5), breakable wall 24 (chunk 34 -> 35), loop; a
    #    coin arc over the wall, which a plain jump clears too
    (1, "GGWG" + "AB" + "GG", [(15, 3), (1, 10), (28, 14), (24, 20), (10, 32), (11, 40), (12, 45), (14, 60)]
        + items((6, 7), (26, 31), (33, 38), (47, 59)) + arc(21)),
    # 6: boss 16 past x 3300 (its alert flies left to x 3300), switches 18 x2, trigger 19; items
    #    on the run from the start to the pickup
    (1, "G" * 30, [(15, 170), (1, 204), (18, 208), (18, 211), (19, 214), (16, 222), (14, 230)]
        + items((174, 199))),
    # 7: pickup (ability 0x10), spike pool (block 29), loop, breakable wall 24 (chunk 48 -> 49); a
    #    coin arc over the pool
    (2, "GPG" + "AB" + "WGG", [(15, 3), (1, 6), (10, 24), (11, 32), (12, 37), (24, 44), (14, 60)]
        + items((16, 23), (25, 31), (38, 41), (47, 59)) + arc(11)),
    # 8: pickup, alert 28 (playScene 7; the exit waits until the alert is caught); items before
    #    the chase and past the jump that catches the alert
    (2, "G" * 8, [(15, 3), (1, 8), (28, 12), (14, 60)]
        + items((6, 7), (16, 23), (42, 59))),
    # 9: played leftwards (slot window 100-150 opens when moving left): pickup, scene 28
    #    (playScene 8), left rail 0x2000, countdown switch 23, trigger 20, boss 17; items from the
    #    start to the scene, in slots below 150
    (2, "GGGGLGGGGG", [(14, 3), (17, 10), (20, 18), (23, 24), (28, 30), (1, 38), (15, 68)]
        + items((33, 35), (41, 66))),
    # 10: pickup (life), statics 25, 26, 27, 31, breakable wall 24 (chunk 60 -> 35)
    (0, "GGWGG", [(15, 3), (1, 8), (25, 11), (26, 13), (27, 15), (31, 17), (24, 20), (14, 36)]),
]
WORLD_OF_ACT = lambda a: 0 if a == 10 else 2 if a == 7 else a >> 2      # as loadAct


def row_of(act, t):
    if (t == 14 and act == 0) or t in (44, 45):
        return 12                                            # 16x128 box, no drop: rows 12-19
    if t in (10, 11, 12, 24) or 35 <= t <= 46:
        return 18                                            # 16x128 box raised 80 px: rows 13-20
    return 17 if t in (15, 16) else 18                       # 16: no drop, box = bottom 32 px


def mmap(ground, ids):
    """Byte W, byte H = 3, chunk ids row by row; loop columns A/B get their arc in the middle row."""
    middle = [("L" + c if c in "AB" else "E") for c in ground]
    bottom = [("G" if c in "AB" else c) for c in ground]
    return bytes([len(ground), 3]) + bytes(ids[c] for c in ["E"] * len(ground) + middle + bottom)


def objects(act, objs):
    out = b""
    for o in sorted(objs, key=lambda o: o[1]):
        out += struct.pack("<BHH", o[0], o[1], o[2] if len(o) > 2 else row_of(act, o[0]))
    return out


def levels():
    tile, world_ids = [], []
    for wi, w in enumerate(WORLDS):
        ids, data = chunks(w)
        world_ids.append(ids)
        tile += [png(w["per_row"] * 16, -(-w["n"] // w["per_row"]) * 16, CLEAR), attrs(w), data]
        write("/anim%d.cfg" % wi, anim_cfg())                       # the same rows in every world
    write("/tile.bin", pack(tile))                                   # 3w PNG, 3w+1 attrs, 3w+2 chunks
    for a, (wi, ground, objs) in enumerate(ACTS):
        assert wi == WORLD_OF_ACT(a)
    write("/mmap.bin", pack([mmap(g, world_ids[wi]) for wi, g, o in ACTS]))    # acts 0-10
    write("/obj.bin", pack([objects(a, o) for a, (wi, g, o) in enumerate(ACTS)]))
    write("/lall.bin", pack([sprite(r) for r in range(1, 10)]))      # image ids 1-9
    write("/hero.bin", pack([sprite(r) for r in range(10, 18)]))     # image ids 10-17
    write("/l1.bin", pack([sprite(r) for r in range(18, 30)]))       # world 0 ids 18-29
    write("/l2.bin", pack([sprite(r) for r in range(18, 30)]))       # world 1 ids 18-29; world 2 25-27
    write("/l3.bin", pack([sprite(r) for r in list(range(18, 25)) + [28, 29]]))  # world 2 18-24, 28-29
    # player: C colours, RGB each (0 = FF00FF transparent), u16 BE w, h, 1-bit rows; 40x40 -> 56 px
    write("/joe.bin", bytes([2, 255, 0, 255, 255, 200, 0]) + struct.pack(">HH", 40, 40) + b"\xff" * 200)
    write("/layer.bin", pack([png(240, 64, CLEAR)] * 11))                   # parallax layers, 240 px period
    write("/loop.bin", pack([png(96, 64, CLEAR)] * 3))                      # loop front, drawn in loopMode 1
    write("/alpha.bin", pack([png(64, 132, (0, 80, 200, 128))] * 2))  # water strip, worlds 0 and 1
    write("/start.bin", pack([png(20, 16, COLOURS[0])] * 3 + [png(32, 16, COLOURS[1])]))  # 3 2 1 go
    write("/map.bin", pack([png(160, 176, (60, 140, 60, 255)), png(32, 32, COLOURS[2]),  # bg, cursor
                            png(15, 15, (90, 90, 90, 255)), png(15, 15, COLOURS[1]),      # node 0/1
                            png(15, 15, COLOURS[0]), png(10, 10, (255, 255, 255, 255))]))  # node 2, dot
    write("/win.bin", pack([png(16, 16, COLOURS[3]), png(99, 33, COLOURS[2])]       # life, 3x33 strip
                           + [png(60, 16, COLOURS[1])]                              # 2 label
                           + [png(120, 32, COLOURS[0])]                             # 3 title
                           + [png(50, 16, COLOURS[3])] * 2                          # 4, 5 headers
                           + [png(60, 16, COLOURS[1])] * 2                          # 6, 7 labels
                           + [png(50, 16, COLOURS[3])]                              # 8 header
                           + [png(60, 16, COLOURS[1])]                              # 9 label
                           + [png(50, 16, COLOURS[3])]))                            # 10 header
    write("/outro.bin", pack([png(160, 48, COLOURS[0])] * 2 + [png(32, 32, COLOURS[1])] * 2))


if __name__ == "__main__":
    start_up()
    levels()
