#!/usr/bin/env python3
"""Writes the game's data files into src/main/resources: i (header), l (strings), p (palettes),
g0..g8 (sprite groups), s (sounds) and b0 (tables), in the layouts AppCanvas reads them.
Sprites are blank placeholders (plain rectangles); sounds are one short MIDI note each."""
import os, struct

OUT = os.path.join(os.path.dirname(os.path.abspath(__file__)), 'resources')
def sb(values): return bytes(v & 255 for v in values)

# ---- strings: four blocks, labels[flags[30+n]] .. labels[flags[31+n]-1]
BLOCKS = [0, 57, 60, 79, 97]
L = [''] * 97
L[2:12] = ['Yes', 'No', '%1?', 'Select', 'Back', 'Change', 'Exit', 'Resume', 'On', 'Off']
L[12:15] = ['Resume', 'Quit to menu', 'Paused']
L[19] = 'Loading'
L[25:31] = ['%1. %2\n%3 points', 'Menu', '', 'Record', 'New record!', 'OK']
L[34:39] = ['Overall', 'Biathlon', 'Slalom', 'Ski jump', 'Bobsleigh']
L[41:49] = [
    'Press left or right as each marker reaches the line to ski faster; a wrong or late press '
    'slows you down. At each shooting stop type the digit on each target with keys 1 to 9. '
    'Every miss adds 5 seconds.',
    'Steer with left and right through every gate. A missed gate adds 5 seconds.',
    'Press fire to start the power gauge and again to stop it at its peak before the take-off. '
    'In the air keep the skis level with left and right, and press fire to land.',
    'Steer with left and right to hold the line in the curves. Touching the wall slows the sled.',
    'Run and shoot', 'Pass every gate', 'Fly far, land well', 'Fastest run down the ice']
L[50:57] = ['m', ' points', '%1 points (%2)', '%1 (%2)', '\x14%1 %2\x15%3\n', '\x14%1 %2\x15%3 +%4\n',
            '%1\n%2\n\nRecord: %3\n%5 (%4 points)']
L[57:59] = ['Enable sound', 'Continue']
L[60:79] = ['Continue game', 'ABOUT\nWinter events for one to four players on one phone. Version 1.0.',
            'Tournament', 'Single event', 'Practice', 'High scores', 'Options', 'Help', 'Players: %1',
            'Exit', 'Sound', 'Vibration', 'Volume', 'Reset records', 'More games', 'Start',
            'Tournament plays the four events in turn, Single event plays one, Practice trains one '
            'player. Up to four players take turns on one phone; type their names with the keypad.\n\n'
            'Biathlon: press left or right as the markers pass, and type the target digits at each '
            'stop.\nSlalom: steer through the gates.\nSki jump: fire starts and stops the gauge, left '
            'and right keep the skis level, fire lands.\nBobsleigh: steer to hold the line.\n\n'
            'The left soft key selects and the right soft key goes back; in an event it opens the menu.',
            'OK', 'Delete']
L[79:97] = ['Final results', '', 'First jump', 'Second jump', '', 'Ready', 'Set', 'Go!', '', '', '', '',
            'Standings', 'Try again?', 'Press a key to start', '+%1 s', 'Retry', 'Checkpoint %1']

# ---- sprites: id -> (width, height, colour index, transformed copies)
COLOURS = [0, 0x8AA8, 0xBDF7, 0xFFFF, 0x0010, 0x07E0, 0xF800, 0xFFE0, 0x7BEF, 0x001F, 0x8400, 0x4208, 0xFD20]
S = {0: (130, 24, 8), 1: (90, 16, 2), 5: (12, 16, 6, [4]), 20: (160, 48, 4)}
S.update({i: (160, 48, 9) for i in range(21, 25)})
S.update({28 + i: (2 + i, 2 + i, 3) for i in range(4)})
S.update({36: (150, 100, 9), 37: (150, 100, 4), 2: (128, 24, 11), 3: (60, 30, 10), 4: (60, 30, 12),
          6: (6, 10, 11), 17: (1, 2, 3), 18: (1, 7, 3), 19: (7, 7, 3), 25: (6, 6, 3), 26: (4, 4, 3),
          27: (2, 2, 3), 32: (24, 24, 7), 33: (12, 12, 7), 34: (8, 8, 7), 35: (16, 16, 7),
          38: (16, 20, 5), 39: (24, 40, 5), 40: (32, 60, 5), 149: (20, 30, 5), 150: (28, 50, 5),
          41: (20, 19, 7)})
S.update({i: (6, 10, 3) for i in range(7, 17)})
S.update({i: (20, 40, 6) for i in range(42, 48)})
S.update({48: (70, 3, 4), 49: (10, 10, 7), 59: (10, 10, 6), 60: (24, 24, 11), 61: (12, 12, 5),
          65: (1, 1, 1), 66: (1, 1, 1), 67: (4, 4, 8), 68: (4, 4, 8), 69: (4, 4, 11), 70: (30, 20, 10)})
S.update({i: (16, 16, 7) for i in range(50, 59)})
S.update({i: (24, 6, 8) for i in range(62, 65)})
S.update({i: (20, 12, 9 if i < 75 else 6 if i == 75 else 5) for i in range(71, 78)})
CURVE = [8192, 5734, 5734, 3823, 2185, 1446, 1446, 2731, 6144, 6144, 6144, 4096, 0]  # event 3 drop per column kind
DROPS = [c * 48 >> 13 for c in CURVE]
S.update({78 + k: (48, d + 40, 3 if k > 6 else 8) for k, d in enumerate(DROPS)})
S.update({i: (16, 30, 6, [1, 2, 3] if i == 97 else []) for i in range(91, 100)})
S.update({i: (10, 20, 12) for i in range(100, 106)})
S.update({106: (30, 4, 11), 107: (40, 40, 10), 113: (99, 31, 11), 114: (95, 29, 5), 115: (12, 12, 7),
          116: (16, 16, 9), 117: (16, 16, 9), 139: (14, 14, 11)})
S.update({i: (26, 18, 8) for i in range(108, 113)})
S.update({i: (24, 32, 6, [1, 6] if i == 118 else [4]) for i in range(118, 123)})
S.update({i: (64, 64, 8 if i < 131 else 2) for i in range(123, 139)})
S.update({i: (24, 40, 6, [4] if i in (140, 141, 143, 144) else []) for i in range(140, 146)})
S.update({i: (16, 40, 5, [4]) for i in range(146, 149)})
S.update({151: (30, 30, 10), 152: (30, 30, 8), 153: (30, 30, 7)})
GROUPS = [[0, 1, 5, 20, 21, 22, 23, 24, 28, 29, 30, 31], [36, 37],
          [2, 3, 4] + list(range(6, 20)) + [25, 26, 27, 32, 33, 34, 35, 38, 39, 40, 41],
          list(range(42, 78)), list(range(78, 118)), list(range(118, 140)), list(range(140, 149)),
          [149, 150], [151, 152, 153]]

# Sprites that are characters or directions show them, so the player can read the time, the targets
# and the markers: digits in a 3x5 font scaled up, and markers filled on the side they stand for.
FONT = ['111101101101111', '010110010010111', '111001111100111', '111001111001111', '101101111001001',
        '111100111001111', '111100111101111', '111001001001001', '111101111101111', '111101111001111']
GLYPH = {i: (str(i - 7), 2, 3) for i in range(7, 17)}
GLYPH.update({i: (str(i - 49), 3, 1) for i in range(50, 59)})
GLYPH.update({i: ('LR'[(i - 71) % 2], 0, 1) for i in (71, 72, 73, 74, 76, 77)})

def sprite(i):
    w, h, c = S[i][:3]
    copies = S[i][3] if len(S[i]) > 3 else []
    px = [[1 if x in (0, w - 1) or y in (0, h - 1) else c for x in range(w)] for y in range(h)]
    if i in GLYPH:
        ch, k, ink = GLYPH[i]
        if ch in 'LR':
            for y in range(1, h - 1):
                for x in range(1, w // 2) if ch == 'L' else range(w // 2, w - 1):
                    px[y][x] = ink
        else:
            x0, y0 = (w - 3 * k) // 2, (h - 5 * k) // 2
            for y in range(5 * k):
                for x in range(3 * k):
                    px[y0 + y][x0 + x] = ink if FONT[int(ch)][y // k * 3 + x // k] == '1' else (0 if i < 17 else c)
    return struct.pack('>HHB', w, h, 0) + b''.join(bytes(r) for r in px) + bytes([len(copies)] + copies)

flags = [0] * 452
flags[0:30] = [49, 100, 48, 106, 47, 102, 46, 104, 45, 103, 44, 45, 103, 49, 100, 48, 106, 45, 103, 44,
               0, 0, 45, 103, 44, 43, 46, 104, 47, 102]
flags[30:35] = BLOCKS
slot = 0
for g, ids in enumerate(GROUPS):
    flags[35 + g] = slot
    data = b''
    for i in sorted(ids):
        flags[45 + i] = slot
        slot += 1 + (len(S[i][3]) if len(S[i]) > 3 else 0)
        data += sprite(i)
    open(os.path.join(OUT, 'g%d' % g), 'wb').write(data)
flags[44] = slot
assert slot <= 172

# ---- sounds: group 0 = ids 0..4, group 1 = 5..20, group 2 = 21; each a MIDI note in player id - 4
types, lengths, offsets, s = [0] * 22, [0] * 22, [0] * 22, b''
flags[199:205] = [5, 16, 1, 0, 5, 21]
for i in range(4, 22):
    track = bytes([0, 0x90, 48 + 2 * i, 100, 60, 0x80, 48 + 2 * i, 0, 0, 0xFF, 0x2F, 0])
    midi = b'MThd' + struct.pack('>IHHH', 6, 0, 1, 96) + b'MTrk' + struct.pack('>I', len(track)) + track
    types[i], lengths[i], offsets[i], flags[205 + i] = 1, len(midi), len(s), i - 4
    s += midi

# ---- menus: screen records from flags[227], state -> record at flags[315 + state], items from flags[332]
records = {0: [0, 0, 9, 0, 17, 18, 19, 1, 2, 3, 5, -1], 2: [0, 14, 2, 11, 12], 3: [1, 0, 1, 76],
           4: [0, 0, 4, 6, 8, 10, 7], 8: [2, 0, 0], 15: [3, 0, 4, 0, 20], 16: [0, 0, 4, 21, 22, 23, 24]}
at = 0
for state, rec in records.items():
    flags[315 + state] = at
    flags[227 + at:227 + at + len(rec)] = rec
    at += len(rec)
items = [[3, 0, 2, 60], [1, 8, 0, 65], [1, 4, 0, 66], [1, 3, 0, 67], [0, 0, 2, 0], [2, 1, 0, 69],
         [4, 0, 0, 70], [2, 1, 0, 73], [4, 1, 0, 71], [2, 1, 2, 57], [5, 0, 0, 72], [2, 0, 0, 12],
         [3, 0, 0, 13], [2, 0, 0, 6], [2, 0, 0, 2], [2, 0, 0, 3], [2, 0, 0, 74], [3, 0, 0, 62],
         [3, 0, 0, 63], [3, 0, 0, 64], [3, 0, 0, 75]] + [[3, 0, 0, 35 + k] for k in range(4)] + [[0, 0, 2, 0]] * 5
flags[332:452] = sum(items, [])

# ---- l, with the block offsets in dataOffsets[0..3]
l, data_offsets = b'', [0] * 48
for n in range(4):
    data_offsets[n] = len(l)
    for text in L[BLOCKS[n]:BLOCKS[n + 1]]:
        raw = text.encode('utf-8')
        l += struct.pack('>H', len(raw)) + raw
for g in range(3):
    data_offsets[4 + flags[202 + g]] = offsets[flags[202 + g]]
data_offsets[26:48] = lengths

# ---- b0: name entry letters, event 1 poses, event 3 hill, event 4 track, event 2 gates
b0 = bytearray(448)
b0[0:62] = b" 0.,-'!?&:+/()@_1ABC2DEF3GHI4JKL5MNO6PQRS7TUV8WXYZ9" + bytes([0, 2, 17, 21, 25, 29, 33, 37, 42, 46, 51])
b0[68:73] = sb([0, 2, 2, 0, -2])
b0[73:113] = sb([30, 27, 26, 0, 26, 27, 22, 0, 40, 28, 50, 2, 36, 28, 46, 2, 36, 24, 38, 0, 32, 24, 34, 0,
                 30, 20, 14, 0, 26, 20, 10, 0, 22, 20, 0, 4, 18, 20, -4, 4])
b0[113:123] = sb([68, 69, 72, 64, 76, 60, 72, 64, 64, 72])
b0[123:200] = bytes([0] + [1, 2] * 4 + [3, 3, 3, 4, 4, 5, 6] + [7] * 3 + [8] * 34 + [9] * 9 + [10] * 5 + [11] * 4 + [12] * 6)
b0[200:252] = struct.pack('>13i', *CURVE)
b0[252:288] = sb([-8, 0, -10, 0, -6, 18, -6, 9, -6, 18, -8, 0, -12, 0, -10, 0, -6, 18] + [3, -2] * 9)
slopes = [0, 0, 0, 10, 25, 35, 25, 10, 0, 20, 40, 50, 40, 20, 0, 0, 0, 15, 30, 45, 30, 15, 20, 10, 0, 0, 30, 55, 60, 45,
          20, 0, 0, 25, 40, 25, 10, 30, 45, 20, 0, 35, 60, 70, 55, 25, 0, 0, 0, 20, 40, 50, 35, 15, 25, 10, 0, 30, 45,
          30, 10, 0, 0, 0]
b0[288:416] = sb(sum([[v, 20 + 3 * (i % 8)] for i, v in enumerate(slopes)], []))
b0[416:448] = sb([0, 15, -22, 30, -30, 38, -22, 15, 0, -30, 22, -45, 45, -30, 15, -15, 0, 22, -38, 52, -52, 38, -22, 8,
                  0, -45, 45, -60, 60, -45, 30, -15])

palette = struct.pack('>' + 'H' * (len(COLOURS) - 1), *COLOURS[1:])
files = {'i': bytes(types) + struct.pack('>452h', *flags) + struct.pack('>48i', *data_offsets), 'l': l,
         'p': bytes([1, len(COLOURS)]) + palette, 's': s, 'b0': bytes(b0)}
for name, data in files.items():
    open(os.path.join(OUT, name), 'wb').write(data)
