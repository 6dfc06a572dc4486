/*
 * Robolectric tests of the main menu. Each test opens MainActivity with no level, presses one
 * button and checks the intent it starts. The import tests send a file back through
 * onActivityResult, type a name and then check the copied file, the "LEVELS" set, the reset high
 * score and the toast.
 */
package com.ralnodor.levelmaker1;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;

import org.junit.Test;
import org.robolectric.shadows.ShadowActivity;

import java.io.File;
import java.io.FileWriter;
import java.io.IOException;

public class MainMenuTest extends Host {

    /**
     * Two level lines are written into the picked file, and the copy is compared with them
     * character for character.
     */
    static final String LEVEL = "3;300;3;3;\n4;100;300;4;\n";

    private MainActivity menu() {
        // The cast fixes the level argument as a String, and null opens the menu with no level.
        return open(MainActivity.class, (String) null, 0);
    }

    /** The file that the phone's file picker hands back. */
    static Intent picked() throws IOException {
        // The temp file lies outside the levels folder, so the copy asserted later can only come
        // from reading the returned URI.
        File file = File.createTempFile("picked", ".txt");
        try (FileWriter writer = new FileWriter(file)) {
            writer.write(LEVEL);
        }
        return new Intent().setData(Uri.fromFile(file));
    }

    @Test
    public void playOpensTheLevelsScreen() {
        MainActivity menu = menu();
        click(menu, R.id.main_play_button);
        assertEquals(ArcadeLevelsActivity.class.getName(), shadowOf(menu).getNextStartedActivity().getComponent().getClassName());
    }

    @Test
    public void createOpensTheMakerOnANewLevel() {
        MainActivity menu = menu();
        click(menu, R.id.main_create_button);
        Intent started = shadowOf(menu).getNextStartedActivity();
        assertEquals(ArcadeMakerActivity.class.getName(), started.getComponent().getClassName());
        assertNull(started.getStringExtra("LEVEL"));
    }

    @Test
    public void loadCopiesThePickedFileUnderTheNameGiven() throws Exception {
        MainActivity menu = menu();
        click(menu, R.id.main_load_button);
        // The load button starts a chooser for a result, with request code 0, wrapping an
        // ACTION_GET_CONTENT intent.
        ShadowActivity.IntentForResult request = shadowOf(menu).getNextStartedActivityForResult();
        assertEquals(0, request.requestCode);
        assertEquals(Intent.ACTION_CHOOSER, request.intent.getAction());
        assertEquals(Intent.ACTION_GET_CONTENT, request.intent.<Intent>getParcelableExtra(Intent.EXTRA_INTENT).getAction());

        // No picker runs under Robolectric, so the test sends the result itself, using the same
        // request code 0.
        menu.onActivityResult(0, Activity.RESULT_OK, picked());
        // The padded name " My Import " is trimmed to "My Import" for the prefs entries and the
        // toast, and lowercased with the space turned into "_" for the file name my_import.txt.
        enterName(" My Import ");
        assertEquals(LEVEL, read(new File(levelsFolder(), "my_import.txt")));
        assertTrue(prefs().getStringSet("LEVELS", null).contains("My Import"));
        // A default of -1 tells an absent key apart from the 0 that the import writes.
        assertEquals(0, prefs().getInt("HIGHSCORE_My Import", -1));
        assertEquals(string(R.string.level_created) + " - My Import", toast());
    }

    @Test
    public void loadRefusesAnEmptyNameADemoNameAndAnExistingFile() throws Exception {
        MainActivity menu = menu();
        // One picked file is offered under three names in turn, and each name is refused with its
        // own toast.
        menu.onActivityResult(0, Activity.RESULT_OK, picked());
        enterName("  ");
        assertEquals(string(R.string.level_name_must_not_be_empty), toast());
        enterName("Level 1 Easy");
        assertEquals(string(R.string.cannot_overwrite_demo_level), toast());
        File existing = ownLevel("taken", "mine");
        enterName("taken");
        assertEquals(string(R.string.file_already_exists) + "/Download/LevelMaker1/", toast());
        // The existing file still holds "mine", so the refusal comes before any write.
        assertEquals("mine", read(existing));
        // The "LEVELS" key is absent, so no refused name was listed.
        assertFalse(prefs().contains("LEVELS"));
    }

    @Test
    public void rateOpensTheStorePage() {
        MainActivity menu = menu();
        click(menu, R.id.main_rate_btn);
        Intent started = shadowOf(menu).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, started.getAction());
        assertEquals("market://details?id=com.ralnodor.levelmaker1", started.getDataString());
    }
}
