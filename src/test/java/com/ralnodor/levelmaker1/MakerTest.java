/*
 * Robolectric tests of the level maker. They press item buttons and send touches into a
 * seven-column grid, move between screens with the arrows and save under a typed name. They then
 * read the written text file and count its lines by prefix. The save helper grants the storage
 * permission first, and one test shows a save waiting for the permission result. Later tests
 * reopen a saved level by name in the maker and in the game to check the round trip.
 */
package com.ralnodor.levelmaker1;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.widget.CheckBox;
import android.widget.Spinner;
import android.widget.TextView;

import org.junit.Test;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.util.List;

public class MakerTest extends Host {

    private ArcadeMakerActivity maker(String level) {
        return open(ArcadeMakerActivity.class, level, R.id.arcade_maker_view);
    }

    /** Touches the middle of a grid cell of the current screen. */
    private static void place(ArcadeMakerActivity maker, int column, int row) {
        View grid = maker.findViewById(R.id.arcade_maker_view);
        // Cells are the grid's width divided by 7. For a width of 700 a cell is 100, so column 3,
        // row 1 is touched at (350, 150).
        int cell = grid.getLayoutParams().width / 7;
        long now = SystemClock.uptimeMillis();
        // Only ACTION_DOWN is sent, so placing must happen on the down event.
        grid.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN,
                column * cell + cell / 2F, row * cell + cell / 2F, 0));
        idle();
    }

    private static String screen(ArcadeMakerActivity maker) {
        return ((TextView) maker.findViewById(R.id.arcade_maker_current_screen)).getText().toString();
    }

    private static void toScreen(ArcadeMakerActivity maker, int screen) {
        // The "/" suffix keeps screen 1 from matching "12/16". The right arrow stops at the last
        // screen, so a screen number above the total loops forever.
        while (!screen(maker).startsWith(screen + "/")) {
            click(maker, R.id.arcade_maker_arrow_right);
        }
    }

    private static File save(ArcadeMakerActivity maker, String name) {
        // The permission is granted before the click, so the save writes at once instead of
        // waiting for a permission result.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
        click(maker, R.id.arcade_maker_save_button);
        enterName(name);
        // The expected file name is the name lowercased, with every character outside a-z and 0-9
        // turned into "_". For example, "My Level" becomes my_level.txt and "Trip" becomes
        // trip.txt.
        return new File(levelsFolder(), name.toLowerCase().replaceAll("[^a-z0-9]", "_") + ".txt");
    }

    @Test
    public void itemsArePlacedOnTheGridAndWrongPlacesAreRefused() throws Exception {
        ArcadeMakerActivity maker = maker(null);
        place(maker, 3, 1);
        assertEquals(string(R.string.no_item_selected), toast());

        click(maker, R.id.arcade_maker_enemy_01);
        place(maker, 1, 1);
        assertEquals(string(R.string.item_wrong_location), toast());
        // Clearing the last toast lets the null check prove that the accepted placement shows no
        // toast.
        ShadowToast.reset();
        place(maker, 2, 1);
        assertNull(toast());
        click(maker, R.id.arcade_maker_enemy_boss);
        place(maker, 4, 4);
        assertEquals(string(R.string.boss_wrong_location), toast());
        click(maker, R.id.arcade_maker_coin);
        place(maker, 4, 5);
        // The blank erases the coin just placed at (4, 5), which is why no "4;" line is saved.
        click(maker, R.id.arcade_maker_blank);
        place(maker, 4, 5);

        toScreen(maker, 8);
        click(maker, R.id.arcade_maker_enemy_boss);
        place(maker, 2, 2);
        click(maker, R.id.arcade_maker_obstacle_02);
        // On screen 8, obstacle_02 is refused in column 6 and then accepted in column 5.
        place(maker, 6, 3);
        assertEquals(string(R.string.item_wrong_location), toast());
        place(maker, 5, 3);

        String level = read(save(maker, "rules"));
        assertEquals(1, lines(level, "0;0;"));
        assertEquals(1, lines(level, "1;1;"));
        assertEquals(0, lines(level, "4;"));
        assertEquals(1, lines(level, "5;"));

        click(maker, R.id.arcade_maker_blank);
        place(maker, 6, 0);
        // The second save under "rules" overwrites the first without a refusal. After blanking (6,
        // 0) on screen 8, the file has no "5;" line.
        assertEquals(0, lines(read(save(maker, "rules")), "5;"));
    }

    @Test
    public void arrowsSizeAndFireSettingShapeTheLevel() throws Exception {
        ArcadeMakerActivity maker = maker(null);
        assertEquals("1/8", screen(maker));
        click(maker, R.id.arcade_maker_arrow_right);
        assertEquals("2/8", screen(maker));
        // Left is pressed twice from screen 2, and the second press leaves screen 1 unchanged.
        click(maker, R.id.arcade_maker_arrow_left);
        click(maker, R.id.arcade_maker_arrow_left);
        assertEquals("1/8", screen(maker));
        ((Spinner) maker.findViewById(R.id.arcade_maker_level_size_list)).setSelection(2);
        idle();
        // Choosing size entry 2 makes 24 screens and goes back to screen 1.
        assertEquals("1/24", screen(maker));
        toScreen(maker, 24);
        click(maker, R.id.arcade_maker_arrow_right);
        assertEquals("24/24", screen(maker));
        // The checkbox starts checked, so this click turns fire off. Fire off is also what
        // madeLevel uses for its "without fire" level and what the edit test reads back.
        click(maker, R.id.arcade_maker_hero_can_fire);

        String level = read(save(maker, "long"));
        assertEquals(0, lines(level, "2;"));
        assertEquals(1, lines(level, "3;14315;"));
    }

    @Test
    public void saveAsksForStorageThenWritesListsAndResetsTheLevel() throws Exception {
        // A stored high score of 9 shows that saving resets the name's score to 0.
        prefs().edit().putInt("HIGHSCORE_My Level", 9).apply();
        ArcadeMakerActivity maker = maker(null);
        // The permission is not granted yet, so the save only asks for it and the file stays
        // absent.
        click(maker, R.id.arcade_maker_save_button);
        enterName("My Level");
        assertEquals(Manifest.permission.WRITE_EXTERNAL_STORAGE, shadowOf(maker).getLastRequestedPermission().requestedPermissions[0]);
        File file = new File(levelsFolder(), "my_level.txt");
        assertFalse(file.exists());

        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
        // The grant answer with request code 1 completes the pending save under the name typed
        // before.
        maker.onRequestPermissionsResult(1, new String[] {Manifest.permission.WRITE_EXTERNAL_STORAGE},
                new int[] {PackageManager.PERMISSION_GRANTED});
        // A new, empty level with default settings saves as exactly these two lines.
        assertEquals("2;2;2;2;\n3;4715;3;3;\n", read(file));
        assertTrue(prefs().getStringSet("LEVELS", null).contains("My Level"));
        assertEquals(0, prefs().getInt("HIGHSCORE_My Level", -1));
    }

    @Test
    public void saveRefusesAnEmptyOrDemoName() {
        ArcadeMakerActivity maker = maker(null);
        // The helper grants the permission, so these refusals come from the name checks alone. A
        // blank name trims to empty, and "Level 7 Boss " trims to a demo name.
        save(maker, " ");
        assertEquals(string(R.string.level_name_must_not_be_empty), toast());
        save(maker, "Level 7 Boss ");
        assertEquals(string(R.string.cannot_overwrite_demo_level), toast());
        // Neither refusal even creates the levels folder.
        assertFalse(levelsFolder().exists());
    }

    /** A 16-screen level without fire, with items on the first, a middle and the last screen. */
    private File madeLevel() {
        ArcadeMakerActivity maker = maker(null);
        ((Spinner) maker.findViewById(R.id.arcade_maker_level_size_list)).setSelection(1);
        idle();
        click(maker, R.id.arcade_maker_hero_can_fire);
        // Each row is {item button, screen, column, row}.
        int[][] items = {{R.id.arcade_maker_enemy_03, 1, 6, 0}, {R.id.arcade_maker_obstacle_01, 1, 2, 6},
            {R.id.arcade_maker_enemy_05, 9, 0, 3}, {R.id.arcade_maker_coin, 9, 6, 4},
            {R.id.arcade_maker_enemy_02, 16, 5, 5}, {R.id.arcade_maker_enemy_boss, 16, 6, 3}};
        for (int[] item : items) {
            toScreen(maker, item[1]);
            click(maker, item[0]);
            place(maker, item[2], item[3]);
        }
        return save(maker, "Trip");
    }

    @Test
    public void editingReadsASavedLevelBackOntoTheGrid() throws Exception {
        String saved = read(madeLevel());
        // Opening the maker with the name "Trip" loads the trip.txt saved above.
        ArcadeMakerActivity editor = maker("Trip");
        assertEquals("1/16", screen(editor));
        assertEquals(1, ((Spinner) editor.findViewById(R.id.arcade_maker_level_size_list)).getSelectedItemPosition());
        assertFalse(((CheckBox) editor.findViewById(R.id.arcade_maker_hero_can_fire)).isChecked());
        View grid = editor.findViewById(R.id.arcade_maker_view);
        // The finish line read back lies at x = 6 × width / 7, the left edge of column 6.
        assertEquals(6 * grid.getLayoutParams().width / 7, (Float) get(get(grid, "finishLine"), "x"), 0F);
        // Saving the unchanged level again must reproduce the same text, so loading and saving
        // keep every line.
        assertEquals(saved, read(save(editor, "Trip")));
        // The 7 lines are one per placed item (6) plus the "3;" line. There is no "2;" line
        // because fire is off.
        assertEquals(7, saved.lines().count());
    }

    @Test
    public void aSavedLevelPlaysWithTheSameItems() throws Exception {
        madeLevel();
        ArcadeActivity game = open(ArcadeActivity.class, "Trip", R.id.arcade_view);
        click(game, R.id.arcade_start_button);
        ArcadeView view = game.findViewById(R.id.arcade_view);
        // The 3 enemies are enemy_03, enemy_05 and enemy_02; the boss is held apart from the
        // enemies list.
        assertEquals(3, ((List<?>) get(view, "enemies")).size());
        assertEquals(1, ((List<?>) get(view, "obstacles")).size());
        assertEquals(1, ((List<?>) get(view, "coins")).size());
        assertTrue(get(view, "boss") != null);
        assertFalse(view.getThread().heroCanFire());
        Object finishLine = get(view, "finishLine");
        // The expected x is a level value scaled from 600 units to the view's width, with a
        // tolerance of 1 pixel.
        assertEquals(9515 * view.getLayoutParams().width / 600F, (Float) get(finishLine, "x"), 1F);
    }

    @Test
    public void everyDemoLevelOpensInTheMakersGrid() throws Exception {
        for (String name : MainActivity.demoLevels) {
            String demo = demoLevel(name);
            // Each demo's text is copied into the levels folder under its name with spaces turned
            // into "_", so the maker can open it by name.
            ownLevel(name.replace(' ', '_'), demo);
            // Every demo is saved as "copy", overwriting the copy from the previous round.
            String copy = read(save(maker(name), "copy"));
            for (String type : new String[] {"0;", "1;", "2;", "4;", "5;"}) {
                assertEquals(name + " " + type, lines(demo, type), lines(copy, type));
            }
            // The first "3;" line must match exactly, while the other line types are only compared
            // by count.
            assertEquals(demo.lines().filter(line -> line.startsWith("3;")).findFirst(),
                    copy.lines().filter(line -> line.startsWith("3;")).findFirst());
            destroySurfaces();
        }
    }

    @Test
    public void backLeavesTheMakerAndFreesItsSounds() throws Exception {
        ArcadeMakerActivity maker = maker(null);
        maker.onBackPressed();
        assertTrue(maker.isFinishing());
        // The test drives the rest of the activity's lifecycle so the maker gets to release its
        // three sounds.
        opened.pause().stop().destroy();
        assertReleased(maker, "playerOK", "playerKO", "playerFire");
    }

    @Test
    public void emailSharesTheSavedFileThroughTheProvider() throws Exception {
        ArcadeMakerActivity fresh = maker(null);
        click(fresh, R.id.arcade_maker_email_button);
        // A level not yet saved or opened from a file gives a toast and starts no activity.
        assertEquals(string(R.string.you_have_not_saved_yet), toast());
        assertNull(shadowOf(fresh).getNextStartedActivity());

        ownLevel("shared", "3;4715;3;3;\n");
        ArcadeMakerActivity maker = maker("shared");
        click(maker, R.id.arcade_maker_email_button);
        Intent chooser = shadowOf(maker).getNextStartedActivity();
        assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
        Intent send = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_SEND, send.getAction());
        Uri file = send.getParcelableExtra(Intent.EXTRA_STREAM);
        assertEquals("com.ralnodor.levelmaker1.provider", file.getAuthority());
        assertTrue(file.getPath().endsWith("/shared.txt"));
    }
}
