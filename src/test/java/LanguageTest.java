import static org.junit.Assert.*;

import org.junit.Test;

/** The test lang.txt lists zh, xx and en; there is no text__xx.txt. */
public class LanguageTest {
    @Test
    public void theLanguageFollowsTheLocaleOnTheFirstRunThenTheSavedIndex() throws Exception {
        GameScreen screen = Phone.start();
        assertEquals(2, GameScreen.languageCount);
        assertEquals("en", GameScreen.languageCodes[1]);
        assertEquals("English", GameScreen.languageNames[1]);
        // No microedition.locale: the first language.
        assertEquals(0, GameScreen.languageIndex);
        assertEquals("\u78ba\u5b9a", GameScreen.gameTexts[0]);

        System.setProperty("microedition.locale", "en-US");
        screen.initLanguage();
        assertEquals(1, GameScreen.languageIndex);
        assertEquals("OK", GameScreen.gameTexts[0]);
        assertEquals(9, GameScreen.gameTexts.length);
        assertEquals("\u8cfc\u8cb7", GameScreen.gameTexts[8]);

        System.setProperty("microedition.locale", "fr-FR");
        screen.initLanguage();
        assertEquals(0, GameScreen.languageIndex);

        // Once the save holds an index, it wins over the locale.
        System.setProperty("microedition.locale", "en-US");
        screen.saveLanguageIndex(0);
        screen.initLanguage();
        assertEquals(0, GameScreen.languageIndex);
        assertEquals("\u78ba\u5b9a", GameScreen.gameTexts[0]);
    }
}
