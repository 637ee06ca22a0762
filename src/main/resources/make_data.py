#!/usr/bin/env python3
"""Writes every data file the game reads into this folder (src/main/resources):

  /table.raw  object -> pack table (empty: every id lives in pack 1)
  /res.raw    pack 1: all tables, layouts, blocks, elements, palettes, images, the track
  /sr.ini, /sr_fr.ini, /sr_it.ini, /sr_de.ini, /sr_es.ini   strings, one language per file

Art is a blank placeholder: every image set is made of 1x1 transparent frames (textures are
256x256 of palette colour 0), the six figures (53, 55-59) are empty and the sounds (220-230)
are silent MIDI clips. Run:  python3 make_data.py   (it re-reads and checks what it wrote).
"""
import math
import os
import struct

OUT = os.path.dirname(os.path.abspath(__file__))

# ----------------------------------------------------------------------------- packing helpers
def i32(v): return b''.join(struct.pack('>i', x) for x in v)
def i16(v): return b''.join(struct.pack('>h', x) for x in v)
def raw(payload): return struct.pack('>I', len(payload)) + payload       # every .raw file
def utf(s):                                                              # DataOutputStream.writeUTF
    b = s.encode('utf-8')
    assert '\0' not in s and all(ord(c) < 0x10000 for c in s)           # = modified UTF-8 here
    return struct.pack('>H', len(b)) + b

def make_pack(entries):
    """u8 count; count x {u8 id, u8 type, u32 offset, u32 length}; data. Offsets count from the
    first byte after the index (findEntry returns 1 + 10*count + offset)."""
    index, data = b'', b''
    for oid, typ, blob in sorted(entries):
        index += struct.pack('>BBII', oid, typ, len(data), len(blob))
        data += blob
    assert len(entries) < 256
    return bytes([len(entries)]) + index + data

# ----------------------------------------------------------------------------- layout helpers
# A layout is [K, records...]; a record is id, type, x, y, parent id, flags, then per type fields.
CLIP, RECT, SPRITE, BACKGROUND, TEXT, PLAIN = 590085, 655618, 917761, 917762, 917764, 590080
TOP_LEFT, TOP_HCENTER, TOP_RIGHT = 20, 17, 24
def rect(i, x, y, w, h, colour, flags=1, parent=-1): return [i, RECT, x, y, parent, flags, w, h, colour]
def clip(i, x, y, w, h, flags=1, parent=-1): return [i, CLIP, x, y, parent, flags, w, h]
def plain(i, x, y, flags=1, parent=-1): return [i, PLAIN, x, y, parent, flags]
def sprite(i, x, y, element, frame=0, flags=1, parent=-1, kind=SPRITE):
    return [i, kind, x, y, parent, flags, 0, element, frame]
def text(i, x, y, msg, font=1, colour=0xFFFFFF, anchor=TOP_LEFT, flags=1, parent=-1):
    return [i, TEXT, x, y, parent, flags, colour, font, msg, anchor]
def layout(k, *records): return [k] + [v for r in records for v in r]

# ----------------------------------------------------------------------------- images, palettes
def palette(*rgb):                       # u8 n-1, then n RGB triples
    return bytes([len(rgb) - 1]) + b''.join(bytes(c) for c in rgb)

def rle_zeros(n):                        # packed frame: u16 N, N ops, N runs, literals; run 0 ends
    runs = [255] * (n // 255) + ([n % 255] if n % 255 else [])
    ops = [1] * len(runs) + [0]
    return struct.pack('>H', len(ops)) + bytes(ops) + bytes(runs + [0]) + bytes(len(runs))

def image_set(frames, w=1, h=1):
    """13-byte header (flags 0x4: index 0 transparent; format 0x10 RLE), then frames of w x h
    pixels of index 0, each {offX, offY, w-frameW, h-frameH, ref, 0, u16 size, packed}."""
    out = struct.pack('>HHHBBBBBBB', 0x4, w, h, 0x10, 0, frames, 0, 0, 0, 0)
    packed = rle_zeros(w * h)
    for f in range(frames):
        out += bytes([0, 0, 0, 0, f, 0]) + struct.pack('>H', len(packed)) + packed
    return out

PAL_IMAGE = 1                                 # palette of every placeholder image set
PAL_WALL, PAL_CARS, PAL_BOARDS, PAL_BLEND = 2, 3, 4, 5
IMG_TEXTURE, IMG_BLEND = 30, 31               # 256x256 texture; full-size frame of element 41
IMG_BY_FRAMES = {1: 20, 2: 21, 3: 22, 4: 23, 5: 24, 7: 25, 9: 26, 13: 27, 15: 28, 28: 29, 29: 32}

# ----------------------------------------------------------------------------- figures, sounds
FIGURES = [53, 55, 56, 57, 58, 59]            # initScene: all six or none; empty placeholders
SOUNDS = range(220, 231)                      # soundIdTable: 222 menu music, the rest effects
MIDI = 3                                      # pack type: loadPlayer plays type - 3 = audio/midi

def silent_midi():
    """Format 0, one track, 96 ticks a beat: a tempo of 120 bpm and the end of track one beat
    later (a clip with length, so a looping player does not spin), no notes."""
    track = b'\0\xff\x51\x03\x07\xa1\x20' + b'\x60\xff\x2f\x00'
    return (b'MThd' + struct.pack('>IHHH', 6, 0, 1, 96)
            + b'MTrk' + struct.pack('>I', len(track)) + track)

# ----------------------------------------------------------------------------- element table 251
# Element e (e = 1 + 10k) is 10 ints: type, resource id (system font: style bits), palette id,
# flags, width | height << 16, frame count, steps, line height << 16 (font), slot, references.
IMAGESET, FONT = 655872, 655873
ELEMENTS = {}
def font(e, style): ELEMENTS[e] = [FONT, style, -1, 0, 0, 1, 1, -65536, 0, 0]   # -1: Font.getHeight()
def images(e, w, h, frames, res=None, pal=PAL_IMAGE):
    ELEMENTS[e] = [IMAGESET, IMG_BY_FRAMES[frames] if res is None else res, pal, 0,
                   w | h << 16, frames, 1, 0, 0, 0]

font(1, 8)            # every menu row and most texts: system, plain, small
font(11, 1)           # titles: system, bold, medium
font(21, 17)          # big titles: system, bold, large
images(31, 16, 16, 1)     # generic blank sprite (menu decoration, weather spare)
images(41, 64, 24, 1, IMG_BLEND, PAL_BLEND)   # sky index image for the 0x10000000 palette blend
images(51, 64, 0, 1)      # sky background (scene id 1); height 0 lets the sky rect reach the horizon
images(61, 64, 24, 1)     # hills / tree line (scene id 2)
images(71, 64, 16, 1)     # clouds overlay (scene id 5)
images(81, 16, 16, 3)     # flag, 3 frames (scene id 3)
images(91, 8, 8, 5)       # beacon light, 5 frames (scene id 4)
images(101, 32, 64, 3)    # lightning bolt, 3 frames (scene id 6)
images(111, 8, 12, 15)    # HUD digits 0-9, 10 colon, 11-14 st/nd/rd/th
images(121, 56, 70, 1)    # mini-map
images(131, 32, 32, 7)    # pit crew, 7 frames (138 uses 0-6; 244 id 0 blinks 0/1)
images(141, 16, 12, 28)   # keypad keys on the controls page, lit = odd frame
images(151, 240, 60, 1)   # menu background picture (group 219)
images(221, 256, 256, 1, IMG_TEXTURE, PAL_BOARDS)   # texture slot 2: roadside boards
images(231, 256, 256, 1, IMG_TEXTURE, PAL_WALL)     # texture slot 0: walls, shadow
images(241, 256, 256, 1, IMG_TEXTURE, PAL_CARS)     # texture slot 1: rival cars
images(251, 64, 40, 9)    # 4th car layer (lights at night), frame = steer frame
images(261, 16, 16, 5)    # smoke, frames 0-4
images(271, 16, 16, 4)    # backfire, frames 0-3
images(281, 16, 16, 3)    # flame, frames 0-2
images(291, 8, 8, 1)      # debris
CAR_ELEMENTS = [301 + 10 * c for c in range(12)]
for e in CAR_ELEMENTS:
    images(e, 64, 40, 29)  # player car: frames 0-8 body, 10-18 and 20-28 layers
images(681, 60, 8, 1)     # tyre icon: its width (60) scales the pit tyre bar
images(991, 48, 32, 13)   # car portraits: 0 locked, 1-12 cars (block 320)

# ----------------------------------------------------------------------------- strings
STR = {
    12: 'Back', 13: 'Continue', 43: 'Menu', 44: 'Select',
    100: 'New game', 101: 'Continue', 102: 'Options', 103: 'Help', 104: 'Exit',
    105: 'Resume', 106: 'Save and quit', 107: 'Quit race',
    108: 'Sound', 109: 'Vibration', 110: 'Language', 111: 'Reset saved data',
    120: 'English', 121: 'Français', 122: 'Italiano', 123: 'Deutsch', 124: 'Español',
    130: 'HELP\n\nDrive 24 hours, 2 hours a\nstage. Reach the line before\nthe time runs out; each lap\n'
         'adds time.\n\nUP or 2: accelerate\nDOWN, 7 or 9: brake\nLEFT/RIGHT or 4/6: steer\n'
         '#: pit stop (in pit lane)\nFIRE or 5 in pits: tyres\nSoft key: pause menu\n\n'
         'Finish on the podium to\nunlock a new car.',
    131: 'Erase all saved data?\n\nYes: erase\nNo: keep', 132: 'Saving...',
    133: 'A race is in progress.\n\nContinue it, or start\na new game?',
    134: 'Controls', 135: 'Stage complete', 136: 'Continue', 137: 'New game',
    138: 'Language', 139: '24 Hours', 140: 'Options', 141: 'Choose your car',
    150: '24 HOURS', 151: 'Endurance racing', 152: 'Loading...', 153: 'Press a soft key',
    154: 'Get ready', 155: 'Select: start', 156: 'PIT STOP', 157: 'FIRE: tyres  UP: leave',
    160: 'WINNER!\n\nYou won the 24 hours.\nWell driven.',
    161: 'SECOND PLACE\n\nA fine result after\n24 hours of racing.',
    162: 'THIRD PLACE\n\nYou made the podium.',
    163: 'RACE OVER\n\nThe 24 hours are done.\nYou finished off the\npodium.',
    170: 'Congratulations', 171: 'You drove for 24 hours', 172: 'through day and night.',
    173: 'Thanks for playing.', 174: 'See you next year!',
    180: 'Saturday, 4 pm: the race starts',
    220: 'Play with sound?', 221: 'Yes', 222: 'No', 308: 'Ready',
    401: 'UP or 2: accelerate', 402: 'DOWN, 7 or 9: brake', 403: 'LEFT/RIGHT or 4/6: steer',
    411: 'Time', 413: 'Position: ', 414: 'mi', 415: 'laps',
    427: 'New car unlocked!', 466: 'Locked', 467: 'Locked car', 468: 'Win a race to unlock',
    500: 'Debug', 501: 'Go!', 502: 'Race',
    602: 'ON', 603: 'OFF', 700: 'Press # for pit stop',
}
STR.update({310 + i: 'Debug page %d' % (i + 1) for i in range(8)})
CARS = [('Comet', 'GT class, 420 hp'), ('Arrow', 'GT class, 440 hp'), ('Falcon', 'GT class, 470 hp'),
        ('Meteor', 'GT class, 490 hp'), ('Tempest', 'Sport class, 520 hp'),
        ('Vortex', 'Sport class, 540 hp'), ('Raptor', 'Sport class, 560 hp'),
        ('Phantom', 'Sport class, 580 hp'), ('Spectre', 'Prototype, 600 hp'),
        ('Titan', 'Prototype, 620 hp'), ('Zenith', 'Prototype, 650 hp'), ('Nova', 'Prototype, 680 hp')]
for c, (name, spec) in enumerate(CARS):         # 430 + 3c: number, name, details
    STR[430 + 3 * c], STR[431 + 3 * c], STR[432 + 3 * c] = 'No. %d' % (c + 1), name, spec
RACE_MESSAGES = [  # 503-538 in groups of four, one group per event
    'Scratched!', 'Careful!', 'Bodywork hit', 'Minor damage',                 # damage over 51
    'Damage rising', 'Car damaged', 'Watch the walls', 'Handling worse',      # damage over 256
    'Heavy damage!', 'Car badly hit', 'Pit soon!', 'Engine smoking',          # damage over 409
    'Tyres wearing', 'Tyres worn', 'Grip falling', 'Mind the tyres',          # wear half
    'Tyres finished!', 'No grip left', 'Pit for tyres!', 'Change tyres!',     # wear 80%
    'Overtaken one!', 'Passed!', 'Up one place', 'Nice move!',                # overtaking
    'Hurry up!', 'Time short!', 'Push on!', 'Clock running',                  # 10 s left
    'Extra time!', 'Checkpoint!', 'Time bonus!', 'Lap done!',                 # checkpoint
    'Time up!', 'Out of time', 'Race over', 'Retired']                        # game over
STR.update({503 + i: m for i, m in enumerate(RACE_MESSAGES)})
# Short labels in the other languages; every other id keeps its English text.
TRANSLATED = {
    'fr': {12: 'Retour', 13: 'Continuer', 43: 'Menu', 44: 'Choisir', 100: 'Nouvelle partie',
           101: 'Continuer', 102: 'Options', 103: 'Aide', 104: 'Quitter', 105: 'Reprendre',
           106: 'Sauver et quitter', 107: 'Abandonner', 108: 'Son', 109: 'Vibreur', 110: 'Langue',
           111: 'Effacer les données', 132: 'Sauvegarde...', 136: 'Continuer', 137: 'Nouvelle partie',
           138: 'Langue', 140: 'Options', 152: 'Chargement...', 221: 'Oui', 222: 'Non',
           414: 'km', 415: 'tours', 602: 'OUI', 603: 'NON'},
    'it': {12: 'Indietro', 13: 'Continua', 43: 'Menu', 44: 'Scegli', 100: 'Nuova partita',
           101: 'Continua', 102: 'Opzioni', 103: 'Aiuto', 104: 'Esci', 105: 'Riprendi',
           106: 'Salva ed esci', 107: 'Abbandona', 108: 'Suono', 109: 'Vibrazione', 110: 'Lingua',
           111: 'Cancella i dati', 132: 'Salvataggio...', 136: 'Continua', 137: 'Nuova partita',
           138: 'Lingua', 140: 'Opzioni', 152: 'Caricamento...', 221: 'Sì', 222: 'No',
           414: 'km', 415: 'giri', 602: 'SÌ', 603: 'NO'},
    'de': {12: 'Zurück', 13: 'Weiter', 43: 'Menü', 44: 'Wählen', 100: 'Neues Spiel',
           101: 'Weiter', 102: 'Optionen', 103: 'Hilfe', 104: 'Beenden', 105: 'Fortsetzen',
           106: 'Speichern, beenden', 107: 'Aufgeben', 108: 'Ton', 109: 'Vibration', 110: 'Sprache',
           111: 'Daten löschen', 132: 'Speichern...', 136: 'Weiter', 137: 'Neues Spiel',
           138: 'Sprache', 140: 'Optionen', 152: 'Laden...', 221: 'Ja', 222: 'Nein',
           414: 'km', 415: 'Runden', 602: 'AN', 603: 'AUS'},
    'es': {12: 'Atrás', 13: 'Continuar', 43: 'Menú', 44: 'Elegir', 100: 'Nueva partida',
           101: 'Continuar', 102: 'Opciones', 103: 'Ayuda', 104: 'Salir', 105: 'Reanudar',
           106: 'Guardar y salir', 107: 'Abandonar', 108: 'Sonido', 109: 'Vibración', 110: 'Idioma',
           111: 'Borrar datos', 132: 'Guardando...', 136: 'Continuar', 137: 'Nueva partida',
           138: 'Idioma', 140: 'Opciones', 152: 'Cargando...', 221: 'Sí', 222: 'No',
           414: 'km', 415: 'vueltas', 602: 'SÍ', 603: 'NO'},
}

def strings_file(code, table):
    """int nLangs; {UTF code, int offset of its block}; block: int n, int 0, n x {int id, UTF}."""
    body = struct.pack('>ii', len(table), 0)
    for sid in sorted(table):
        body += struct.pack('>i', sid) + utf(table[sid])
    head = struct.pack('>i', 1) + utf(code)
    return head + struct.pack('>i', len(head) + 4) + body

# ----------------------------------------------------------------------------- track 128
# Sections (records, raw step, heading change per record); heading 32768 = one turn, 0 = +z,
# 8192 = +x. Positions are raw units (world = raw << 5). The pit lane (records 0-29) starts at
# (0, 0) heading 0 and must put record 20 at raw (237.6, 600.75) heading 1792: the pit stop
# puts the car there (world 7602, 19224, yaw 14336). None marks a straight solved to close the loop.
L0 = 32.9
SECTIONS = [
    (1, L0, 0), (9, L0, 3275 / 9), (10, L0, (1792 - 3275) / 10),    # pit lane out to record 20
    (11, 36, 0),                     # start/finish straight (line at record 26)
    (16, 36, (8192 - 1792) / 16),    # first corner, right to heading 8192 (+x)
    (10, 36, 0), (8, 36, -300), (8, 36, 300), (6, 36, 0),   # kink
    (18, 36, 8192 / 18),             # long right to 16384 (-z)
    ('a', 36, 0),                    # back straight (length solved)
    (10, 36, 300), (10, 36, -300),   # esses
    (12, 36, 4096 / 12), (8, 36, 0), (12, 36, 4096 / 12),   # two rights to 24576 (-x)
    ('b', 36, 0),                    # bottom straight (length solved)
    (20, 36, 8192 / 20),             # last corner to 32768 (+z)
    (6, 36, 0),                      # back to record 0
]

def walk(sections, a, b):
    pts, x, z, h = [], 0.0, 0.0, 0.0
    for n, step, dh in sections:
        if n in ('a', 'b'):
            length = a if n == 'a' else b
            n = max(1, round(length / step)); step = length / n
        for _ in range(n):
            pts.append((x, z, h, dh))
            x += step * math.sin(h * math.pi / 16384); z += step * math.cos(h * math.pi / 16384)
            h += dh
    return pts, x, z

def build_track():
    a, b = 400.0, 400.0
    for _ in range(60):                       # the loop ends where it started
        pts, ex, ez = walk(SECTIONS, a, b)
        a, b = a + ez, b + ex                 # 'a' runs along -z, 'b' along -x
    pts, ex, ez = walk(SECTIONS, a, b)
    assert abs(ex) < 0.5 and abs(ez) < 0.5 and a > 0 and b > 0
    recs = []
    for i, (x, z, h, dh) in enumerate(pts):
        obj_a = off_a = obj_b = off_b = 0
        if 11 <= i <= 33 and i % 4 == 1: obj_a, off_a = 7, 2300     # pit boards (uv 95)
        elif i % 8 == 4: obj_a, off_a = 5, -2000                      # boards (uv 50)
        if i % 8 == 0 and i > 40: obj_b, off_b = 6, 2000              # boards (uv 45)
        if i == 26: obj_b, off_b = 8, 2200                            # line gantry (uv 90)
        recs.append([round(x), 0, round(z), 0, round(h) % 32768, obj_a, off_a, obj_b, off_b, dh])
    return recs

TRACK = build_track()
N = len(TRACK)

def track_stream(recs):
    out, px, pz = struct.pack('>h', len(recs)), 0, 0
    for x, y, z, pitch, head, oa, fa, ob, fb, _ in recs:
        out += i16([x - px, y, z - pz, pitch, head, oa, fa, ob, fb])   # x, y, z are deltas
        px, pz = x, z
    # path nodes for the other cars: every 2nd record {x, -z, speed (target = speed << 8), 4}
    nodes = [(x, -z, max(230, 420 - abs(round(dh)) // 3)) for x, _, z, _, _, _, _, _, _, dh in recs[::2]]
    out += struct.pack('>h', len(nodes)) + b''.join(i16([x, mz, s, 4]) for x, mz, s in nodes)
    return out

def keyframes(recs):
    """129: camera keyframes for the title fly-by and the end scroll, 11 ints each: camX, camY,
    camZ, pitch, yaw, record*9 (start when the leading car gets there; also the track window),
    drift dX, dY, dZ per frame, 0, 0. The camera starts 400 behind the record, beside the road."""
    out = []
    for k, r in enumerate(range(0, len(recs) - 12, 12)):
        x, _, z, _, head = recs[r][:5]
        ang = head * math.pi / 16384
        s, c = math.sin(ang), math.cos(ang)
        side = 700 if k % 2 else -700
        out += [round((x << 5) - 400 * s + side * c), 600, round((z << 5) - 400 * c - side * s),
                0, head << 3, 9 * r, round(260 * s), 0, round(260 * c), 0, 0]
    return out

# ----------------------------------------------------------------------------- tables
CAR_ACCEL = [150, 155, 160, 165, 172, 178, 184, 190, 196, 202, 210, 220, 200, 200, 200]
CAR_TURN = [1500, 1520, 1540, 1560, 1560, 1580, 1600, 1620, 1640, 1660, 1680, 1700, 1600, 1600, 1600]
SCENE_LAYOUTS = [160, 161, 162, 163, 164, 165, 166, 167]
SCENE_PALETTES = [100, 101, 102, 103, 104, 105, 106, 107]
RAIN, LIGHTNING, ROAD_OBJECTS = 0x40000000, 0x20000000, 0x4000000
# level word per stage (2 race hours each from 4 pm); low 3 bits pick the scene:
# 0 day, 1 afternoon, 2 overcast, 3 dusk, 4 storm night, 5 night, 6 dawn, 7 morning
STAGES = [0 | ROAD_OBJECTS, 1, 3, 5, 5 | RAIN, 4 | LIGHTNING | RAIN, 6, 7, 2, 0, 0, 1,
          0, 0, 0]                                      # 12, 13 unused, 14 the ending
KEYS_401 = 1 << 18 | 1 << 2                             # keys lit with ticker 401: UP, 2
KEYS_402 = 1 << 19 | 1 << 7 | 1 << 9                    # 402: DOWN, 7, 9
KEYS_403 = 1 << 16 | 1 << 17 | 1 << 4 | 1 << 6          # 403: LEFT, RIGHT, 4, 6
RIVAL_GAPS = [g << 8 for g in (9, 8, 8, 7, 7, 6, 6, 5, 5, 4, 4)]   # records between rivals, << 8

def runs(*lists): return [v for l in lists for v in [len(l)] + list(l)]
TABLE_12 = runs(RIVAL_GAPS,            # rivalGaps: start gaps of the 11 rivals (copied to rivalProgress)
                STAGES,                # cardPoints (only its length is used; = level words)
                CAR_ACCEL,             # carAcceleration per car
                CAR_TURN,              # carMaxTurn per car (yaw per tick; drift recovery = -220)
                SCENE_LAYOUTS,         # sceneOffsets: scene layout per level word & 7
                SCENE_PALETTES,        # scenePalettes: scene palette per level word & 7
                STAGES,                # stageLevels: level word per stage (0-11, 14)
                [KEYS_401, KEYS_402, KEYS_403])   # helpKeyMasks: keys lit on the controls page

GEARS = [(1500, 2), (1150, 4), (850, 7), (620, 10), (450, 13), (300, 15)]   # torque, last band
TORQUE = [t if band <= last else 0 for t, last in GEARS for band in range(16)]  # 81

def scene_palette(ground, ambient, sky):
    """256 colours: 0 ground, 22 ambient light, 33 sky, 34 header; the rest a grey ramp."""
    cols = [(g, g, g) for g in range(256)]
    cols[0], cols[22], cols[33], cols[34] = ground, ambient, sky, sky
    return palette(*cols)
SCENES = [  # ground, ambient, sky
    ((58, 140, 44), (240, 240, 240), (110, 170, 240)),   # 0 day
    ((64, 132, 44), (220, 210, 190), (150, 170, 220)),   # 1 afternoon
    ((56, 112, 48), (190, 190, 190), (150, 156, 166)),   # 2 overcast
    ((50, 90, 40), (170, 130, 110), (230, 120, 70)),     # 3 dusk
    ((20, 40, 20), (90, 90, 110), (30, 30, 60)),         # 4 storm night
    ((16, 36, 16), (70, 70, 100), (10, 14, 40)),         # 5 night
    ((40, 80, 40), (160, 150, 160), (200, 150, 170)),    # 6 dawn
    ((52, 120, 44), (210, 220, 220), (160, 200, 240)),   # 7 morning
]

GRASS, VERGE, ROAD, PIT, WHITE, GRAVEL, DARK = 0x3A8A2C, 0x9A8A60, 0x505258, 0x707278, 0xF0F0F0, 0xB0A078, 0x2E6E26
OFFS = [-14000, -2700, -1150, 0, 1150, 2700, 14000]     # lateral offsets of the 7 ground vertices
GROUND = [  # 76: style of the 6 strips (flat 0xRRGGBB), sets at 0, 7, 14, 21, 28
    [GRASS, VERGE, ROAD, ROAD, VERGE, GRASS, 0],      # 0 normal
    [GRASS, VERGE, WHITE, WHITE, VERGE, GRASS, 0],    # 7 start/finish line (record 26)
    [GRASS, PIT, ROAD, ROAD, VERGE, GRASS, 0],        # 14 pit area (records 11-33, pits on the left)
    [DARK, GRAVEL, ROAD, ROAD, GRAVEL, DARK, 0],      # 21 from record 186
    [GRASS, WHITE, ROAD, ROAD, WHITE, GRASS, 0]]      # 28 records 366 and 732

def uv_table():
    """64: 5-int entries {texture slot (-1: none), u0, v0, u1, v1}; entry at index 5k."""
    t = [[-1, 0, 0, 0, 0] for _ in range(30)]
    t[7] = [0, 0, 0, 63, 31]; t[8] = [0, 64, 0, 127, 31]; t[17] = [0, 128, 0, 191, 31]   # walls 35, 40, 85
    for k, e in enumerate((9, 10, 18, 19, 20, 21)):                   # boards 45, 50, 90, 95, 100, 105
        t[e] = [2, (k % 4) * 64, 64 * (k // 4), (k % 4) * 64 + 63, 64 * (k // 4) + 47]
    for e in range(11, 26):
        if e not in (17, 20, 21, 22): t[e] = [1, 0, 0, 0, 0]     # 55-129: car cells, uv set in code
    t[22] = [0, 0, 200, 63, 231]                                    # 110: car shadow
    return [v for e in t for v in e]

PIT_CREW = [0, 0, -2, 0, 1, 1, 2, 2, -1, 0,        # 0: idle loop (4-6) until half the wear is gone
            0, 0, -2, 0, 3, 3, 4, 4, -1, 0,        # 10: tyre change loop (14-16) until wear is 0
            0, 0, -2, 0, 5, 5, 6, 6, -1, 0]        # 20: finishing loop (24-26)
PIT_LIMITS = [10, 20, 24]

# ----------------------------------------------------------------------------- layouts
def scene(sky_visible_clouds=1):   # ids 0 sky rect, 1 sky, 2 hills, 3 flag, 4 beacon, 5 clouds,
    return layout(9,               # 6 lightning, 7 flash, 8 spare; keep ids 0-2 first (index 45)
        rect(0, 0, 0, 240, 120, 0x6EAAF0),
        sprite(1, 0, 0, 51, kind=BACKGROUND, flags=0x21),
        sprite(2, 0, 0, 61, kind=BACKGROUND, flags=0x21),
        sprite(5, 0, 0, 71, kind=BACKGROUND, flags=0x20 | sky_visible_clouds),
        sprite(3, 0, 0, 81), sprite(4, 0, 0, 91),
        sprite(6, 0, 0, 101, flags=0), rect(7, 0, 0, 240, 231, 0xFFFFFF, flags=0),
        sprite(8, 0, 0, 31, flags=0))

def list_layout(title):            # list menus: rows are added under id 3
    return layout(4, text(0, 120, 34, title, font=11, anchor=TOP_HCENTER), plain(3, 0, 70))

TEXT_PAGE = layout(4,              # text pages: arrows 1/2, clip 3 last (the text follows it)
    rect(-1, 4, 46, 232, 160, 0x101830),
    rect(1, 112, 49, 16, 4, 0xF0D040, flags=0), rect(2, 112, 197, 16, 4, 0xF0D040, flags=0),
    clip(3, 10, 56, 220, 134))

def carousel(n, title, colours):   # ids 0..n-1 icons, n..2n-1 mirrors, 2n banner, 2n+1 label
    recs = [text(-1, 120, 30, title, font=21, anchor=TOP_HCENTER), rect(2 * n, 86, 112, 150, 40, 0x203060)]
    recs += [rect(i, 21, 104, 56, 56, colours[i], flags=0) for i in range(n)]
    recs += [rect(n + i, 4, 60, 48, 10, colours[i] >> 1 & 0x7F7F7F, flags=0, parent=i) for i in range(n)]
    recs += [text(2 * n + 1, 160, 120, 0, font=11, anchor=TOP_HCENTER)]
    return layout(2 * n + 2, *recs)

CAR_GRID = layout(9,
    text(0, 120, 34, 141, font=11, anchor=TOP_HCENTER),
    rect(7, 10, 70, 54, 20, 0x2060C0),                                     # marker
    *[text(6 if c == 0 else -1, 12 + (c % 4) * 57, 72 + (c // 4) * 36, 430 + 3 * c) for c in range(12)],
    text(8, 120, 190, 0, font=11, anchor=TOP_HCENTER), text(-1, 120, 214, 0, anchor=TOP_HCENTER))

CONTROLS = layout(5,
    text(0, 120, 30, 134, font=11, anchor=TOP_HCENTER),
    *[sprite(1 if i == 0 else -1, x, y, 141, 2 * i) for i, (x, y) in          # UP LEFT FIRE RIGHT DOWN
      enumerate([(112, 70), (92, 86), (112, 86), (132, 86), (112, 102)])],
    *[sprite(2 if k == 0 else -1, 88 + (k % 3) * 24, 126 + (k // 3) * 18, 141, 10 + 2 * k) for k in range(9)],
    text(3, 120, 190, 155, anchor=TOP_HCENTER),
    rect(-1, 0, 244, 240, 22, 0x101830), text(4, 240, 248, 401))

RESULTS = layout(4, text(-1, 120, 40, 135, font=11, anchor=TOP_HCENTER),
    *[text(i, 30, 90 + 30 * i, 0) for i in range(4)])

UNLOCK = layout(4,                 # three 10-int panel rects first, then the message (id 3)
    rect(0, -240, 140, 240, 3, 0xF0D040, flags=0), rect(1, -240, 143, 240, 24, 0x000000, flags=0),
    rect(2, -240, 167, 240, 3, 0xF0D040, flags=0), text(3, 240, 148, 0, flags=0))

MESSAGE_PANEL = layout(4,          # 239: in-race messages, same shape
    rect(0, -240, 196, 240, 2, 0xF0D040, flags=0), rect(1, -240, 198, 240, 18, 0x000000, flags=0),
    rect(2, -240, 216, 240, 2, 0xF0D040, flags=0), text(3, 240, 200, 0, flags=0))

HUD = layout(11,                   # 246 (bracketed so pause can hide it)
    rect(6, 0, 0, 240, 18, 0x000000),                                   # top bar
    *[sprite(7 if i == 0 else -1, x, 3, 111, 10 if i == 2 else 0) for i, x in enumerate((4, 12, 20, 24, 32))],
    sprite(9, 124, 3, 111), sprite(-1, 116, 3, 111),                    # time left: ones, tens
    sprite(10, 200, 3, 111), sprite(-1, 208, 3, 111), sprite(-1, 216, 3, 111, 14),   # position
    sprite(0, 2, 22, 121),                                              # mini-map
    rect(1, 26, 35, 3, 3, 0xFF3030, parent=0), rect(2, 26, 35, 3, 3, 0x30A0FF, parent=0),
    rect(4, 0, 302, 240, 18, 0x000000),                                 # bottom bar
    rect(5, 4, 308, 0, 6, 0xF0D040),                                    # speed bar (width 0-65)
    rect(3, 80, 308, 24, 6, 0x00FF00))                                  # tyre wear colour

PIT = layout(6,                    # 244: id 0 first (cleared from it when the stop ends)
    sprite(0, 104, 24, 131), text(1, 120, 60, 156, font=11, anchor=TOP_HCENTER),
    rect(2, 89, 84, 62, 8, 0xFFFFFF, flags=3), rect(3, 90, 85, 0, 6, 0xF0D040),
    sprite(4, 0, 0, 131), sprite(5, 0, 0, 131), text(-1, 120, 96, 157, anchor=TOP_HCENTER))

LOADING = layout(4,                # 243 on the 1024-int loading list: 0 curtain, 3 progress bar
    rect(1, 0, 0, 240, 320, 0x101830), rect(0, 0, 213, 240, 107, 0x000000),
    text(2, 120, 280, 152, anchor=TOP_HCENTER), rect(3, 2, 304, 0, 6, 0xE02020))

SPLASH = layout(5,                 # 231: 0 full screen (curtain over the title fly-by) first
    rect(0, 0, 0, 240, 320, 0x000000), text(1, 120, 110, 150, font=21, anchor=TOP_HCENTER),
    text(2, 120, 140, 151, anchor=TOP_HCENTER), text(3, 120, 190, 152, anchor=TOP_HCENTER),
    rect(4, 80, 210, 0, 6, 0xE02020))

SOUND_QUESTION = layout(3,         # 232: 1 left, 2 right soft-key labels (anchor 0: code adds it)
    rect(-1, 20, 120, 200, 40, 0x101830), text(0, 120, 132, 220, font=11, anchor=TOP_HCENTER),
    rect(-1, 0, 300, 240, 20, 0x000000), text(1, 2, 303, 0, anchor=0), text(2, 238, 303, 0, anchor=0))

TITLE = layout(3,                  # 233: three 14-int nodes: title, 2 s note, blinking prompt
    text(0, 120, 80, 150, font=21, anchor=TOP_HCENTER, flags=0),
    text(1, 120, 130, 154, font=11, anchor=TOP_HCENTER, flags=0),
    text(2, 120, 290, 153, anchor=TOP_HCENTER))

SOFT_KEYS = layout(3, rect(-1, 0, 300, 240, 20, 0x000000),   # 234 menus' soft-key labels
    text(1, 2, 303, 0, anchor=0), text(2, 238, 303, 0, anchor=0))

LANGUAGE_BASE = layout(1, rect(0, 0, 0, 240, 320, 0x182848))   # 235 under the first language menu
MENU_BASE = layout(2, rect(0, 0, 0, 240, 320, 0x182848), sprite(1, 0, 250, 151))   # 236

END_SCROLL = layout(1,             # 249: stacked texts (y = gap above), parents set by code
    text(0, 120, 0, 170, font=21, anchor=TOP_HCENTER),
    *[text(-1, 120, 160, m, anchor=TOP_HCENTER) for m in (171, 172, 173, 174)])

CUT_SCENE = layout(2, rect(0, 0, 0, 240, 40, 0x000000),    # 149: channel 0 band, 1 sliding text
    text(1, 240, 12, 180, font=11))
CUT_SCRIPT = [2, 149,              # 151: load layout 149 as channels
              0, 1, -1600, 0, 1,   # channel 1 moves 100 px/s to the left, visible
              1, 3500,             # wait 3.5 s
              2, -1]               # end: race (mode 0x3000)

# ----------------------------------------------------------------------------- blocks 250
# Block B: [layout, flags, rows n, default row], n rows {message, row flags, 0, command},
# then with flags 0x200 two soft-key records {message, side 1 left / 2 right, 0, command}.
LIST, SOFT_AUTO, SOFT_OWN, LOAD_LAYOUT, ONOFF, CENTRED = 0x20000, 0x100, 0x200, 0x40000000, 0x20000, 0x10000
BACK, SELECT_ROW, ENTER, SET_MODE = 0x80000, 0x100000, 0x40000, 0x20000
NEW_GAME, CONTINUE_OP, EXIT_OP, RESET_OP = 0x40000500, 0x1000000, 0x800000, 0x2000000
HELP, RESET_CONFIRM = 76, 112
LANGS = [(120 + i, CENTRED, 0, 0x40000E00) for i in range(5)]
BLOCKS = {
    24: (176, LOAD_LAYOUT | LIST | SOFT_AUTO, LANGS),                      # language, from options
    48: (178, LOAD_LAYOUT | LIST | SOFT_AUTO, [                            # options
        (108, ONOFF, 0, 0x40000B00), (109, ONOFF, 0, 0x40000B02), (110, 0, 0, ENTER | 24),
        (111, 0, 0, ENTER | RESET_CONFIRM), (12, 0, 0, BACK)]),
    HELP: (169, LOAD_LAYOUT | SOFT_AUTO | 3, [(130, 0, 0, BACK)]),        # help page, Back only
    88: (169, LOAD_LAYOUT | SOFT_OWN | 1, [(133, 0, 0, 0x400000)],        # saved race: continue?
         [(136, 1, 0, 0x400000), (137, 2, 0, NEW_GAME)]),
    104: (169, LOAD_LAYOUT | 1, [(132, 0, 0, 0)]),                          # saving, then menu
    RESET_CONFIRM: (169, LOAD_LAYOUT | SOFT_OWN | 1, [(131, 0, 0, BACK)],
                    [(221, 1, 0, RESET_OP), (222, 2, 0, BACK)]),
    148: (168, LOAD_LAYOUT | LIST | SOFT_AUTO, LANGS),                     # first-run language
    180: (170, LOAD_LAYOUT | SOFT_AUTO, [                                  # main menu carousel
        (100, 0, 0, NEW_GAME), (101, 0, 0, CONTINUE_OP), (102, 0, 0, ENTER | 48),
        (103, 0, 0, ENTER | HELP), (104, 0, 0, EXIT_OP)]),
    204: (173, LOAD_LAYOUT | SOFT_AUTO, [(134, 0, 0, SET_MODE | 0x3004)]),  # controls -> cut-scene
    216: (172, LOAD_LAYOUT | SOFT_AUTO, [(431 + 3 * c, 0, 0, 0x40000700) for c in range(12)]),
    276: (171, LOAD_LAYOUT | SOFT_AUTO, [                                  # pause carousel
        (105, 0, 0, 0x40000600), (106, 0, 0, 0x40000300), (107, 0, 0, EXIT_OP)]),
    292: (174, LOAD_LAYOUT | SOFT_OWN, [], [(13, 1, 0, 0x40000200), (0, 0, 0, 0)]),   # results
    304: (169, LOAD_LAYOUT | SOFT_AUTO | 1, [(160, 0, 0, 0x40000800)]),    # final text 160-163
    320: (175, LOAD_LAYOUT | SOFT_OWN, [], [(13, 1, 0, 0x40000C00), (0, 0, 0, 0)]),   # unlocked
}

def block_table():
    table = []
    for b in sorted(BLOCKS):
        lay, flags, rows, *soft = BLOCKS[b]
        assert len(table) <= b, 'block %d overlaps the one before' % b
        table += [0] * (b - len(table)) + [lay, flags, len(rows), 0]
        table += [v for r in rows + (soft[0] if soft else []) for v in r]
        assert bool(soft) == bool(flags & SOFT_OWN)
    return table

LAYOUTS = {
    149: CUT_SCENE, 231: SPLASH, 232: SOUND_QUESTION, 233: TITLE, 234: SOFT_KEYS,
    235: LANGUAGE_BASE, 236: MENU_BASE, 239: MESSAGE_PANEL, 243: LOADING, 244: PIT, 246: HUD,
    249: END_SCROLL, 168: list_layout(138), 176: list_layout(138), 178: list_layout(140),
    169: TEXT_PAGE, 170: carousel(5, 139, [0xE04040, 0x40C040, 0x4080F0, 0xE0C040, 0xA0A0A0]),
    171: carousel(3, 158, [0x40C040, 0x4080F0, 0xE04040]), 172: CAR_GRID, 173: CONTROLS,
    174: RESULTS, 175: UNLOCK,
}
STR[158] = 'Pause'
for i, lid in enumerate(SCENE_LAYOUTS):
    LAYOUTS[lid] = scene(0 if i in (4, 5) else 1)          # no clouds at night

# ----------------------------------------------------------------------------- the pack
def element_table():
    t = [0] * 1001
    for e, v in ELEMENTS.items():
        t[e:e + 10] = v
    return t

def int_data():
    return {
        9: i16([v for d in (-6, -4, -3, -1, 0, 1, 3, 4, 6) for v in (d, 0)]),  # effect dx, dy per steer frame
        12: i32(TABLE_12),
        50: i32([0, 80, 160, 240, 300, 360, 400, 440, 480]),    # turn bonus by drift >> 11
        64: i32(uv_table()),
        75: i32(OFFS * 5),
        76: i32([v for s in GROUND for v in s]),
        78: i32([40, 40, 38, 36, 34, 32, 30, 28, 26, 24, 22, 20, 20, 20, 20, 20, 20]),   # steer rate by |steer| >> 4
        79: i32([16, 20, 24, 28, 32, 32, 32, 32, 32, 32, 32, 32, 32, 32, 32, 32, 32]),   # steer return
        80: i32([256, 256, 248, 240, 232, 224, 216, 208, 200, 192, 184, 176, 168, 160, 152, 144, 144]),  # by speed >> 13
        81: i32(TORQUE),
        84: i32(list(range(9))),                                 # steer frames, [4] centred
        85: i32([0] * 17),
        122: i32(CAR_ELEMENTS),                                   # car sprite element per car
        123: i32(list(range(12))),                                # rival billboard cell per car
        124: i32([4, 5, 6, 7, 8, 9, 10, 11, 0, 1, 2, 3]),         # cells by grid position (car >= 4)
        125: i32(list(range(12))),                                # cells by grid position (car < 4)
        126: i32(list(range(11, -1, -1))),                        # second car's cell by position
        127: i32([2, 3, 4, 5, 6, 7, 8, 9, 10, 11, 0, 0]),         # car unlocked by a podium with car c
        129: i32(keyframes(TRACK)),
        138: i16(PIT_CREW), 139: i16(PIT_LIMITS),
        140: i32([111, 121, 131, 261, 271, 281, 291]),            # race group (freed by destroyGame)
        151: i32(CUT_SCRIPT), 152: i32([11]),
        177: i32([51, 61, 71, 81, 91, 101]),                      # freed on entering the menus
        218: i32([1, 11, 21]),                                    # start-up group
        219: i32([151]),                                          # menu group
        250: i32(block_table()), 251: i32(element_table()),
    }

def pack_entries():
    entries = [(k, 0, v) for k, v in int_data().items()]
    entries += [(k, 0, i32(v)) for k, v in LAYOUTS.items()]
    entries.append((128, 0, track_stream(TRACK)))
    entries += [(PAL_IMAGE, 0, palette((0, 0, 0), (255, 255, 255))),
                (PAL_WALL, 0, palette((200, 200, 196))), (PAL_CARS, 0, palette((200, 40, 40))),
                (PAL_BOARDS, 0, palette((240, 220, 60))), (PAL_BLEND, 0, scene_palette(*SCENES[3]))]
    entries += [(pid, 0, scene_palette(*SCENES[i])) for i, pid in enumerate(SCENE_PALETTES)]
    entries += [(rid, 0, image_set(f)) for f, rid in IMG_BY_FRAMES.items()]
    entries += [(IMG_TEXTURE, 0, image_set(1, 256, 256)), (IMG_BLEND, 0, image_set(1, 64, 24))]
    entries += [(f, 0, b'') for f in FIGURES] + [(sid, MIDI, silent_midi()) for sid in SOUNDS]
    return entries

def main():
    files = {'table.raw': raw(b''), 'res.raw': raw(make_pack(pack_entries())),
             'sr.ini': strings_file('en', STR)}
    for code, tr in TRANSLATED.items():
        files['sr_%s.ini' % code] = strings_file(code, {**STR, **tr})
    for name, blob in files.items():
        with open(os.path.join(OUT, name), 'wb') as f:
            f.write(blob)
    check()
    print('wrote', ', '.join('%s (%d bytes)' % (n, len(b)) for n, b in files.items()))

# ----------------------------------------------------------------------------- re-read and check
def read_file(name):
    with open(os.path.join(OUT, name), 'rb') as f:
        return f.read()

def java_raw(name):                                    # readResourceBytes for ".raw"
    b = read_file(name); n = struct.unpack('>I', b[:4])[0]; return b[4:4 + n]

def find_entry(pack, oid):                             # LeMansMidletMerged.findEntry
    count, pos, it = pack[0], 1, 0
    while True:
        i, typ, off, ln = struct.unpack('>BBII', pack[pos:pos + 10]); it += 1; pos += 10
        if not (it < count and oid != i): break
    return pos + (count - it) * 10 + off, ln if oid == i else None

def get_string(path, sid):                             # getString, one bucket of 25 ids
    d, p = read_file(path), 0
    n_langs = struct.unpack('>i', d[:4])[0]; p = 4; skipped = 4
    for _ in range(n_langs):
        ln = struct.unpack('>H', d[p:p + 2])[0]; lang = d[p + 2:p + 2 + ln].decode(); p += 2 + ln
        off = struct.unpack('>i', d[p:p + 4])[0]; p += 4; skipped += 4 + len(lang) + 2
        break
    p += off - skipped
    count = struct.unpack('>i', d[p:p + 4])[0]; p += 8
    start, found = sid // 25 * 25, None
    for _ in range(count):
        fid = struct.unpack('>i', d[p:p + 4])[0]; p += 4
        if fid > start + 24: break
        ln = struct.unpack('>H', d[p:p + 2])[0]; s = d[p + 2:p + 2 + ln].decode(); p += 2 + ln
        if fid == sid: found = s
    return found

SIZES = {CLIP: 9, PLAIN: 9, 590144: 9, RECT: 10, 655619: 10, SPRITE: 14, BACKGROUND: 14, TEXT: 14}
def parse_layout(v):                                   # loadLayout: returns ids, nodes, messages
    k, pos, ids, nodes, msgs, elems = v[0], 1, {}, [], [], []
    while True:                                        # do-while: at least one record
        i, typ, x, y, parent, flags = v[pos:pos + 6]; pos += 6
        assert -1 <= i < k and i not in ids and (parent == -1 or parent in ids), (i, parent)
        extra = {CLIP: 2, RECT: 3, SPRITE: 3, BACKGROUND: 3, TEXT: 4}.get(typ, 0)
        f = v[pos:pos + extra]; pos += extra
        if typ in (SPRITE, BACKGROUND):
            e = f[1]; elems.append(e); assert ELEMENTS[e][0] == IMAGESET and 0 <= f[2] < ELEMENTS[e][5]
        if typ == TEXT:
            elems.append(f[1]); assert ELEMENTS[f[1]][0] == FONT and f[3] in (0, 16, 17, 20, 24)
            if f[2] > 0: msgs.append(f[2])
        if i >= 0: ids[i] = (len(nodes), typ)
        nodes.append(typ)
        if pos >= len(v): break
    return ids, nodes, msgs, elems

def check():
    assert java_raw('table.raw') == b''
    pack = java_raw('res.raw')
    def data(oid):
        off, ln = find_entry(pack, oid); assert ln is not None, 'id %d missing' % oid
        return pack[off:off + ln]
    def ints(oid): d = data(oid); return list(struct.unpack('>%di' % (len(d) // 4), d))
    def shorts(oid): d = data(oid); return list(struct.unpack('>%dh' % (len(d) // 2), d))
    for oid, typ, blob in pack_entries():
        assert data(oid) == blob
    msgs = set(STR)
    langs = ['sr.ini'] + ['sr_%s.ini' % c for c in TRANSLATED]
    for name in langs:                                 # every id readable in every file
        for sid in STR:
            assert get_string(name, sid) is not None, (name, sid)
    el = ints(251)
    for e in [1, 11, 21, 41, 221, 231, 241, 251, 261, 271, 281, 291, 681, 991] + ints(122):
        assert el[e] in (IMAGESET, FONT), e
        if el[e] == IMAGESET:                          # image + palette exist, frames agree
            img, pal = data(el[e + 1]), data(el[e + 2])
            assert img[8] == el[e + 5] and len(pal) == (pal[0] + 1) * 3 + 1
    assert el[685] & 0xFFFF > 0 and sum(1 for e in ELEMENTS if ELEMENTS[e][0] == FONT) <= 4
    for e in [1, 11, 21]: assert el[e] == FONT
    for g in (140, 152, 177, 218, 219):
        assert all(el[e] in (IMAGESET, FONT) for e in ints(g))
    t = ints(12); cur, rl = 0, []
    for _ in range(8):
        n = t[cur]; rl.append(t[cur + 1:cur + 1 + n]); cur += n + 1
    gaps, points, accel, turn, scenes, pals, costs, keys = rl
    assert len(gaps) >= 11 and len(points) >= 15 and len(costs) >= 15 and len(keys) >= 3
    assert len(accel) >= 12 and len(turn) >= 12 and min(turn) > 220 and len(scenes) == len(pals) == 8
    for lid in scenes:                                  # scene layouts: ids 0-8; index 45 is safe
        ids, nodes, _, _ = parse_layout(ints(lid))
        assert all(i in ids for i in range(9)) and nodes[:3] == [RECT, BACKGROUND, BACKGROUND]
        assert all(ELEMENTS[ELEMENTS_OF(ints(lid), i)][4] & 0xFFFF > 0 for i in (1, 2))
    for p in pals: assert len(data(p)) >= 1 + 768
    for c in range(12):
        assert 430 + 3 * c + 2 in msgs and ints(127)[c] < 32
    for a in (84,): assert len(ints(a)) == 9 and ints(a)[4] == 4
    assert len(ints(78)) >= 17 and len(ints(79)) >= 17 and len(ints(80)) >= 16 and len(ints(50)) >= 9
    assert len(ints(81)) >= 96 and all(ints(81)[(5 << 4) + b] > 0 for b in range(16))
    assert len(shorts(9)) >= 18 and len(ints(64)) >= 130 and len(ints(75)) >= 35 and len(ints(76)) >= 35
    uv = ints(64)
    for i in (35, 40, 85, 45, 50, 90, 95, 100, 105, 110) + tuple(range(55, 130, 5)):
        assert 0 <= uv[i] <= 2 and uv[i] != -1, i
    for a in (122, 123, 124, 125, 126, 127): assert len(ints(a)) >= 12
    assert max(ints(123) + ints(124) + ints(125) + ints(126)) <= 15
    crew, lim = shorts(138), shorts(139)
    assert len(lim) >= 3 and all(v < ELEMENTS[131][5] for v in crew if v >= 0)
    # track: record spacing, headings, closure, path nodes
    d = data(128); n = struct.unpack('>h', d[:2])[0]; p, acc, recs = 2, [0, 0, 0], []
    for _ in range(n):
        r = list(struct.unpack('>9h', d[p:p + 18])); p += 18
        acc = [acc[0] + r[0], acc[1] + r[1], acc[2] + r[2]]; recs.append(acc + r[3:])
    pn = struct.unpack('>h', d[p:p + 2])[0]; nodes = [struct.unpack('>4h', d[p + 2 + 8 * i:p + 10 + 8 * i]) for i in range(pn)]
    assert recs[0][:3] == [0, 0, 0] and recs[0][4] == 0 and n >= 30 and pn >= 4
    assert abs(recs[20][0] - 237.6) < 1.5 and abs(recs[20][2] - 600.75) < 1.5 and recs[20][4] == 1792
    for i in range(n):
        a, b = recs[i], recs[(i + 1) % n]
        assert 20 <= math.hypot(b[0] - a[0], b[2] - a[2]) <= 48 and 0 <= a[4] < 32768
        assert a[5] in range(14) and a[7] in range(14)
    assert all(s > 0 and st == 4 for _, _, s, st in nodes)
    kf = ints(129); assert len(kf) % 11 == 0 and all(kf[i + 5] % 9 == 0 and kf[i + 5] < 9 * n for i in range(0, len(kf), 11))
    # blocks: shape, layouts, messages, commands
    bt = ints(250)
    for b, (lay, flags, rows, *soft) in BLOCKS.items():
        assert bt[b] == lay and bt[b + 1] == flags and bt[b + 2] == len(rows)
        ids, nodes, lm, _ = parse_layout(ints(lay))
        recs_ = rows + (soft[0] if soft else [])
        assert all(r[0] in msgs or r[0] == 0 for r in recs_) and all(m in msgs for m in lm)
        if flags & LIST: assert ids[3][1] == PLAIN
        if flags & 3: assert ids[3] == (len(nodes) - 1, CLIP) and 1 in ids and 2 in ids
        if b in (180, 276):
            n_ = len(rows); assert all(i in ids for i in range(2 * n_ + 2)) and ids[2 * n_ + 1][1] == TEXT
    g, _, _, _ = parse_layout(ints(172))               # 216: 12 text nodes from id 6, 7 marker, 8 + next
    assert g[6][1] == TEXT and g[8][1] == TEXT and g[7][0] < g[6][0]
    c, cn, _, _ = parse_layout(ints(173))
    assert cn[c[1][0]:c[1][0] + 5] == [SPRITE] * 5 and cn[c[2][0]:c[2][0] + 9] == [SPRITE] * 9 and c[4][1] == TEXT
    need = {231: (0, 1, 2, 4), 232: (1, 2), 233: (0,), 234: (1, 2), 239: (3,), 243: (0, 3),
            244: (0, 3, 4, 5), 246: (1, 2, 3, 4, 5, 6, 7, 9, 10), 174: (0, 1, 2, 3), 175: (3,),
            149: (0, 1), 249: (0,), 235: (), 236: ()}
    for lid, want in need.items():                     # ids the code indexes, messages exist
        ids, nodes, lm, _ = parse_layout(ints(lid))
        assert all(i in ids for i in want) and all(m in msgs for m in lm), lid
    for lid in (231,):
        assert parse_layout(ints(lid))[0][0][0] == 0   # id 0 is the first node
    assert parse_layout(ints(244))[0][0][0] == 0 and parse_layout(ints(244))[1][1] in (SPRITE, TEXT)
    hud, hn, _, _ = parse_layout(ints(246))
    for i, cnt in ((7, 5), (9, 2), (10, 3)):
        assert hn[hud[i][0]:hud[i][0] + cnt] == [SPRITE] * cnt
    for lid in (239, 175):
        _, pn_, _, _ = parse_layout(ints(lid)); assert pn_[:4] == [RECT, RECT, RECT, TEXT]
    _, tn, _, _ = parse_layout(ints(233)); assert tn[:3] == [TEXT] * 3
    assert ints(151)[:2] == [2, 149] and ints(151)[-2:] == [2, -1]

def ELEMENTS_OF(v, want):                              # element of layout node with id `want`
    pos = 1
    while pos < len(v):
        i, typ = v[pos], v[pos + 1]; pos += 6
        extra = {CLIP: 2, RECT: 3, SPRITE: 3, BACKGROUND: 3, TEXT: 4}.get(typ, 0)
        if i == want: return v[pos + 1]
        pos += extra

if __name__ == '__main__':
    main()
