/*
 * Checks GameEngine on its own, beside one emulator that supplies the canvas used for key names:
 * archive lookup and palette recolouring of the PNG bytes in readBuffer, the CRC rewritten after a
 * recoloured PLTE chunk, CRLF text reading, field splitting and word wrapping, and settings and
 * key bindings round-tripping through the record store.
 */
package AlnoNo;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;

import java.awt.image.BufferedImage;
import java.awt.image.IndexColorModel;
import java.io.ByteArrayOutputStream;
import java.nio.charset.StandardCharsets;
import java.util.Arrays;
import java.util.zip.CRC32;

import javax.imageio.ImageIO;

import javax.microedition.lcdui.Image;

import org.junit.BeforeClass;
import org.junit.Test;

public class EngineTest {

    static Phone phone;
    /**
     * JUnit builds a new instance for each test, so each test method gets a fresh engine.
     */
    GameEngine eng = new GameEngine();

    @BeforeClass
    public static void startHost() {
        phone = new Phone();
        phone.waitScreen(12);
    }

    @Test
    public void theArchiveFindsEntriesByBaseNameAndRecoloursTheirPalette() {
        eng.openArchive("/resources.res");
        // The resource archive is expected to hold 19 named entries.
        assertEquals(19, eng.archiveNames.length);
        // Lookup by full path returns raw PNG bytes, checked by the signature; an unknown name
        // gives null.
        byte[] png = eng.readArchiveEntry("/pics/cars/kart2.png");
        assertArrayEquals(new byte[] {(byte) 0x89, 'P', 'N', 'G'}, Arrays.copyOf(png, 4));
        assertNull(eng.readArchiveEntry("/pics/cars/missing.png"));

        // After setKartColor(2), loading kart2 with the engine palette leaves the patched PNG in
        // readBuffer; bytes 33 to 35 of the PLTE data are palette entry 11 (33 / 3), expected as
        // 200, 20, 10.
        eng.setKartColor(2);
        Image image = eng.loadRecoloredImage("/pics/cars/kart2", eng.palette, true, false);
        assertNotNull(image);
        assertEquals(32, image.getWidth());
        // ISO_8859_1 maps each byte to exactly one char, so indexOf gives a byte offset; the 4
        // added skips the chunk name.
        int plte = new String(eng.readBuffer, StandardCharsets.ISO_8859_1).indexOf("PLTE") + 4;
        assertEquals(200, eng.readBuffer[plte + 33] & 0xff);
        assertEquals(20, eng.readBuffer[plte + 34] & 0xff);
        assertEquals(10, eng.readBuffer[plte + 35] & 0xff);
    }

    @Test
    public void aPaletteOf48ColoursIsRecolouredWholeAndItsChecksumWrittenAfterIt() throws Exception {
        // A 48-entry all-black palette has 144 colour bytes, so the whole table must end up
        // replaced by the 144 bytes of value 200.
        IndexColorModel black = new IndexColorModel(8, 48, new byte[48], new byte[48], new byte[48]);
        ByteArrayOutputStream png = new ByteArrayOutputStream();
        ImageIO.write(new BufferedImage(4, 4, BufferedImage.TYPE_BYTE_INDEXED, black), "png", png);
        eng.readBuffer = png.toByteArray();
        byte[] colors = new byte[144];
        Arrays.fill(colors, (byte) 200);
        // The name is empty because the PNG bytes are placed in readBuffer beforehand.
        assertNotNull(eng.loadRecoloredImage("", colors, false, false));
        int plte = new String(eng.readBuffer, StandardCharsets.ISO_8859_1).indexOf("PLTE") + 4;
        assertArrayEquals(colors, Arrays.copyOfRange(eng.readBuffer, plte, plte + 144));
        CRC32 crc = new CRC32();
        // The CRC covers the 4-byte chunk name plus the 144 palette bytes, 148 in all, and must
        // sit big-endian in the 4 bytes right after them.
        crc.update(eng.readBuffer, plte - 4, 148);
        assertEquals(crc.getValue(), ((long) eng.readBuffer[plte + 144] & 0xff) << 24 | (eng.readBuffer[plte + 145] & 0xff) << 16
                | (eng.readBuffer[plte + 146] & 0xff) << 8 | eng.readBuffer[plte + 147] & 0xff);
    }

    @Test
    public void textLinesEndInCrLfSplitIntoFieldsAndWrapAtTheWidth() {
        eng.openResource("/lang01.txt");
        // readLine returns each line without its CRLF ending.
        assertEquals("English#1", eng.readLine());
        assertEquals("Play", eng.readLine());
        eng.closeResource();
        // getField counts fields from 1; asking past the last field gives an empty string, and a
        // negative index returns the whole line.
        assertEquals("1", eng.getField("English#1", 2, '#'));
        assertEquals("30", eng.getField("10 20 30", 3, ' '));
        assertEquals("", eng.getField("10 20 30", 4, ' '));
        assertEquals("a#b", eng.getField("a#b", -1, '#'));

        String[] lines = new String[70];
        eng.graphics = Image.createImage(8, 8).getGraphics();
        // A graphics context and a font are set before loadText, whose wrapping is checked against
        // textWidth below.
        eng.setFont(0, 0, 8);
        assertEquals("Sul podio!", eng.loadText("/lang02.txt", 56, 1, lines, 0, 320));
        assertEquals(56, eng.lastLine);

        // A width one pixel short of "for your phone" forces a break after "for your ", which
        // keeps its trailing space, and moves "phone." to the next line.
        assertEquals("", eng.loadText("/about01.txt", -1, -1, lines, 0, eng.textWidth("for your phone") - 1));
        assertEquals("for your ", lines[1]);
        assertEquals("phone.", lines[2]);
        assertEquals("Kart racing", lines[0]);
        // A file whose last line has no line ending still yields that line.
        assertEquals("Last", eng.loadText("/nonewline.txt", 1, -1, lines, 0, 320));
    }

    @Test
    public void settingsAndKeysRoundTripThroughTheRecordStore() {
        // Settings are stored by name, and a missing name returns the given default, here 7.
        eng.writeSetting("Level", 5);
        assertEquals(5, eng.readSetting("Level", 3));
        assertEquals(7, eng.readSetting("Nothing", 7));

        eng.canvas = phone.canvas;
        eng.loadKeys();
        // Default bindings: accelerate is -1, the UP code, and action is 53.
        assertEquals(-1, eng.keyAccelerate);
        assertEquals(53, eng.keyAction);
        eng.keyLeft = 49;
        eng.keyAction = 35;
        eng.saveKeys();
        // Clearing the fields before loadKeys shows the values come back from the store; keyBrake,
        // never changed, keeps its default -2, and keyNames[3] follows the new left key.
        eng.keyLeft = 0;
        eng.keyAction = 0;
        eng.loadKeys();
        assertEquals(49, eng.keyLeft);
        assertEquals(35, eng.keyAction);
        assertEquals(-2, eng.keyBrake);
        assertEquals(phone.canvas.getKeyName(49), eng.keyNames[3]);
    }
}
