#!/usr/bin/env python3
"""Writes every resource file the game reads into src/main/resources/.

Run once by hand (python3 tools/make_resources.py); the output is committed, CI never runs it.
Standard library only.

Glyphs: the 5x8 font "-Misc-Fixed-Medium-R-Normal--8-80-75-75-C-50-ISO8859-1"
(5x8-ISO8859-1.pcf.gz, font-misc-misc in Debian's xfonts-base package), which is in the
public domain ("Public domain font.  Share and enjoy.").  The bitmaps below were taken from it
once (via pcf2bdf); codes 127..159 have no glyph and are blank.

Files:
  properties.txt  DataOutputStream.writeUTF key, writeUTF value, ..., writeUTF "" (end)
  *.gfnt          int colour, int outline colour, byte height, byte ascent, short first,
                  short count, then per glyph: byte advance, `height` row bytes (bit 7 = leftmost)
  *.png           placeholders, flat rectangles: one colour for each region the code cuts
  audio.dat,      archive: for each entry short nameLen, name, int off, int len (all records
  levels.bin      first); the data starts `off` bytes after the end of its own record
"""
import os
import struct
import zlib

OUT = os.path.join(os.path.dirname(os.path.abspath(__file__)), "..", "src", "main", "resources")
LANGS = ["_EN", "_ES", "_DE", "_FR", "_IT"]  # order of every tuple below


def write(name, data):
    with open(os.path.join(OUT, name), "wb") as f:
        f.write(data)


# ---------------------------------------------------------------- texts (EN, ES, DE, FR, IT)

TEXTS = {
    "M_INSTRUCTIONS": ("Instructions", "Instrucciones", "Anleitung", "Instructions", "Istruzioni"),
    "M_TOP": ("Best", "Mejor", "Rekord", "Record", "Record"),
    "M_VOLUME": ("Volume", "Volumen", "Lautstärke", "Volume", "Volume"),
    "M_SOUND_IS_OFF": ("Sound: off", "Sonido: no", "Ton: aus", "Son : non", "Audio: no"),
    "M_QUIT": ("Quit the game?", "¿Salir del juego?", "Spiel beenden?", "Quitter le jeu ?", "Uscire dal gioco?"),
    "M_YES": ("Yes", "Sí", "Ja", "Oui", "Sì"),
    "M_NO": ("No", "No", "Nein", "Non", "No"),
    "M_LANDSCAPE": ("Please hold the phone upright.", "Sostén el teléfono en vertical.",
                    "Bitte das Telefon hochkant halten.", "Tenez le téléphone à la verticale.",
                    "Tieni il telefono in verticale."),
    "M_NEW_GAME": ("New game", "Nueva partida", "Neues Spiel", "Nouvelle partie", "Nuova partita"),
    "M_START_GAME": ("Start game", "Empezar", "Spiel starten", "Jouer", "Inizia"),
    "M_CONTINUE_GAME": ("Continue", "Continuar", "Weiterspielen", "Continuer", "Continua"),
    "M_LANGUAGE": ("Language", "Idioma", "Sprache", "Langue", "Lingua"),
    "M_HIGHSCORES": ("High scores", "Récords", "Bestenliste", "Meilleurs scores", "Classifica"),
    "M_ABOUT_GAME": ("About", "Acerca de", "Info", "À propos", "Informazioni"),
    "M_CANCEL_CHOICE": ("Back", "Volver", "Zurück", "Retour", "Indietro"),
    "M_EXIT_GAME": ("Exit", "Salir", "Beenden", "Quitter", "Esci"),
    "M_GET_MORE_GAMES": ("More games", "Más juegos", "Mehr Spiele", "Plus de jeux", "Altri giochi"),
    "M_CONNECTION_ERROR": ("Connection failed.", "Error de conexión.", "Verbindung fehlgeschlagen.",
                           "Échec de la connexion.", "Connessione non riuscita."),
    "M_ENTER_NAME": ("Enter your name", "Escribe tu nombre", "Gib deinen Namen ein", "Entrez votre nom",
                     "Inserisci il nome"),
    "M_DONE": ("OK", "Aceptar", "OK", "OK", "OK"),
    "M_CANCEL": ("Cancel", "Cancelar", "Abbrechen", "Annuler", "Annulla"),
    "M_TRY_AGAIN": ("Try again?", "¿Otra vez?", "Noch einmal?", "Réessayer ?", "Riprovare?"),
    "M_SNAKE_CHOOSE_SNAKE": ("Choose your snake", "Elige tu serpiente", "Wähle deine Schlange",
                             "Choisis ton serpent", "Scegli il serpente"),
    "M_SNAKE_CHOOSE_BATTLEGROUND": ("Choose the field", "Elige el campo", "Wähle das Spielfeld",
                                    "Choisis le terrain", "Scegli il campo"),
    "M_SNAKE_DIFFICULTY": ("Difficulty", "Dificultad", "Schwierigkeit", "Difficulté", "Difficoltà"),
    "M_SNAKE_DIFFICULTY0": ("Very slow", "Muy lenta", "Sehr langsam", "Très lent", "Lentissimo"),
    "M_SNAKE_DIFFICULTY1": ("Slow", "Lenta", "Langsam", "Lent", "Lento"),
    "M_SNAKE_DIFFICULTY2": ("Medium", "Normal", "Mittel", "Moyen", "Medio"),
    "M_SNAKE_DIFFICULTY3": ("Fast", "Rápida", "Schnell", "Rapide", "Veloce"),
    "M_SNAKE_DIFFICULTY4": ("Lightning", "Relámpago", "Blitzschnell", "Éclair", "Fulmineo"),
    "M_SNAKE_ENCLOSED": ("Walled field", "Campo cerrado", "Mit Mauer", "Terrain fermé", "Campo chiuso"),
    "M_SNAKE_OPEN": ("Open field", "Campo abierto", "Ohne Mauer", "Terrain ouvert", "Campo aperto"),
    "M_SNAKE_SCORE": ("Score", "Puntos", "Punkte", "Score", "Punti"),
    "M_SNAKE_FOOD": ("Food", "Comida", "Futter", "Repas", "Cibo"),
    "M_SNAKE_LIVES": ("Lives", "Vidas", "Leben", "Vies", "Vite"),
    "M_SNAKE_MOVETOSTART": ("Press a direction", "Pulsa una dirección", "Drück eine Richtung",
                            "Choisis une direction", "Premi una direzione"),
    "M_SNAKE_GAMEOVER": ("Game over", "Fin del juego", "Spiel vorbei", "Partie finie", "Fine partita"),
    "M_SNAKE_LEVELCOMPLETE": ("Level complete!", "¡Nivel superado!", "Level geschafft!", "Niveau réussi !",
                              "Livello superato!"),
}

# Help pages: "<game><n>" for n = 0, 1, ...; pages are split at lines "==", a line "<tag>"
# becomes a picture. About texts: the first '*' becomes the MIDlet-Version.
HELP = {
    "DeluxeSnake": (
        """Eat every dot on the board.
<dots>
Each dot is worth 1 point.
Eat all dots and power
pills to clear the level.
<powerpills>
==
Mushrooms pop up now and
then. Each one you eat
makes the snake grow.
<mushrooms>
A mushroom scores 5. Eat the
same kind again and it is
worth 5 more each time.
==
A power pill turns all
mushrooms into ghosts
for a short while.
<ghosts>
Ghosts score 10, 20, 40 and
so on, and can make your
snake shorter.
==
Steer with the arrow keys
or 2, 4, 6 and 8.
Rocks and your own body
are deadly. Leave the board
at one edge to come back
at the other.
A faster snake multiplies
your score.""",
        """Cómete todos los puntos
del tablero.
<dots>
Cada punto vale 1.
Come todos los puntos y
las píldoras de poder para
superar el nivel.
<powerpills>
==
De vez en cuando salen
setas. Cada seta que comes
hace crecer la serpiente.
<mushrooms>
Una seta vale 5. Si comes
otra del mismo tipo, vale
5 más cada vez.
==
Una píldora de poder
convierte las setas en
fantasmas por poco tiempo.
<ghosts>
Los fantasmas valen 10, 20,
40... y pueden acortar
tu serpiente.
==
Muévete con las flechas
o con 2, 4, 6 y 8.
Las rocas y tu propio cuerpo
son mortales. Si sales por
un borde, vuelves por el
lado contrario.
Una serpiente más rápida
multiplica los puntos.""",
        """Friss alle Punkte auf
dem Spielfeld.
<dots>
Jeder Punkt zählt 1.
Friss alle Punkte und
Kraftpillen, um das
Level zu schaffen.
<powerpills>
==
Ab und zu wachsen Pilze.
Jeder Pilz, den du frisst,
lässt die Schlange wachsen.
<mushrooms>
Ein Pilz bringt 5 Punkte.
Frisst du dieselbe Sorte
erneut, gibt es jedes Mal
5 Punkte mehr.
==
Eine Kraftpille verwandelt
alle Pilze kurz in Geister.
<ghosts>
Geister bringen 10, 20, 40
und so weiter und können
die Schlange kürzen.
==
Steuere mit den Pfeiltasten
oder mit 2, 4, 6 und 8.
Felsen und der eigene Körper
sind tödlich. Wer an einem
Rand hinausfährt, kommt am
anderen wieder herein.
Eine schnellere Schlange
vervielfacht die Punkte.""",
        """Mange tous les points
du plateau.
<dots>
Chaque point vaut 1.
Mange tous les points et
les super-pilules pour
finir le niveau.
<powerpills>
==
Des champignons poussent
de temps en temps. Chacun
fait grandir le serpent.
<mushrooms>
Un champignon vaut 5. Si tu
manges la même sorte à la
suite, il vaut 5 de plus.
==
Une super-pilule change
tous les champignons en
fantômes pour un moment.
<ghosts>
Les fantômes valent 10, 20,
40, etc. et peuvent
raccourcir ton serpent.
==
Dirige-toi avec les flèches
ou avec 2, 4, 6 et 8.
Les rochers et ton propre
corps sont mortels. Sors
par un bord pour revenir
par le bord opposé.
Un serpent plus rapide
multiplie ton score.""",
        """Mangia tutti i puntini
del campo.
<dots>
Ogni puntino vale 1.
Mangia tutti i puntini e
le super pillole per
finire il livello.
<powerpills>
==
Ogni tanto spuntano dei
funghi. Ogni fungo mangiato
fa crescere il serpente.
<mushrooms>
Un fungo vale 5. Se mangi
ancora lo stesso tipo, vale
5 in più ogni volta.
==
Una super pillola trasforma
tutti i funghi in fantasmi
per poco tempo.
<ghosts>
I fantasmi valgono 10, 20,
40 e così via e possono
accorciare il serpente.
==
Muoviti con le frecce
o con 2, 4, 6 e 8.
Le rocce e il tuo corpo
sono mortali. Se esci da
un bordo, rientri dal
lato opposto.
Un serpente più veloce
moltiplica il punteggio."""),
    "RetroSnake": (
        """The classic snake game.
Eat the food to grow.
<retrofood>
Each bite is worth 1 point
times the "Score x" number.
Fill the whole field to
complete it: +100 points
times that number.
==
First choose the speed:
faster means more points.
Then choose the field.
Open: leave at one edge
and come back at the other.
Walled: the border is
deadly, but points count
double.
==
Steer with the arrow keys
or 2, 4, 6 and 8.
Don't bite your own body!""",
        """La serpiente clásica.
Come para crecer.
<retrofood>
Cada bocado vale 1 punto
por el número "Puntos x".
Llena todo el campo para
completarlo: +100 puntos
por ese número.
==
Primero elige la velocidad:
más rápido, más puntos.
Luego elige el campo.
Abierto: sales por un borde
y vuelves por el otro.
Cerrado: el borde es mortal,
pero los puntos valen doble.
==
Muévete con las flechas
o con 2, 4, 6 y 8.
¡No te muerdas el cuerpo!""",
        """Die klassische Schlange.
Friss, um zu wachsen.
<retrofood>
Jeder Bissen zählt 1 Punkt
mal die Zahl bei "Punkte x".
Füll das ganze Feld, um es
zu schaffen: +100 Punkte
mal diese Zahl.
==
Wähle zuerst das Tempo:
schneller gibt mehr Punkte.
Dann wähle das Feld.
Ohne Mauer: wer an einem
Rand hinausfährt, kommt am
anderen wieder herein.
Mit Mauer: der Rand ist
tödlich, aber Punkte zählen
doppelt.
==
Steuere mit den Pfeiltasten
oder mit 2, 4, 6 und 8.
Beiß dich nicht selbst!""",
        """Le serpent classique.
Mange pour grandir.
<retrofood>
Chaque bouchée vaut 1 point
fois le nombre "Score x".
Remplis tout le terrain
pour le finir : +100 points
fois ce nombre.
==
Choisis d'abord la vitesse :
plus vite, plus de points.
Choisis ensuite le terrain.
Ouvert : sors par un bord
et reviens par l'autre.
Fermé : le bord est mortel,
mais les points comptent
double.
==
Dirige-toi avec les flèches
ou avec 2, 4, 6 et 8.
Ne te mords pas la queue !""",
        """Il classico serpente.
Mangia per crescere.
<retrofood>
Ogni boccone vale 1 punto
per il numero "Punti x".
Riempi tutto il campo per
completarlo: +100 punti
per quel numero.
==
Prima scegli la velocità:
più veloce, più punti.
Poi scegli il campo.
Aperto: esci da un bordo
e rientri dall'altro.
Chiuso: il bordo è mortale,
ma i punti valgono doppio.
==
Muoviti con le frecce
o con 2, 4, 6 e 8.
Non morderti il corpo!"""),
    "BattleSnake": (
        """Enemy snakes hatch from
the generators.
<generator>
The level is won when every
generator has let out its
snake and no enemy is left.
==
<enemy>
An enemy dies when it hits
a wall or a snake's body.
Make it crash into your
body for a big bonus, or
bite its head.
==
<battlefood>
Food makes you grow. Each
bite is worth 5 more than
the one before. When an
enemy eats, the value
drops by 5.
==
Walls, generators and snake
bodies are deadly. Leave at
one edge to come back at
the other.
You have spare lives and get
one more every 5 levels.
Steer with the arrow keys
or 2, 4, 6 and 8.""",
        """Las serpientes enemigas
salen de los generadores.
<generator>
Ganas el nivel cuando cada
generador ha soltado su
serpiente y no queda ningún
enemigo.
==
<enemy>
Un enemigo muere si choca
con un muro o con el cuerpo
de una serpiente. Haz que
choque con tu cuerpo para
ganar un gran premio, o
muérdele la cabeza.
==
<battlefood>
La comida te hace crecer.
Cada bocado vale 5 más que
el anterior. Cuando come un
enemigo, el valor baja 5.
==
Los muros, los generadores y
los cuerpos de serpiente son
mortales. Si sales por un
borde, vuelves por el otro.
Tienes vidas de reserva y
ganas una cada 5 niveles.
Muévete con las flechas
o con 2, 4, 6 y 8.""",
        """Aus den Generatoren
schlüpfen feindliche
Schlangen.
<generator>
Das Level ist geschafft,
wenn aus jedem Generator
eine Schlange geschlüpft
und kein Feind mehr übrig
ist.
==
<enemy>
Ein Feind stirbt, wenn er
gegen eine Mauer oder einen
Schlangenkörper stößt.
Lass ihn gegen deinen Körper
prallen, das gibt einen
großen Bonus, oder beiß ihm
in den Kopf.
==
<battlefood>
Futter lässt dich wachsen.
Jeder Bissen bringt 5 mehr
als der vorige. Frisst ein
Feind, sinkt der Wert um 5.
==
Mauern, Generatoren und
Schlangenkörper sind tödlich.
Wer an einem Rand hinausfährt,
kommt am anderen herein.
Du hast Ersatzleben und
bekommst alle 5 Level eins
dazu.
Steuere mit den Pfeiltasten
oder mit 2, 4, 6 und 8.""",
        """Des serpents ennemis
sortent des générateurs.
<generator>
Le niveau est gagné quand
chaque générateur a libéré
son serpent et qu'il ne
reste aucun ennemi.
==
<enemy>
Un ennemi meurt s'il heurte
un mur ou le corps d'un
serpent. Fais-le percuter
ton corps pour un gros
bonus, ou mords-lui la tête.
==
<battlefood>
La nourriture te fait
grandir. Chaque bouchée vaut
5 de plus que la précédente.
Quand un ennemi mange, la
valeur baisse de 5.
==
Les murs, les générateurs et
les corps de serpent sont
mortels. Sors par un bord
pour revenir par l'autre.
Tu as des vies de réserve et
tu en gagnes une tous les
5 niveaux.
Dirige-toi avec les flèches
ou avec 2, 4, 6 et 8.""",
        """Dai generatori nascono
serpenti nemici.
<generator>
Vinci il livello quando
ogni generatore ha liberato
il suo serpente e non resta
nessun nemico.
==
<enemy>
Un nemico muore se urta
un muro o il corpo di un
serpente. Fallo sbattere
contro il tuo corpo per un
grosso bonus, o mordigli
la testa.
==
<battlefood>
Il cibo ti fa crescere.
Ogni boccone vale 5 più
del precedente. Quando un
nemico mangia, il valore
scende di 5.
==
Muri, generatori e corpi di
serpente sono mortali. Se
esci da un bordo, rientri
dal lato opposto.
Hai vite di riserva e ne
guadagni una ogni 5 livelli.
Muoviti con le frecce
o con 2, 4, 6 e 8."""),
}

ABOUT = {
    "DeluxeSnake": ("Deluxe Snake\nVersion *\nDots, mushrooms, ghosts\nand power pills.",
                    "Deluxe Snake\nVersión *\nPuntos, setas, fantasmas\ny píldoras de poder.",
                    "Deluxe Snake\nVersion *\nPunkte, Pilze, Geister\nund Kraftpillen.",
                    "Deluxe Snake\nVersion *\nPoints, champignons,\nfantômes et super-pilules.",
                    "Deluxe Snake\nVersione *\nPuntini, funghi, fantasmi\ne super pillole."),
    "RetroSnake": ("Retro Snake\nVersion *\nThe classic: eat, grow\nand never bite yourself.",
                   "Retro Snake\nVersión *\nLa clásica: come, crece\ny no te muerdas.",
                   "Retro Snake\nVersion *\nDer Klassiker: fressen,\nwachsen, nicht beißen.",
                   "Retro Snake\nVersion *\nLe classique : mange,\ngrandis, ne te mords pas.",
                   "Retro Snake\nVersione *\nIl classico: mangia,\ncresci, non morderti."),
    "BattleSnake": ("Battle Snake\nVersion *\nOutwit the enemy snakes\nand win every field.",
                    "Battle Snake\nVersión *\nVence a las serpientes\nenemigas en cada campo.",
                    "Battle Snake\nVersion *\nÜberliste die feindlichen\nSchlangen auf jedem Feld.",
                    "Battle Snake\nVersion *\nDéjoue les serpents\nennemis sur chaque terrain.",
                    "Battle Snake\nVersione *\nBatti i serpenti nemici\nsu ogni campo."),
}
THANKS = ("Thanks for playing!", "¡Gracias por jugar!", "Danke fürs Spielen!", "Merci d'avoir joué !",
          "Grazie per aver giocato!")


def lines(text):
    # The menu drops the character before each '\n', so every line ends in "\r\n".
    return "\r\n".join(text.split("\n"))


def properties():
    table = []
    for key, values in TEXTS.items():
        table += [(key + s, v) for s, v in zip(LANGS, values)]
    for game, texts in HELP.items():
        for s, text in zip(LANGS, texts):
            for n, page in enumerate(text.split("\n==\n")):
                table.append((game + str(n) + s, lines(page)))
    for game, texts in ABOUT.items():
        for s, text, thanks in zip(LANGS, texts, THANKS):
            table.append((game + "AboutText" + s, lines(text + "\n" + thanks)))
    out = b""
    for key, value in table + [("", None)]:
        for item in (key, value):
            if item is not None:
                item.encode("latin-1")  # the fonts cover 32..255 only
                b = item.encode("utf-8")
                out += struct.pack(">H", len(b)) + b
    return out


# ---------------------------------------------------------------- bitmap fonts

# Rows of chars 32..255, 8 per line, 16 hex digits (8 rows) each; bit 7 is the leftmost pixel.
GLYPHS = """
0000000000000000 0020202020002000 0050505000000000 5050f850f8505000 2070a07028702000 0040502050100000 40a0a040a0a05000 0020202000000000
0020404040402000 0040202020204000 00009060f0609000 00002020f8202000 0000000000302040 00000000f0000000 0000000000207020 0010102040808000
0020505050502000 0020602020207000 006090106080f000 00f0206010906000 002060a0f0202000 00f080e010906000 006080e090906000 00f0102020404000
0060906090906000 0060909070106000 0000606000606000 0000303000302040 0010204040201000 000000f000f00000 0040201010204000 0020501020002000
304898a8a8904030 00609090f0909000 00e090e09090e000 0060908080906000 00e090909090e000 00f080e08080f000 00f080e080808000 00609080b0906000
009090f090909000 0070202020207000 0070202020a04000 0090a0c0a0a09000 008080808080f000 0090f0f090909000 0090d0f0b0b09000 0060909090906000
00e09090e0808000 00609090d0b06010 00e09090e0909000 0060904020906000 0070202020202000 0090909090906000 0090909090606000 00909090f0f09000
0090906060909000 0088885020202000 00f010204080f000 0070404040407000 0080804020101000 0070101010107000 0020500000000000 00000000000000f0
0040200000000000 0000007090907000 008080e09090e000 0000003040403000 0010107090907000 00000060b0c06000 00205040e0404000 0000006090701060
008080e090909000 0020006020207000 0010001010105020 00808090e0909000 0060202020207000 000000d0a8a8a800 000000e090909000 0000006090906000
000000e090e08080 0000007090701010 000000a0d0808000 0000003060106000 004040e040502000 0000009090907000 0000005050502000 00000088a8a85000
0000009060609000 0000009090709060 000000f02040f000 304020c020403000 0020202020202000 c02040304020c000 0050a00000000000 0000000000000000
0000000000000000 0000000000000000 0000000000000000 0000000000000000 0000000000000000 0000000000000000 0000000000000000 0000000000000000
0000000000000000 0000000000000000 0000000000000000 0000000000000000 0000000000000000 0000000000000000 0000000000000000 0000000000000000
0000000000000000 0000000000000000 0000000000000000 0000000000000000 0000000000000000 0000000000000000 0000000000000000 0000000000000000
0000000000000000 0000000000000000 0000000000000000 0000000000000000 0000000000000000 0000000000000000 0000000000000000 0000000000000000
0000000000000000 0020002020202000 00002070a0a07020 002050e04050a000 0000887050708800 008850f820f82000 2020200020202000 7080e0907010e000
0050000000000000 0070a8c8c8a87000 3050300070000000 00000050a0500000 0000000070101000 0000000070000000 0070e8d8e8d87000 0070000000000000
0020502000000000 0000207020007000 2050102070000000 6010601060000000 0020400000000000 000000909090e080 0078e8e868282800 0000000020000000
0000000000002040 2060202070000000 2050200070000000 000000a050a00000 808080a060f02000 8080a0d010207000 80408060a0f02000 0020002040502000
40206090f0909000 20406090f0909000 60906090f0909000 50a06090f0909000 90006090f0909000 60906090f0909000 0070a0a0f0a0b000 0060908080906040
4020f080e080f000 2040f080e080f000 6090f080e080f000 9000f080e080f000 4020702020207000 1020702020207000 2050702020207000 5000702020207000
007048e848487000 50a090d0b0909000 4020609090906000 2040609090906000 6090609090906000 50a0609090906000 9000609090906000 0000000050205000
0070b0b0d0d0e000 4020909090906000 2040909090906000 6090909090906000 9000909090906000 1020885020202000 0080e09090e08000 006090a0a090a000
4020007090907000 2040007090907000 2050007090907000 50a0007090907000 0050007090907000 6090607090907000 000000f068b07800 0000003040403020
40200060b0c06000 20400060b0c06000 60900060b0c06000 00500060b0c06000 4020006020207000 1020006020207000 2050006020207000 0050006020207000
a040a01070906000 50a000e090909000 4020006090906000 2040006090906000 6090006090906000 50a0006090906000 0090006090906000 0000200070002000
00000070b0d0e000 4020009090907000 2040009090907000 6090009090907000 0090009090907000 2040009090709060 008080e090e08080 0090009090709060"""


def font(color, outline):
    out = struct.pack(">iiBBhh", color, outline, 8, 7, 32, 224)
    digit_advance = 5
    for code, hexrows in enumerate(GLYPHS.split(), 32):
        rows = bytes.fromhex(hexrows)
        used = 0
        for r in rows:
            used |= r
        if used == 0:
            out += bytes([3]) + rows  # blank: advance of a space
            continue
        left = 0
        while not used & (0x80 >> left):
            left += 1
        right = 7
        while not used & (1 << (7 - right)):
            right -= 1
        advance = right - left + 2  # glyph width plus a 1-px gap
        if "0" <= chr(code) <= "9":
            advance, left = digit_advance, 0  # digits keep one width for counters
        out += bytes([advance]) + bytes((r << left) & 0xFF for r in rows)
    return out


# ---------------------------------------------------------------- flat PNG placeholders

def png(width, height, rects):
    """Indexed PNG: each rect (x, y, w, h, colour) is a flat rectangle painted over the ones
    before it; the first covers the whole image.  Colour None is transparent."""
    def chunk(kind, data):
        return struct.pack(">I", len(data)) + kind + data + struct.pack(">I", zlib.crc32(kind + data))
    palette = []  # transparent first, if used, as tRNS gives it
    for rgb in [r[4] for r in rects if r[4] is None] + [r[4] for r in rects]:
        if rgb not in palette:
            palette.append(rgb)
    pixels = bytearray(width * height)
    for x, y, w, h, rgb in rects:
        for row in range(y, y + h):
            pixels[row * width + x:row * width + x + w] = bytes([palette.index(rgb)]) * w
    rows = b"".join(b"\0" + bytes(pixels[row * width:(row + 1) * width]) for row in range(height))
    plte = b"".join(bytes([(rgb or 0) >> 16, ((rgb or 0) >> 8) & 0xFF, (rgb or 0) & 0xFF]) for rgb in palette)
    trns = chunk(b"tRNS", b"\0") if None in palette else b""
    return (b"\x89PNG\r\n\x1a\n" + chunk(b"IHDR", struct.pack(">IIBBBBB", width, height, 8, 3, 0, 0, 0))
            + chunk(b"PLTE", plte) + trns + chunk(b"IDAT", zlib.compress(rows, 9)) + chunk(b"IEND", b""))


def cut(sx, sy, w, h, colours, down=False, per_line=127):
    """The frames Drawable (image, sx, sy, w, h, len(colours), down ? 16 : 15, per_line) cuts,
    one colour each."""
    rects = []
    for i, rgb in enumerate(colours):
        along, across = i % per_line, i // per_line
        rects.append((sx + (across if down else along) * w, sy + (along if down else across) * h, w, h, rgb))
    return rects


def fade(rgb, *factors):
    """rgb scaled by each factor, each channel capped at 255."""
    return [sum(min(255, int((rgb >> s & 0xFF) * f)) << s for s in (16, 8, 0)) for f in factors]


# Each game's pieces get their own colours, so that they stand out from the board's floor tiles
# and from each other; the frames of one animation differ in shade, so it is seen to play.
# Regions that the code cuts but never draws are left out where drawn regions overlap them:
# SnakeScreen's zero..threeDigitFrame (under numberFrames), BattleMode's blinkDrawable (under the
# arrows), decorA..CTile (under headSprites), effectDrawable (under wallTiles) and smallIcon0..3
# (under digitsDrawable).

# deluxesnake.png: SnakeScreen.loadSpriteFrames (the case 8 sizes of its static block), also
# GameScreen.createTagItem and onPreload.
MUSHROOMS = (0xE02828, 0xFF8000, 0xA040E0, 0x20C8E0)  # the four kinds of food
DELUXE = ([(0, 0, 64, 120, 0x000000)]
          + cut(0, 0, 6, 7, [0x20C040] * 6)                # bodyFrames: straight and corner pieces
          + cut(0, 7, 6, 7, [0x137A28] * 6)                # fullBodyFrames: body with food inside
          + cut(0, 14, 6, 7, [0x90E040, 0x6CB030] * 2)     # tailFrames: the tail, 2 frames a way
          + cut(0, 21, 6, 7, [0x90E040, 0x6CB030] * 2)
          # ... each with one clear row, the row drawn outside the cell area that eraseCell
          # repaints when the tail moves on: the bottom row left and right (drawn one row low),
          # the top row up and down (drawn one row high going up)
          + [(0, 20, 24, 1, None), (0, 21, 24, 1, None)]
          + [(24, 14, 6, 6, 0xC8C0A0),                     # dotFrame: dot (cells '.')
             (30, 14, 6, 7, 0xFFFFFF),                     # pillFrame: power pill (cells 'O')
             (24, 21, 6, 7, 0x1B3D2B),                     # floorFrame: floor without dot ('-')
             (36, 7, 21, 21, 0x0C251A)]                    # boardTileFrame: floor tile
          + cut(36, 0, 6, 7, [0xFF90D0, 0xA05080])         # sproutFrame: food about to sprout
          + sum((cut(10 * i, 28, 10, 10, [0xFFE020, 0xD8B800], down=True) for i in range(4)), [])  # headFrames
          + cut(0, 48, 10, 10, [0xFFF3A0] * 4)             # eatingHeadFrames: head about to eat
          + cut(40, 28, 6, 7, [0x7A7A86] * 16, per_line=2)  # rockFrame: rocks (cells 'X')
          + cut(52, 28, 10, 10, [0x2848FF, 0xE0E8FF, 0x2848FF, 0x6078FF], down=True)  # ghostFrames: ghosts
          # mushroomFrames: mushrooms sprouting (frames 0, 1), then blinking (2, 3)
          + sum((cut(0, 58 + 10 * t, 10, 10, fade(rgb, 0.35, 0.6, 1.3, 1.0)) for t, rgb in enumerate(MUSHROOMS)), [])
          + cut(0, 98, 10, 10, [0xFFFFFF, 0xC8C8C8, 0x969696, 0x646464, 0x323232])  # vanishFrame
          + cut(0, 108, 6, 7, [0xF8D700] * 10)             # numberFrames: digits of the score popups
          + cut(40, 84, 7, 7, [0xFF6A00, 0xFF8C20])        # arrowLeftFrame, arrowRightFrame
          + cut(40, 91, 7, 7, [0xFF4800, 0xFFAE40]))       # arrowUpFrame, arrowDownFrame

# snake.png: SnakeScreen2.loadSprites (case 8: cells of 7x7) on the board's 0xAACC99.
RETRO = ([(0, 0, 32, 24, 0x000000),
          (0, 0, 7, 7, 0x151A13),                          # bodyFrame: the snake (bodySprite)
          (21, 0, 7, 7, 0x6A4A20)]                         # swallowedFrame: a swallowed piece of food
         + cut(7, 0, 7, 7, [0xC02020, 0x801818])           # foodFrame: food, 2 frames
         + cut(28, 0, 4, 4, [0x151A13, 0x2A3526, 0x151A13, 0x2A3526], down=True)  # board corners
         + cut(0, 7, 7, 7, [0x151A13, 0x404A38, 0x6A7A5E, 0x8EA67C])  # fadeFrame: snake fading away
         + cut(0, 14, 5, 6, [0xFF6A00, 0xFF8C20, 0xFFAE40, 0xFF4800]))  # left, right, down, up arrows

# battlesnake.png: BattleMode.loadImages (case 8: cells of 6x6); enemy snakes (GridMover) use the
# alt* frames.
PLAYER, PLAYER_FED, PLAYER_HEAD = 0x2050D0, 0x103090, 0x00E0FF
ENEMY, ENEMY_FED, ENEMY_HEAD = 0xE07000, 0xA04800, 0xFF2000
BATTLE = ([(0, 0, 72, 80, 0x000000)]
          + cut(0, 0, 6, 6, [PLAYER] * 6)                  # bodySprites
          + cut(0, 6, 6, 6, [PLAYER_FED] * 6)              # fullBodySprites
          + cut(36, 0, 6, 6, [0xFF6A00, 0xFF8C20])         # arrowLeft, arrowRight
          + cut(36, 6, 6, 6, [0xFF4800, 0xFFAE40])         # arrowUp, arrowDown
          + [(48, 6, 18, 18, 0xB7D3A8)]                    # backgroundTile: floor
          + sum((cut(6 * i, 12, 6, 6, [0x6088F0, 0x4870E0], down=True) for i in range(4)), [])  # tailSprites
          + sum((cut(24 + 6 * i, 12, 6, 6, [PLAYER_HEAD, 0x00B0D0], down=True) for i in range(4)), [])  # headSprites
          + cut(0, 24, 6, 6, [0x90F4FF] * 4)               # eatingHeadSprites
          + cut(24, 24, 6, 6, [0xF8D700, 0xFFF070] * 2)    # foodDrawable: food
          + cut(48, 24, 6, 6, [0x5A4632] * 16, per_line=3)  # wallTiles: walls
          + cut(0, 30, 6, 6, [ENEMY] * 6)                  # altBodySprites
          + cut(36, 30, 6, 6, [0xFFFFFF, 0xD8D8D8, 0xFFFFFF, 0xB0B0B0], per_line=2)  # hatchDrawable: egg
          + cut(0, 36, 6, 6, [ENEMY_FED] * 6)              # altFullBodySprites
          + sum((cut(6 * i, 42, 6, 6, [0xF0A040, 0xD88830], down=True) for i in range(4)), [])  # altTailSprites
          + sum((cut(24 + 6 * i, 42, 6, 6, [ENEMY_HEAD, 0xC81800], down=True) for i in range(4)), [])  # altHeadSprites
          + cut(0, 54, 6, 6, [0xFF7050] * 4)               # altEatingHeadSprites
          + cut(24, 54, 6, 6, [0x605000, 0x8C7800, 0xB8A000, 0xE0C800])  # foodSpawnDrawable: food appearing
          + [(54, 54, 6, 6, 0x8020A0)]                     # spawnPointTile: generator
          + cut(0, 60, 6, 6, fade(PLAYER_HEAD, 1.0, 0.8, 0.6, 0.4, 0.2))  # burstDrawable
          + cut(30, 60, 6, 6, fade(ENEMY_HEAD, 1.0, 0.8, 0.6, 0.4, 0.2))  # altBurstDrawable
          + cut(0, 66, 6, 7, [0xF213FF] * 10))             # digitsDrawable

# name: (width, height, rects); sizes cover every region the code cuts from the image.
IMAGES = {
    "splash_1.png": (96, 48, [(0, 0, 96, 48, 0x339013)]),    # centred on black
    "splash_2.png": (120, 40, [(0, 0, 120, 40, 0xF8D700)]),  # top of a 0x008800 screen
    "menu_bg.png": (176, 220, [(0, 0, 176, 220, 0x339013)]),  # menu background, MicroEmulator's 176x220 screen
    # menu row: 2 frames of width x 12, stacked; the second is the focused row
    "options.png": (104, 24, [(0, 0, 104, 12, 0x0F3A06), (0, 12, 104, 12, 0xC87800)]),
    # 3 game cards of 64x88 side by side: Deluxe, Retro, Battle
    "buttons.png": (192, 88, cut(0, 0, 64, 88, [0xF8D700, 0xAACC99, 0xD040F0])),
    # 2x2 arrow tiles of 8x8 (GameScreen.onInit): left, right, up, down
    "arrows.png": (16, 16, cut(0, 0, 8, 8, [0xFF6A00, 0xFF8C20]) + cut(0, 8, 8, 8, [0xFF4800, 0xFFAE40])),
    "deluxesnake.png": (64, 120, DELUXE),  # SnakeScreen regions reach x 62, y 117
    "snake.png": (32, 24, RETRO),          # SnakeScreen2 regions reach x 32, y 20
    "battlesnake.png": (72, 80, BATTLE),   # BattleMode regions reach x 66, y 75
}


# ---------------------------------------------------------------- archives

def archive(entries):
    """entries: list of (name, bytes); equal data is stored once."""
    index_size = sum(2 + len(name) + 8 for name, _ in entries)
    data, where = b"", {}
    for _, blob in entries:
        if blob not in where:
            where[blob] = len(data)
            data += blob
    index = b""
    for name, blob in entries:
        record_end = len(index) + 2 + len(name) + 8
        index += struct.pack(">H", len(name)) + name.encode("ascii")
        index += struct.pack(">ii", index_size + where[blob] - record_end, len(blob))
    return index + data


SOUNDS = ["menu", "deluxe", "battle", "arp_down", "r_intro", "r_dead", "ui_nav", "ui_sel"]

# 19 x 19 maps, easy to hard, read by SnakeScreen (Deluxe) and BattleMode (Battle):
#   X  rock (Deluxe) / wall (Battle)
#   .  dot (Deluxe) / floor where food may appear (Battle)
#   -  floor without dots (Deluxe) / floor where no food appears (Battle)
#   O  power pill (Deluxe) / generator (Battle)
#   G  dot (Deluxe) / generator (Battle)
#   S  start: the snake's head, heading down, its body on the two cells above (kept '-')
# Both games wrap at the edges.  Levels 1..50 use map (level - 1) // 5; level 50 is "00.txt".
MAPS = """
-------------------
-------------------
--O.............O--
--.-------------.--
--.-.-.-.-.-.-.-.--
--.-------------.--
--.-.-.-.-.-.-.-.--
--.-------------.--
--.-.-.-.-.-.-.-.--
--.-------------.--
--.-.-.-.-.-.-.-.--
--.-------------.--
--.-------------.--
--.------S------.--
--.-------------.--
--.-.-.-.-.-.-.-.--
--.-------------.--
--...............--
-------------------

-------------------
-.......---.......-
-.XX..O.---.O..XX.-
-.XX.........G.XX.-
-.......---.......-
-.......---.......-
---.............---
---.-.-.-.-.-.-.---
---.............---
-.......---.......-
-.......---.......-
-.......---.......-
-.XX.....-.....XX.-
-.XX.....S.....XX.-
-.......---.......-
---.............---
---.-.-.-.-.-.-.---
---.............---
-------------------

XXXXXXXX---XXXXXXXX
X.................X
X.O.............O.X
X..XXXXX---XXXXX..X
X.................X
X.-.-.-.-.-.-.-.-.X
-.......-G-.......-
-.......---.......-
-.-.-.-.-.-.-.-.-.-
-.......---.......-
-.......---.......-
X.................X
X..XXXXX-.-XXXXX..X
X........S........X
X.-.-.-.-.-.-.-.-.X
X.................X
X.O.............O.X
X.................X
XXXXXXXX---XXXXXXXX

-------------------
-.......-.-.......-
-.O.....-X-.....O.-
-.......-X-.......-
-.......-X-.......-
---.....-X-.....---
-.-.-.-.-X-.-.-.-.-
-XXXXXX.-.-.XXXXXX-
-.......-G-.......-
-XXXXXX.-.-.XXXXXX-
-.-.-.-.---.-.-.-.-
---.......-.....---
-......G---.......-
-........S........-
-.......---.......-
-.......-X-.......-
-.O.....-X-.....O.-
-.......-.-.......-
-------------------

XXXXXXX-----XXXXXXX
X.....X.....X.....X
X.O...X.....X...O.X
X.....X..G..X.....X
X.................X
X.....X.....X.....X
XXX-XXX.....XXX-XXX
-.................-
-....G.......G....-
-.................-
XXX-XXX-----XXX-XXX
X.....X-----X.....X
X.....X-----X.....X
X........S........X
X.....X.....X.....X
X.O...X.....X...O.X
X.....X.....X.....X
X.....X.....X.....X
XXXXXXX-----XXXXXXX

-------------------
-.O.............O.-
-.................-
-XXXXXXXXX---XXXXX-
-.................-
-...G.........G...-
-----XXXXX---XXXXXX
-.................-
-.-.-.-.-.-.-.-.-.-
XXXXX---XXXXXXXXX--
-.................-
-........-........-
-..G.....-.....G..-
-........S........-
-.................-
-XXXXX---XXXXXXXXX-
-.................-
-.O.............O.-
-------------------

-------------------
-.................-
-.XXXXXXX-XXXXXXX.-
-.X.............X.-
-.X.O.........O.X.-
-.X..XXXX-XXXX..X.-
-.X..X.......X..X.-
-....X...G...X....-
-.X..X.......X..X.-
-.X..XXX---XXX..X.-
-.X.............X.-
-.X.G....-....G.X.-
-.X......-......X.-
-........S........-
-.X.............X.-
-.X.O.........O.X.-
-.XXXXXXX-XXXXXXX.-
-........G........-
-------------------

--.-.-.-.-.-.-.-.--
-.................-
-.O.X...X.X...X.O.-
-...X.G.X.X.G.X...-
-...X...X.X...X...-
-...X...X.X...X...-
-...X...X.X...X...-
-.................-
-.................-
XXX.XXX.XXX.XXX.XXX
-.................-
-...G....-....G...-
-........-........-
-........S........-
-...X...X.X...X...-
-...X...X.X...X...-
-.O.X...X.X...X.O.-
-...X...X.X...X...-
--.-.-.-.-.-.-.-.--

XXXXXXXXX-XXXXXXXXX
X.......X.X.......X
X.O.XXX.....XXX.O.X
X...X....G....X...X
X.X.X.XXX-XXX.X.X.X
X.X...X..G..X...X.X
X.XXX.X.....X.XXX.X
X.....X.X.X.X.....X
-.G.............G.-
X.XXX...X.X...XXX.X
X...X.XXX-XXX.X...X
X.X...X.....X...X.X
X.X.X.X..-..X.X.X.X
X.X.X....S....X.X.X
X...X.X.....X.X...X
X.XXX.XXX.XXX.XXX.X
X.O.............O.X
X.......X.X.......X
XXXXXXXXX-XXXXXXXXX

XXXXXXXX---XXXXXXXX
XO......X.X......OX
X.XXXX..X.X..XXXX.X
X.X..G........G.X.X
X.X.XXXX...XXXX.X.X
X......X...X......X
XXXX.X.X.G.X.X.XXXX
-....X.......X....-
-.XX.XXXX-XXXX.XX.-
-..G.....-.....G..-
-.XX.XXXX-XXXX.XX.-
-....X...-...X....-
XXXX.X...-...X.XXXX
X........S........X
X.X.XXXX...XXXX.X.X
X.X.....X.X.....X.X
X.XXXX..X.X..XXXX.X
XO......X.X......OX
XXXXXXXX---XXXXXXXX"""


def levels():
    maps = [m.strip().replace("\n", "") for m in MAPS.split("\n\n")]
    maps = [("\n".join(m[i:i + 19] for i in range(0, 361, 19)) + "\n").encode("ascii") for m in maps]
    entries = []
    for n in range(50):
        level = n if n else 50
        entries.append(("%02d.txt" % n, maps[(level - 1) // 5]))
    return archive(entries)


def main():
    os.makedirs(OUT, exist_ok=True)
    write("properties.txt", properties())
    # The games' text colours are those of GameScreen.getTextColors; a black outline keeps the text
    # legible on the light HUD band and on the dark dialog boxes alike.
    write("04b038px.gfnt", font(0xFFFFFF, 0x000000))     # menus, help
    write("fnt_dsnake_8px.gfnt", font(0xF8D700, 0x000000))  # Deluxe
    write("fnt_rsnake_8px.gfnt", font(0xB7D3A8, 0x000000))  # Retro
    write("fnt_bsnake_8px.gfnt", font(0xF213FF, 0x000000))  # Battle
    for name, (w, h, rects) in IMAGES.items():
        write(name, png(w, h, rects))
    write("audio.dat", archive([(name, b"") for name in SOUNDS]))
    write("levels.bin", levels())


if __name__ == "__main__":
    main()
