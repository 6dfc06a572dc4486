/*
 * Robolectric tests of the level list screen. It has a demo grid whose cells show lock state, high
 * score and an animation on the next playable level, a sorted list of own levels, and buttons to
 * create or import a level. Taps go through the adapters' own row views, and the started intent is
 * read back. Imports are fed through onActivityResult and then the name dialog, using Host's
 * enterName.
 */
package com.ralnodor.levelmaker1;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.view.View;
import android.widget.AdapterView;
import android.widget.GridView;
import android.widget.ListView;
import android.widget.TextView;

import org.junit.Test;

import java.io.File;
import java.util.Arrays;
import java.util.TreeSet;

public class LevelsTest extends Host {

    private ArcadeLevelsActivity levels() {
        // No level extra and no surface view id, since the list screen has no game surface.
        return open(ArcadeLevelsActivity.class, (String) null, 0);
    }

    /**
     * Builds the row the adapter would show and clicks it. Returns the next started activity, or
     * null when the tap started none, as with a locked level.
     */
    private static Intent tap(Activity activity, AdapterView<?> list, int position) {
        View row = list.getAdapter().getView(position, null, list);
        list.performItemClick(row, position, 0);
        idle();
        return shadowOf(activity).getNextStartedActivity();
    }

    @Test
    public void demoGridOpensUnlockedLevelsRefusesLockedOnesAndPulsesTheNext() {
        // An unlocked count of 1 means level 1 is done and level 2 is next. The first cell must
        // show score 7 with no animation, the second must pulse, and the third is locked, showing
        // only its number 3.
        prefs().edit().putInt("UNLOCKED_DEMO_LEVEL", 1).putInt("HIGHSCORE_level 1 easy", 7).apply();
        ArcadeLevelsActivity levels = levels();
        GridView grid = levels.findViewById(R.id.demo_levels);
        assertEquals(12, grid.getAdapter().getCount());
        View first = grid.getAdapter().getView(0, null, grid);
        assertEquals("7", ((TextView) first.findViewById(R.id.main_item_level_score)).getText().toString());
        assertNull(first.findViewById(R.id.main_item_level_title).getAnimation());
        View next = grid.getAdapter().getView(1, null, grid);
        assertNotNull(next.findViewById(R.id.main_item_level_title).getAnimation());
        View locked = grid.getAdapter().getView(2, null, grid);
        assertEquals("3", ((TextView) locked.findViewById(R.id.main_item_level_inactive_title)).getText().toString());

        Intent game = tap(levels, grid, 1);
        assertEquals(ArcadeActivity.class.getName(), game.getComponent().getClassName());
        assertEquals("level 2 easy", game.getStringExtra("LEVEL"));
        assertNull(tap(levels, grid, 2));
        assertEquals(string(R.string.demo_level_locked), toast());
    }

    @Test
    public void myLevelsAreListedSortedAndOpenTheGame() {
        // Stored out of order; the list must show alpha first and open zeta from row 1.
        prefs().edit().putStringSet("LEVELS", new TreeSet<>(Arrays.asList("zeta", "alpha"))).apply();
        ArcadeLevelsActivity levels = levels();
        ListView list = levels.findViewById(R.id.my_levels);
        assertEquals("alpha", list.getAdapter().getItem(0));
        assertEquals("zeta", ((TextView) list.getAdapter().getView(1, null, list)).getText().toString());
        assertEquals("zeta", tap(levels, list, 1).getStringExtra("LEVEL"));
    }

    @Test
    public void createOpensTheMakerAndLoadImportsALevelIntoTheList() throws Exception {
        ArcadeLevelsActivity levels = levels();
        click(levels, R.id.levels_create_button);
        assertEquals(ArcadeMakerActivity.class.getName(), shadowOf(levels).getNextStartedActivity().getComponent().getClassName());
        click(levels, R.id.levels_load_button);
        // Load asks for a file with request code 0, the code fed to onActivityResult below.
        assertEquals(0, shadowOf(levels).getNextStartedActivityForResult().requestCode);

        levels.onActivityResult(0, Activity.RESULT_OK, MainMenuTest.picked());
        // The name Imported! must be kept as typed in prefs and in the list, while its file
        // becomes imported_.txt.
        enterName("Imported!");
        assertEquals(MainMenuTest.LEVEL, read(new File(levelsFolder(), "imported_.txt")));
        assertEquals(0, prefs().getInt("HIGHSCORE_Imported!", -1));
        // Read through opened, which Host keeps on the current instance even after a recreate.
        ListView list = opened.get().findViewById(R.id.my_levels);
        assertEquals("Imported!", list.getAdapter().getItem(0));
    }

    @Test
    public void loadRefusesAnEmptyNameADemoNameAndAnExistingFile() throws Exception {
        ArcadeLevelsActivity levels = levels();
        levels.onActivityResult(0, Activity.RESULT_OK, MainMenuTest.picked());
        enterName("");
        assertEquals(string(R.string.level_name_must_not_be_empty), toast());
        // A leading space and a different case must still be refused as the name of a demo level.
        enterName(" level 12 LONG");
        assertEquals(string(R.string.cannot_overwrite_demo_level), toast());
        File existing = ownLevel("taken", "mine");
        // Taken must clash with the existing taken.txt. The file keeps its content and nothing is
        // added to LEVELS.
        enterName("Taken");
        assertEquals(string(R.string.file_already_exists) + "/Download/LevelMaker1/", toast());
        assertEquals("mine", read(existing));
        assertTrue(prefs().getStringSet("LEVELS", new TreeSet<>()).isEmpty());
    }
}
