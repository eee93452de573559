/*
 * Writes two extra language files next to the test classes so the engine finds four languages,
 * moves the wheel to the second, Italian, and checks that FIRE loads its texts and that the intro
 * leads to a main menu using them.
 */
package AlnoNo;

import static org.junit.Assert.assertEquals;

import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;

import org.junit.Test;

public class LanguageTest {

    @Test
    public void theChosenLanguageIsLoadedAndTheIntroLeadsToTheMainMenu() throws Exception {
        // Two more language files, on the classpath only while this test runs.
        Path classes = Paths.get(LanguageTest.class.getResource("LanguageTest.class").toURI()).getParent().getParent();
        // The class file sits in AlnoNo, so two parents up is the classpath root, where both files
        // are written.
        Path third = Files.write(classes.resolve("lang03.txt"), "Language 3#3\r\n".getBytes());
        Path fourth = Files.write(classes.resolve("lang04.txt"), "Language 4#4\r\n".getBytes());
        try {
            Phone phone = new Phone();
            phone.waitScreen(12);
            // Four languages are counted here against two in StartTest, and a language's name is
            // the part before # on its file's first line.
            assertEquals(4, phone.game.eng.languageCount);
            assertEquals("Language 4", phone.game.languageNames[4]);
            phone.press(Phone.DOWN);
            assertEquals(2, phone.game.eng.language);
            phone.press(Phone.FIRE);
            assertEquals(4, phone.canvas.state);
            assertEquals("Gioca", phone.game.texts[1]);
            phone.waitScreen(2);
            assertEquals("Gioca", phone.game.menuItems[1]);
        } finally {
            Files.delete(third);
            // Deleted in finally so that later tests see only the two shipped languages.
            Files.delete(fourth);
        }
    }
}
