/*
 * Robolectric tests of the arcade game screen, built on Host. Each test opens ArcadeActivity on a
 * level, clicks its buttons or touches its views, and lets the game thread run on wall-clock time
 * through runUntil. Results are read from view visibility, private fields fetched by reflection,
 * shared preferences, toasts, dialogs and started intents. Own levels are written as text files
 * first, while demo levels come from res/raw. Some tests set private fields, such as screenSpeed
 * or the finish line's x, to reach a state without playing to it.
 */
package com.ralnodor.levelmaker1;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.content.Intent;
import android.media.MediaPlayer;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.widget.CheckBox;
import android.widget.TextView;

import org.junit.Test;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowMediaPlayer;

import java.util.Collections;
import java.util.List;
import java.util.Set;
import java.util.TreeSet;

public class GameTest extends Host {

    /**
     * Sends only a down event and never the up, so the finger counts as held. idle then delivers
     * whatever that down left due on the main looper.
     */
    private static void touch(View view, float x, float y) {
        long now = SystemClock.uptimeMillis();
        view.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, x, y, 0));
        idle();
    }

    private static String text(ArcadeActivity game, int id) {
        return ((TextView) game.findViewById(id)).getText().toString();
    }

    /**
     * The game thread of the arcade view, which answers for the score, the running state and
     * whether the hero can fire.
     */
    private static ArcadeView.GameThread thread(ArcadeActivity game) {
        return ((ArcadeView) game.findViewById(R.id.arcade_view)).getThread();
    }

    private ArcadeActivity play(String level) {
        // open creates the game surface before the first layout, so the start click below finds a
        // surface to draw on.
        ArcadeActivity game = open(ArcadeActivity.class, level, R.id.arcade_view);
        click(game, R.id.arcade_start_button);
        return game;
    }

    /**
     * Plays a level whose items don't scroll, so that what the game checks frame by frame (a coin
     * at the ship, an enemy in front of the gun) waits however slowly the machine draws.
     */
    private ArcadeActivity playStill(String level) throws Exception {
        ArcadeActivity game = open(ArcadeActivity.class, level, R.id.arcade_view);
        View view = game.findViewById(R.id.arcade_view);
        // Set before start, so even the first frame uses zero scroll. The field is found by
        // walking up the view's class chain.
        field(view, "screenSpeed").set(view, 0F);
        click(game, R.id.arcade_start_button);
        return game;
    }

    @Test
    public void startPauseAndRestartRunTheLevel() throws Exception {
        ArcadeActivity game = play("level 3 normal");
        ArcadeView view = game.findViewById(R.id.arcade_view);
        // level 3 normal is expected to start running with a gun and a single life.
        assertTrue(thread(game).isGameRunningOrPaused());
        assertTrue(visible(game, R.id.arcade_pause_button));
        assertTrue(visible(game, R.id.arcade_fire_button));
        assertEquals("1", text(game, R.id.arcade_lives));

        // Pausing brings the start button back; restart then sets gameRunning again and shows the
        // pause button in its place.
        click(game, R.id.arcade_pause_button);
        assertTrue((Boolean) get(view, "gamePaused"));
        assertTrue(visible(game, R.id.arcade_start_button));
        click(game, R.id.arcade_restart);
        assertTrue((Boolean) get(view, "gameRunning"));
        assertTrue(visible(game, R.id.arcade_pause_button));

        // The check is for INVISIBLE exactly, so a fire button set to GONE would fail it.
        ArcadeActivity noGun = play("level 2 easy");
        assertEquals(View.INVISIBLE, noGun.findViewById(R.id.arcade_fire_button).getVisibility());
    }

    @Test
    public void everyDemoLevelStartsWithTheItemsOfItsFile() throws Exception {
        // File lines are counted by their leading type: 0; enemies, 1; obstacles, 4; coins. One 5;
        // line means a boss, and one 2; line means the hero can fire. For example, a file with
        // three lines starting 4; must give three coins.
        for (String name : MainActivity.demoLevels) {
            String demo = demoLevel(name);
            ArcadeActivity game = play(name);
            ArcadeView view = game.findViewById(R.id.arcade_view);
            assertEquals(name, lines(demo, "0;"), ((List<?>) get(view, "enemies")).size());
            assertEquals(name, lines(demo, "1;"), ((List<?>) get(view, "obstacles")).size());
            assertEquals(name, lines(demo, "4;"), ((List<?>) get(view, "coins")).size());
            assertEquals(name, lines(demo, "5;") == 1, get(view, "boss") != null);
            assertEquals(name, lines(demo, "2;") == 1, thread(game).heroCanFire());
            // Ending this level's game thread here keeps threads from piling up over all demo
            // levels. The @After call then finds the list already empty.
            destroySurfaces();
        }
    }

    @Test
    public void joystickSteersTheShipOverTheFinishLineAndTheWinKeepsTheHighScore() throws Exception {
        // One 3; line and one 4; coin line. The coin must be taken while the ship is still, so the
        // score reaches 1 before the joystick moves.
        ownLevel("short", "3;300;3;3;\n4;20;300;4;\n");
        ArcadeActivity game = playStill("short");
        assertTrue(runUntil(() -> thread(game).getScore() == 1));
        View joystick = game.findViewById(R.id.arcade_joystick);
        // Touching the right edge at mid-height puts the knob at x = width/2, y = 0. The listener
        // then gets angle 90, distance 100 (clamped to the base radius), and direction
        // (90+22)/45%8+1 = 3 at once.
        touch(joystick, joystick.getWidth(), joystick.getHeight() / 2F);

        // The win is seen through the stored high score, under HIGHSCORE_ plus the level name. It
        // is polled because the game thread writes it on its own schedule.
        assertTrue(runUntil(() -> prefs().getInt("HIGHSCORE_short", 0) == 1));
        assertEquals("1", text(game, R.id.arcade_highscore));
        assertTrue(visible(game, R.id.arcade_start_button));
    }

    @Test
    public void joystickLetGoStopsTheShip() throws Exception {
        ArcadeActivity game = play("level 2 easy");
        Object hero = get(game.findViewById(R.id.arcade_view), "hero");
        JoystickView joystick = game.findViewById(R.id.arcade_joystick);
        // The top centre gives knobX 0 and knobY -height/2, so atan2(0, height/2) is angle 0 and
        // the direction is (0+22)/45%8+1 = 1. The ship's speedY is expected to turn negative.
        touch(joystick, joystick.getWidth() / 2F, 0);
        assertTrue((Float) get(hero, "speedY") < 0);
        long now = SystemClock.uptimeMillis();
        // JoystickView ignores the up event's position. It removes its repeat and reports distance
        // 0 inside the call, so the speeds are checked without idling.
        joystick.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_UP, 0, 0, 0));
        assertEquals(0F, (Float) get(hero, "speedY"), 0F);
        assertEquals(0F, (Float) get(hero, "speedX"), 0F);
    }

    @Test
    public void touchingTheGameMovesTheShipAndFireHitsAnEnemy() throws Exception {
        // A level with only a 3; line. A touch at the game view's right edge is expected to end
        // the game, which the returning start button shows.
        ownLevel("touch", "3;300;3;3;\n");
        ArcadeActivity game = play("touch");
        View view = game.findViewById(R.id.arcade_view);
        touch(view, view.getWidth() - 1, view.getHeight() / 2F);
        assertTrue(runUntil(() -> visible(game, R.id.arcade_start_button)));
        assertFalse(thread(game).isGameRunningOrPaused());

        // The 2; line gives a gun and the 0; line one enemy. With scrolling stopped the enemy
        // stays in place until a shot reaches it, and the score must become 1.
        ownLevel("target", "2;2;2;2;\n3;4715;3;3;\n0;0;70;320;\n");
        ArcadeActivity shooter = playStill("target");
        click(shooter, R.id.arcade_fire_button);
        assertTrue(runUntil(() -> "1".equals(text(shooter, R.id.arcade_score))));
    }

    @Test
    public void reachingTheFinishOfADemoLevelUnlocksAndOffersTheNextOne() throws Exception {
        ArcadeActivity game = play("level 1 easy");
        Object finishLine = get(game.findViewById(R.id.arcade_view), "finishLine");
        // With the finish line moved to x 0, the level finishes without flying there. Finishing
        // the newest demo level, with none unlocked yet, must raise UNLOCKED_DEMO_LEVEL to 1.
        field(finishLine, "x").set(finishLine, 0F);
        assertTrue(runUntil(() -> prefs().getInt("UNLOCKED_DEMO_LEVEL", 0) == 1));

        Dialog next = dialog();
        // The dialog's next button must start level 2 easy and finish this activity.
        next.findViewById(R.id.arcade_next_button).performClick();
        Intent started = shadowOf(game).getNextStartedActivity();
        assertEquals("level 2 easy", started.getStringExtra("LEVEL"));
        assertTrue(game.isFinishing());
    }

    @Test
    public void demoUnlockOnlyAdvancesFromTheNewestLevelAndTheLastOneOffersNoNext() throws Exception {
        // With three levels already unlocked, finishing level 1 again must leave the count at 3.
        prefs().edit().putInt("UNLOCKED_DEMO_LEVEL", 3).apply();
        ArcadeActivity replay = play("level 1 easy");
        Object finishLine = get(replay.findViewById(R.id.arcade_view), "finishLine");
        field(finishLine, "x").set(finishLine, 0F);
        assertTrue(runUntil(() -> visible(replay, R.id.arcade_start_button)));
        assertEquals(3, prefs().getInt("UNLOCKED_DEMO_LEVEL", 0));

        // Unlocking 11 makes level 12 the newest, and it is the last. Finishing it raises the
        // count to 12 but shows no new dialog, so the latest dialog stays the one from before.
        prefs().edit().putInt("UNLOCKED_DEMO_LEVEL", 11).apply();
        ArcadeActivity last = play("level 12 long");
        Dialog before = dialog();
        finishLine = get(last.findViewById(R.id.arcade_view), "finishLine");
        field(finishLine, "x").set(finishLine, 0F);
        assertTrue(runUntil(() -> prefs().getInt("UNLOCKED_DEMO_LEVEL", 0) == 12));
        assertEquals(before, dialog());
    }

    @Test
    public void theBossMustBeShotDownBeforeTheFinishCounts() throws Exception {
        // Unlocking six makes level 7 boss the newest, so a counted finish would raise the count
        // to 7.
        prefs().edit().putInt("UNLOCKED_DEMO_LEVEL", 6).apply();
        ArcadeActivity game = play("level 7 boss");
        ArcadeView view = game.findViewById(R.id.arcade_view);
        Object finishLine = get(view, "finishLine");
        field(finishLine, "x").set(finishLine, 0F);
        // Sleeping 300 ms lets the game thread draw frames past the moved finish line. The game
        // must still be running while the boss has lives.
        Thread.sleep(300);
        idle();
        assertTrue(thread(game).isGameRunningOrPaused());

        Object boss = get(view, "boss");
        // Once the boss has no lives left, the same finish counts and unlocks level 7.
        field(boss, "lives").set(boss, 0);
        assertTrue(runUntil(() -> prefs().getInt("UNLOCKED_DEMO_LEVEL", 0) == 7));
    }

    @Test
    public void losingTheLastLifeEndsTheGame() throws Exception {
        // The single 0; enemy is expected to meet the ship, which has one life.
        ownLevel("crash", "3;4715;3;3;\n0;0;0;300;\n");
        ArcadeActivity game = play("crash");
        assertTrue(runUntil(() -> visible(game, R.id.arcade_start_button)));
        assertTrue((Boolean) get(game.findViewById(R.id.arcade_view), "gameOver"));
        assertEquals("0", text(game, R.id.arcade_lives));
        // A lost game stores no high score, so the key is never written.
        assertFalse(prefs().contains("HIGHSCORE_crash"));
    }

    private ArcadeActivity richGame(String name, boolean canFire, int coins) throws Exception {
        // Adds a 2; line when the level may fire, then one 4;20;300;4; line per coin. For example,
        // coins 40 gives 40 coin lines, and the method waits for score 40 before pausing so the
        // shop can be used.
        ownLevel(name, (canFire ? "2;2;2;2;\n" : "") + "3;4715;3;3;\n" + "4;20;300;4;\n".repeat(coins));
        ArcadeActivity game = playStill(name);
        assertTrue(runUntil(() -> thread(game).getScore() == coins));
        click(game, R.id.arcade_pause_button);
        return game;
    }

    @Test
    public void theShopSellsWhatThePointsPayFor() throws Exception {
        ArcadeActivity game = richGame("rich", true, 40);
        // From 40 points, bullets cost 15 (40 to 25) and a savepoint costs 25 (25 to 0). A life
        // then fails for lack of funds.
        click(game, R.id.arcade_buy_bullets);
        assertEquals(25, thread(game).getScore());
        click(game, R.id.arcade_buy_savepoint);
        assertEquals(0, thread(game).getScore());
        click(game, R.id.arcade_buy_life);
        assertEquals(string(R.string.insufficient_funds), toast());

        // Without a 2; line, bullets are refused even with points. From 25 a life costs 20,
        // leaving 5, and after restarting the lives show 2.
        ArcadeActivity noGun = richGame("poor", false, 25);
        click(noGun, R.id.arcade_buy_bullets);
        assertEquals(string(R.string.bird_cannot_fire), toast());
        click(noGun, R.id.arcade_buy_life);
        assertEquals(5, thread(noGun).getScore());
        click(noGun, R.id.arcade_start_button);
        assertTrue(runUntil(() -> "2".equals(text(noGun, R.id.arcade_lives))));
    }

    @Test
    public void settingsKeepSoundAndMusicAndRefuseFastScrollDuringAGame() throws Exception {
        ArcadeActivity game = play("level 2 easy");
        click(game, R.id.arcade_settings);
        assertTrue(visible(game, R.id.arcade_settings_layout));
        // The reads below default to true, so false proves that each click stored its value.
        click(game, R.id.arcade_settings_sound_checkbox);
        click(game, R.id.arcade_settings_music_checkbox);
        assertFalse(prefs().getBoolean("SOUND_ON", true));
        assertFalse(prefs().getBoolean("MUSIC_ON", true));
        CheckBox fast = game.findViewById(R.id.arcade_accel_mode);
        // Fast scroll is refused while a game runs: a toast appears and the box stays unchecked.
        click(game, R.id.arcade_accel_mode);
        assertEquals(string(R.string.cannot_accel_during_game), toast());
        assertFalse(fast.isChecked());
        click(game, R.id.arcade_settings_ok_button);
        assertFalse(visible(game, R.id.arcade_settings_layout));

        // A fresh activity, opened without starting a game, must restore both unchecked boxes and
        // accept fast scroll.
        ArcadeActivity again = open(ArcadeActivity.class, "level 2 easy", R.id.arcade_view);
        assertFalse(((CheckBox) again.findViewById(R.id.arcade_settings_sound_checkbox)).isChecked());
        assertFalse(((CheckBox) again.findViewById(R.id.arcade_settings_music_checkbox)).isChecked());
        click(again, R.id.arcade_accel_mode);
        assertTrue(((CheckBox) again.findViewById(R.id.arcade_accel_mode)).isChecked());
        ArcadeView view = again.findViewById(R.id.arcade_view);
        // Fast scroll sets screenSpeed to an eighth of the view width; a width of 800 would give
        // 100.
        assertEquals(view.getLayoutParams().width / 8F, (Float) get(view, "screenSpeed"), 0.01F);
    }

    @Test
    public void theFirstDemoLevelShowsHelpAndBackAsksBeforeQuittingAndLeavingFreesTheSounds() throws Exception {
        ArcadeActivity game = open(ArcadeActivity.class, "level 1 easy", R.id.arcade_view);
        // Help shows for the first demo level as soon as it opens, before any start.
        assertNotNull(dialog().findViewById(R.id.arcade_help_dialog_label));
        ArcadeView view = game.findViewById(R.id.arcade_view);
        MediaPlayer firstFire = (MediaPlayer) get(view, "playerFire");
        int size = view.getLayoutParams().width;
        // A second surfaceChanged must release the fire sound player made for the first surface,
        // leaving it in END state.
        view.surfaceChanged(view.getHolder(), 0, size, size);
        assertEquals(ShadowMediaPlayer.State.END, shadowOf(firstFire).getState());

        // Back only opens the quit dialog; the activity finishes after that dialog's OK.
        game.onBackPressed();
        idle();
        assertFalse(game.isFinishing());
        dialog().findViewById(R.id.arcade_quit_dialog_ok).performClick();
        idle();
        assertTrue(game.isFinishing());
        // Paused first, then the surfaces are destroyed to end the game thread, then stopped and
        // destroyed. After that, each listed player of the view and both notify sounds of the
        // activity must be released.
        opened.pause();
        destroySurfaces();
        opened.stop().destroy();
        assertReleased(view, "playerFire", "playerCoin", "playerEnemyDead", "playerGameOver", "playerGameWon",
                "playerDying", "playerStartPause", "playerBackground1", "playerBackground2");
        assertReleased(game, "notifyOK", "notifyNew");
    }

    @Test
    public void ownLevelsCanBeModifiedOrDeletedAndDemoLevelsCannot() throws Exception {
        ArcadeActivity demo = open(ArcadeActivity.class, "level 2 easy", R.id.arcade_view);
        // Demo levels hide modify and delete entirely, as GONE.
        assertEquals(View.GONE, demo.findViewById(R.id.arcade_modify).getVisibility());
        assertEquals(View.GONE, demo.findViewById(R.id.arcade_delete).getVisibility());

        java.io.File file = ownLevel("mine", "3;4715;3;3;\n");
        // The level is listed in LEVELS and has a high score, so the delete can be checked to
        // remove both entries along with the file.
        prefs().edit().putStringSet("LEVELS", new TreeSet<>(Collections.singleton("mine"))).putInt("HIGHSCORE_mine", 3).apply();
        ArcadeActivity game = open(ArcadeActivity.class, "mine", R.id.arcade_view);
        click(game, R.id.arcade_modify);
        // Modify must start ArcadeMakerActivity with the level's name under LEVEL.
        Intent edit = shadowOf(game).getNextStartedActivity();
        assertEquals(ArcadeMakerActivity.class.getName(), edit.getComponent().getClassName());
        assertEquals("mine", edit.getStringExtra("LEVEL"));

        click(game, R.id.arcade_delete);
        dialog().findViewById(R.id.arcade_delete_dialog_ok).performClick();
        idle();
        assertFalse(file.exists());
        assertFalse(prefs().getStringSet("LEVELS", null).contains("mine"));
        assertFalse(prefs().contains("HIGHSCORE_mine"));
        assertTrue(game.isFinishing());
    }

    @Test
    public void deletingALevelWhoseFileIsGoneKeepsItListed() throws Exception {
        // The folder exists but lost.txt does not. Delete must fail with a toast naming the path,
        // and the level must stay in LEVELS.
        levelsFolder().mkdirs();
        Set<String> levels = new TreeSet<>(Collections.singleton("lost"));
        prefs().edit().putStringSet("LEVELS", levels).apply();
        ArcadeActivity game = open(ArcadeActivity.class, "lost", R.id.arcade_view);
        click(game, R.id.arcade_delete);
        dialog().findViewById(R.id.arcade_delete_dialog_ok).performClick();
        idle();
        assertEquals(string(R.string.could_not_find_file) + " Download/LevelMaker1/lost.txt", toast());
        assertTrue(prefs().getStringSet("LEVELS", null).contains("lost"));
    }

    @Test
    public void pausingSometimesShowsAnInterstitial() {
        ArcadeActivity game = play("level 2 easy");
        // Sixty pause clicks, since the ad appears only on some pauses. Any log line under the
        // InterstitialAd tag counts as shown.
        for (int i = 0; i < 60; i++) {
            click(game, R.id.arcade_pause_button);
        }
        assertTrue(ShadowLog.getLogsForTag("InterstitialAd").size() > 0);
    }
}
