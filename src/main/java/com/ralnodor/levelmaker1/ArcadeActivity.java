/*
 * Runs one arcade play session for a level whose name arrives in the LEVEL intent extra. It sizes
 * ArcadeView as a square and routes touch, joystick, fire, settings and the three buy panels to
 * the game thread from gameView.getThread(). Its public methods update the labels, buy panels and
 * dialogs for other callers. Settings, the current level, the level list and per-level high scores
 * live in SharedPreferences under LEVEL, SOUND_ON, MUSIC_ON, LEVELS and HIGHSCORE_<level>. A back
 * press first pauses the game and asks for confirmation; isBackPressed turns the next pass into a
 * real exit. After each interstitial ad is shown, another load starts through one shared callback.
 */
package com.ralnodor.levelmaker1;

import android.app.Dialog;
import android.content.Intent;
import android.graphics.Typeface;
import android.media.MediaPlayer;
import android.os.Bundle;
import android.os.Environment;
import android.util.Log;
import android.view.MotionEvent;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.view.animation.AlphaAnimation;
import android.view.animation.Animation;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.TextView;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.appcompat.app.AppCompatActivity;

import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.MobileAds;
import com.google.android.gms.ads.interstitial.InterstitialAd;
import com.google.android.gms.ads.interstitial.InterstitialAdLoadCallback;
import com.ralnodor.levelmaker1.util.AdUtils;
import com.ralnodor.levelmaker1.util.DisplayUtils;
import com.ralnodor.levelmaker1.util.FileUtils;

import java.io.File;
import java.util.Set;
import java.util.TreeSet;

public class ArcadeActivity extends AppCompatActivity {

    /**
     * Every game action goes through this view's thread, so the view must be found in the layout
     * before any listener fires.
     */
    private ArcadeView gameView;
    /**
     * notifyOK plays after a successful purchase and notifyNew when an item starts blinking;
     * onDestroy releases both, so nothing may play them after that.
     */
    private MediaPlayer notifyOK, notifyNew;
    /**
     * Local copy of the SOUND_ON preference that gates the two notification sounds; the game
     * thread gets its own value through setSoundOn only when the sound checkbox is clicked.
     */
    private boolean isSoundOn = true;
    /**
     * Null until the first ad load succeeds; afterwards the callback replaces it each time a later
     * load completes.
     */
    private InterstitialAd interstitial;
    /**
     * False means a back press opens the quit dialog; true makes the next onBackPressed exit to
     * the previous screen. It is set by the quit dialog's OK and by a completed delete, and
     * nothing resets it.
     */
    private boolean isBackPressed = false;
    /**
     * One callback serves every load call, so each loaded ad ends up in the interstitial field.
     */
    private InterstitialAdLoadCallback callback;

    @Override
    public void onCreate(Bundle savedInstanceState) {

        super.onCreate(savedInstanceState);

        // The no-title feature is requested before setContentView, because Android rejects window
        // features requested after content is set.
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        if (getSupportActionBar() != null) {
            getSupportActionBar().hide();
        }
        setContentView(R.layout.arcade);

        // Set transitions
        overridePendingTransition(R.anim.trans_left_in, R.anim.trans_left_out);

        // No screen lock during this activity
        Window window = getWindow();
        // Keeps the display awake while this window is shown, so a long game is not cut off by
        // screen lock.
        window.addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);

        // Get selected level name
        String selectedLevel = getIntent().getExtras().getString("LEVEL");
        // The extras bundle is read without a null check, so this activity must be started with a
        // LEVEL string extra. The name is also stored under LEVEL in preferences, where
        // onPostCreate reads it back.
        setTitle("Level Maker - " + selectedLevel);

        // Save level name
        FileUtils.getSharedPrefs(this).edit().putString("LEVEL", selectedLevel).apply();

        // Load sounds
        notifyOK = MediaPlayer.create(this, R.raw.arcade_notify_ok);
        notifyNew = MediaPlayer.create(this, R.raw.arcade_notify_new);

        // Get a handle on the gameView
        gameView = findViewById(R.id.arcade_view);

        // Size the game view as a square
        int size = DisplayUtils.getGameViewWidth(this, 2.0F);
        // Width and height take the same value, so the view is square; requestLayout makes the
        // changed params take effect.
        gameView.getLayoutParams().height = size;
        gameView.getLayoutParams().width = size;
        gameView.requestLayout();

        // Handler for manual hero move
        gameView.setOnTouchListener((v, event) -> {
            // Only the first touch-down moves the hero toward the touch point. Returning false
            // leaves the event unconsumed, so the view's own touch handling still runs.
            if (event.getAction() == MotionEvent.ACTION_DOWN) {
                gameView.getThread().moveHero(event.getX(), event.getY());
            }
            return false;
        });

        // Sound is ON by default
        isSoundOn = FileUtils.getSharedPrefs(this).getBoolean("SOUND_ON", true);
        // Only an off preference changes the checkbox; when the preference is on, the box keeps
        // its state from the layout.
        if (!isSoundOn) {
            ((CheckBox) findViewById(R.id.arcade_settings_sound_checkbox)).setChecked(false);
        }

        // Music is ON by default
        if (!FileUtils.getSharedPrefs(this).getBoolean("MUSIC_ON", true)) {
            ((CheckBox) findViewById(R.id.arcade_settings_music_checkbox)).setChecked(false);
        }

        // Start and pause the game
        Button start = findViewById(R.id.arcade_start_button);
        // Start and pause share one spot: each handler below hides one and shows the other, so
        // exactly one is visible after any of them runs.
        Button pause = findViewById(R.id.arcade_pause_button);

        // Restart
        findViewById(R.id.arcade_restart).setOnClickListener(view -> {
            // Restart passes true to startGame, while the start button passes false; both then
            // show pause and close the settings panel.
            gameView.getThread().startGame(true);
            start.setVisibility(View.GONE);
            pause.setVisibility(View.VISIBLE);
            findViewById(R.id.arcade_settings_layout).setVisibility(View.GONE);
        });

        // Open the settings panel
        findViewById(R.id.arcade_settings).setOnClickListener(view -> {
            findViewById(R.id.arcade_settings_layout).setVisibility(View.VISIBLE);
            // Opening settings during a running or paused game pauses it and shows start, so play
            // resumes only when the player presses start.
            if (gameView.getThread().isGameRunningOrPaused()) {
                gameView.getThread().pauseGame();
                pause.setVisibility(View.GONE);
                start.setVisibility(View.VISIBLE);
            }
        });

        // Sound
        CheckBox sound = findViewById(R.id.arcade_settings_sound_checkbox);
        sound.setOnClickListener(view -> {
            // Three copies stay in step: the stored preference, the local isSoundOn flag and the
            // game thread's setting.
            FileUtils.getSharedPrefs(ArcadeActivity.this).edit().putBoolean("SOUND_ON", sound.isChecked()).apply();
            isSoundOn = sound.isChecked();
            gameView.getThread().setSoundOn(sound.isChecked());
        });

        // Music
        CheckBox music = findViewById(R.id.arcade_settings_music_checkbox);
        music.setOnClickListener(v -> {
            // Music has no local flag; it is only stored and forwarded to the thread.
            FileUtils.getSharedPrefs(ArcadeActivity.this).edit().putBoolean("MUSIC_ON", music.isChecked()).apply();
            gameView.getThread().setMusicOn(music.isChecked());
        });

        // Close the settings panel
        findViewById(R.id.arcade_settings_ok_button).setOnClickListener(view -> {
            // Closing the panel does not restart a game that the panel paused; the start button
            // does that.
            findViewById(R.id.arcade_settings_layout).setVisibility(View.GONE);
        });

        // Load font
        Typeface fontPcSenior = Typeface.createFromAsset(getAssets(), "fonts/font_pcsenior.ttf");

        // Fire
        findViewById(R.id.arcade_fire_button).setOnClickListener(view -> gameView.getThread().fire());

        // Set labels
        ((TextView) findViewById(R.id.arcade_lives_label)).setTypeface(fontPcSenior);
        ((TextView) findViewById(R.id.arcade_highscore_label)).setTypeface(fontPcSenior);
        ((TextView) findViewById(R.id.arcade_score_label)).setTypeface(fontPcSenior);
        ((TextView) findViewById(R.id.arcade_lives)).setTypeface(fontPcSenior);
        ((TextView) findViewById(R.id.arcade_highscore)).setTypeface(fontPcSenior);
        ((TextView) findViewById(R.id.arcade_score)).setTypeface(fontPcSenior);
        ((TextView) findViewById(R.id.arcade_settings_accel_mode)).setTypeface(fontPcSenior);
        // Initial labels show 1 life and score 0. The high score is read from HIGHSCORE_<level>,
        // default 0, the same key the delete action removes.
        setLives(1);
        setScore(0);
        setHighscore(FileUtils.getSharedPrefs(this).getInt("HIGHSCORE_" + selectedLevel, 0));

        // Start and Pause buttons
        start.setOnClickListener(v -> {
            // startGame(false) starts or resumes play, then swaps the buttons and hides the
            // settings panel.
            gameView.getThread().startGame(false);
            start.setVisibility(View.GONE);
            pause.setVisibility(View.VISIBLE);
            findViewById(R.id.arcade_settings_layout).setVisibility(View.GONE);
        });
        pause.setOnClickListener(v -> {
            // When AdUtils allows it and an ad is loaded, the ad is shown and the next load starts
            // at once. The game is paused whether or not an ad appears.
            if (AdUtils.canDisplayAd() && (interstitial != null)) {
                interstitial.show(ArcadeActivity.this);
                InterstitialAd.load(this, "ca-app-pub-0000000000000000/0000000000", new AdRequest.Builder().build(), callback);
            }
            gameView.getThread().pauseGame();
            pause.setVisibility(View.GONE);
            start.setVisibility(View.VISIBLE);
            findViewById(R.id.arcade_settings_layout).setVisibility(View.GONE);
        });

        // Modify and delete level
        TextView modify = findViewById(R.id.arcade_modify);
        modify.setTypeface(fontPcSenior);
        // Levels listed in MainActivity.demoLevels cannot be modified or deleted: the view is
        // hidden and gets no listener. The delete view below uses the same check.
        if (MainActivity.demoLevels.contains(selectedLevel)) {
            modify.setVisibility(View.GONE);
        } else {
            modify.setOnClickListener(v -> {

                // Open to the Arcade Maker Activity
                Intent intent = new Intent(ArcadeActivity.this, ArcadeMakerActivity.class);
                // The maker receives the same level name under the same LEVEL key this activity
                // reads.
                intent.putExtra("LEVEL", selectedLevel);
                startActivity(intent);

            });
        }
        TextView delete = findViewById(R.id.arcade_delete);
        delete.setTypeface(fontPcSenior);
        if (MainActivity.demoLevels.contains(selectedLevel)) {
            delete.setVisibility(View.GONE);
        } else {
            delete.setOnClickListener(v -> {

                // Confirmation Dialog
                Dialog dialog = new Dialog(ArcadeActivity.this);
                dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
                // The layout is inflated with a null parent because the dialog itself becomes the
                // container in setContentView.
                View view = getLayoutInflater().inflate(R.layout.arcade_delete_dialog, null);
                dialog.setContentView(view);

                // Set font
                TextView label = dialog.findViewById(R.id.arcade_delete_dialog_label);
                label.setTypeface(fontPcSenior);

                // Cancel
                Button dialogCancel = dialog.findViewById(R.id.arcade_delete_dialog_cancel);
                dialogCancel.setOnClickListener(cancel -> dialog.dismiss());

                // OK
                Button dialogOK = dialog.findViewById(R.id.arcade_delete_dialog_ok);
                dialogOK.setOnClickListener(ok -> {

                    // Delete level file
                    File level = new File(Environment.getExternalStoragePublicDirectory(
                            Environment.DIRECTORY_DOWNLOADS), "LevelMaker1");
                    // The file is Download/LevelMaker1/<name>.txt, where <name> is the level name
                    // lowercased with every character outside A-Z, a-z and 0-9 replaced by an
                    // underscore. For example, "My Level-2" becomes "my_level_2.txt".
                    if (level.exists()) {
                        String fileName = selectedLevel.toLowerCase().replaceAll("[^A-Za-z0-9]", "_") + ".txt";
                        level = new File(level, fileName);
                        if (level.exists()) {
                            boolean res = level.delete();
                            // Each failure (folder missing, file missing or delete refused) shows
                            // a toast and returns before preferences change. The dialog stays open
                            // and the level stays in LEVELS.
                            if (!res) {
                                Toast toast = Toast.makeText(ArcadeActivity.this,
                                        getString(R.string.could_not_delete_file) + " Download/LevelMaker1/" + fileName,
                                        Toast.LENGTH_LONG);
                                toast.show();
                                return;
                            }
                        } else {
                            Toast toast = Toast.makeText(ArcadeActivity.this,
                                    getString(R.string.could_not_find_file) + " Download/LevelMaker1/" + fileName,
                                    Toast.LENGTH_LONG);
                            toast.show();
                            return;
                        }
                    } else {
                        Toast toast = Toast.makeText(ArcadeActivity.this,
                                getString(R.string.could_not_open_folder) + " Download/LevelMaker1",
                                Toast.LENGTH_LONG);
                        toast.show();
                        return;
                    }

                    // Delete level name from SharedPreferences
                    Set<String> modifiedSet = FileUtils.getSharedPrefs(ArcadeActivity.this).getStringSet("LEVELS", new TreeSet<>());
                    // Android forbids modifying the set returned by getStringSet, so a copy is
                    // edited and stored back; the TreeSet keeps the names sorted.
                    Set<String> copySet = new TreeSet<>(modifiedSet);
                    copySet.remove(selectedLevel);
                    FileUtils.getSharedPrefs(ArcadeActivity.this).edit().putStringSet("LEVELS", copySet).apply();

                    // Delete related highscore
                    FileUtils.getSharedPrefs(ArcadeActivity.this).edit().remove("HIGHSCORE_" + selectedLevel).apply();

                    // End this activity and return to main
                    isBackPressed = true;
                    // The flag is set first so onBackPressed takes its exit branch instead of
                    // opening the quit dialog.
                    onBackPressed();

                    dialog.dismiss();
                });

                dialog.show();

            });
        }

        // Indestructible Bullets buy panel
        findViewById(R.id.arcade_buy_bullets).setOnClickListener(v -> {

            // Can we buy this item?
            if (gameView.getThread().isGameRunningOrPaused()) {
                // Buying bullets requires a running or paused game and a hero that can fire.
                // setIndestructibleBullets returning false is reported as insufficient funds.
                if (gameView.getThread().heroCanFire()) {
                    if (gameView.getThread().setIndestructibleBullets()) {

                        // Make this option inactive
                        findViewById(R.id.arcade_buy_bullets_image).setBackgroundResource(R.drawable.arcade_buy_bullets_disabled);
                        if (isSoundOn) {
                            notifyOK.start();
                        }

                        // Options too expensive for remaining points
                        int score = gameView.getThread().getScore();
                        // After the purchase, the items the remaining score cannot cover are
                        // greyed out: save point below 25, life below 20. For example, a score of
                        // 18 greys both, while 22 greys only the save point. The nested test is
                        // enough because any score below 20 is also below 25.
                        if (score < 25) {
                            findViewById(R.id.arcade_buy_savepoint_image).setBackgroundResource(R.drawable.arcade_buy_save_disabled);
                            if (score < 20) {
                                findViewById(R.id.arcade_buy_life_image).setBackgroundResource(R.drawable.arcade_buy_life_disabled);
                            }
                        }

                    } else {
                        Toast toast = Toast.makeText(ArcadeActivity.this, getString(R.string.insufficient_funds), Toast.LENGTH_SHORT);
                        toast.show();
                    }
                } else {
                    Toast toast = Toast.makeText(ArcadeActivity.this, getString(R.string.bird_cannot_fire), Toast.LENGTH_SHORT);
                    toast.show();
                }
            }

        });

        // Life Up buy panel
        findViewById(R.id.arcade_buy_life).setOnClickListener(v -> {

            // Can we really buy this item?
            if (gameView.getThread().isGameRunningOrPaused()) {
                // setLifeUp returning false is reported as insufficient funds; no other condition
                // is checked here.
                if (gameView.getThread().setLifeUp()) {

                    // Make this option inactive
                    findViewById(R.id.arcade_buy_life_image).setBackgroundResource(R.drawable.arcade_buy_life_disabled);
                    if (isSoundOn) {
                        notifyOK.start();
                    }

                    // Options too expensive for remaining points
                    int score = gameView.getThread().getScore();
                    // The same thresholds apply: save point below 25, bullets below 15. For
                    // example, a remaining score of 17 greys only the save point.
                    if (score < 25) {
                        findViewById(R.id.arcade_buy_savepoint_image).setBackgroundResource(R.drawable.arcade_buy_save_disabled);
                        if (score < 15) {
                            findViewById(R.id.arcade_buy_bullets_image).setBackgroundResource(R.drawable.arcade_buy_bullets_disabled);
                        }
                    }
                } else {
                    Toast toast = Toast.makeText(ArcadeActivity.this, getString(R.string.insufficient_funds), Toast.LENGTH_SHORT);
                    toast.show();
                }
            }

        });

        // Save Point buy panel
        findViewById(R.id.arcade_buy_savepoint).setOnClickListener(v -> {

            // Can we buy this item?
            if (gameView.getThread().isGameRunningOrPaused()) {
                // setSavePoint returning false is reported as insufficient funds.
                if (gameView.getThread().setSavePoint()) {

                    // Make this option inactive
                    findViewById(R.id.arcade_buy_savepoint_image).setBackgroundResource(R.drawable.arcade_buy_save_disabled);
                    if (isSoundOn) {
                        notifyOK.start();
                    }

                    // Options too expensive for remaining points
                    int score = gameView.getThread().getScore();
                    // After buying a save point, life is greyed below 20 and bullets below 15. For
                    // example, a score of 12 greys both.
                    if (score < 20) {
                        findViewById(R.id.arcade_buy_life_image).setBackgroundResource(R.drawable.arcade_buy_life_disabled);
                        if (score < 15) {
                            findViewById(R.id.arcade_buy_bullets_image).setBackgroundResource(R.drawable.arcade_buy_bullets_disabled);
                        }
                    }

                } else {
                    Toast toast = Toast.makeText(ArcadeActivity.this, getString(R.string.insufficient_funds), Toast.LENGTH_SHORT);
                    toast.show();
                }
            }

        });

        // Joystick Box
        JoystickView joystick = findViewById(R.id.arcade_joystick);
        // Only the angle and distance reach the game thread; the direction argument is dropped.
        joystick.setOnJoystickMoveListener((angle, distance, direction) -> gameView.getThread().moveHeroJoystick(angle, distance), 100L);

        // Accelerometer
        CheckBox accel = findViewById(R.id.arcade_accel_mode);
        // The click has already toggled the checkbox, so during a running or paused game it is
        // toggled back and the thread keeps its current mode.
        accel.setOnClickListener(v -> {
            if (gameView.getThread().isGameRunningOrPaused()) {
                Toast toast = Toast.makeText(ArcadeActivity.this, getString(R.string.cannot_accel_during_game), Toast.LENGTH_SHORT);
                toast.show();
                accel.setChecked(!accel.isChecked());
                return;
            }
            gameView.getThread().setAccelMode(accel.isChecked());
        });

        // Initialize AdMob
        MobileAds.initialize(this, initializationStatus -> {
        });

        // Set Interstitial
        callback = new InterstitialAdLoadCallback() {
            @Override
            public void onAdLoaded(@NonNull InterstitialAd interstitialAd) {
                interstitial = interstitialAd;
            }
        };
        // First interstitial load. The callback stores the result, and each later show starts the
        // next load with the same callback.
        InterstitialAd.load(this, "ca-app-pub-0000000000000000/0000000000", new AdRequest.Builder().build(), callback);

    }

    @Override
    protected void onSaveInstanceState(@NonNull Bundle bundle) {
        super.onSaveInstanceState(bundle);
        // The thread is null-checked here but not in other methods, so saving state also works
        // when no game thread exists.
        if (gameView.getThread() != null) {
            gameView.getThread().saveState(bundle);
        }
        Log.w(this.getClass().getName(), "SIS called");
    }

    @Override
    protected void onPostCreate(Bundle savedInstanceState) {
        super.onPostCreate(savedInstanceState);

        // Help dialog on the first demo level
        String level = FileUtils.getSharedPrefs(this).getString("LEVEL", null);
        // The help dialog appears only when the stored level equals the first demo level, ignoring
        // case. If LEVEL is missing, the comparison with null gives false and no dialog appears.
        // demoLevels must hold at least one entry.
        if (MainActivity.demoLevels.get(0).equalsIgnoreCase(level)) {

            Dialog dialog = new Dialog(ArcadeActivity.this);
            dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
            View view = getLayoutInflater().inflate(R.layout.arcade_help_dialog, null);
            dialog.setContentView(view);

            // Set font
            Typeface fontPcSenior = Typeface.createFromAsset(getAssets(), "fonts/font_pcsenior.ttf");
            TextView label = dialog.findViewById(R.id.arcade_help_dialog_label);
            label.setTypeface(fontPcSenior);

            // Show dialog
            dialog.show();

        }
    }

    @Override
    protected void onRestoreInstanceState(@NonNull Bundle bundle) {
        super.onRestoreInstanceState(bundle);
        if (gameView.getThread() != null) {
            gameView.getThread().restoreState(bundle);
        }
        Log.w(this.getClass().getName(), "RIS called");
    }

    @Override
    public void onBackPressed() {

        // First pass (flag false): pause, maybe show an ad, then ask. Second pass (flag true):
        // stop the player and leave.
        if (isBackPressed) {

            // Stop the player
            gameView.getThread().stopPlayer(false);

            // Classic exit to the main menu
            super.onBackPressed();
            // The right-hand transitions mirror the left-hand ones used on entry.
            overridePendingTransition(R.anim.trans_right_in, R.anim.trans_right_out);

        } else {

            // Pause the game if running or paused
            if (gameView.getThread().isGameRunningOrPaused()) {
                // The game is paused and start is shown, as in onPause, so cancelling the dialog
                // leaves a paused game the start button can resume.
                gameView.getThread().pauseGame();
                findViewById(R.id.arcade_pause_button).setVisibility(View.GONE);
                findViewById(R.id.arcade_start_button).setVisibility(View.VISIBLE);
            }

            // Interstitial
            if (AdUtils.canDisplayAd() && (interstitial != null)) {
                interstitial.show(ArcadeActivity.this);
                InterstitialAd.load(this, "ca-app-pub-0000000000000000/0000000000", new AdRequest.Builder().build(), callback);
            }

            // Build a confirmation dialog box
            Dialog dialog = new Dialog(ArcadeActivity.this);
            dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
            View view = getLayoutInflater().inflate(R.layout.arcade_quit_dialog, null);
            dialog.setContentView(view);

            // Cancel
            Button dialogCancel = dialog.findViewById(R.id.arcade_quit_dialog_cancel);
            dialogCancel.setOnClickListener(v -> dialog.dismiss());

            // OK
            Button dialogOK = dialog.findViewById(R.id.arcade_quit_dialog_ok);
            dialogOK.setOnClickListener(v -> {
                // The flag is set before re-entering onBackPressed, so that call finishes the
                // activity rather than opening another dialog.
                isBackPressed = true;
                dialog.dismiss();
                onBackPressed();
            });

            dialog.show();

        }

    }

    // Inactivate level options when game is won or lost
    public void doGameOverOrWon() {
        // All three buy images are greyed and start is shown, so the next start begins a new run;
        // a proposed item restores its image when it blinks again.
        findViewById(R.id.arcade_start_button).setVisibility(View.VISIBLE);
        findViewById(R.id.arcade_pause_button).setVisibility(View.GONE);
        findViewById(R.id.arcade_buy_bullets_image).setBackgroundResource(R.drawable.arcade_buy_bullets_disabled);
        findViewById(R.id.arcade_buy_life_image).setBackgroundResource(R.drawable.arcade_buy_life_disabled);
        findViewById(R.id.arcade_buy_savepoint_image).setBackgroundResource(R.drawable.arcade_buy_save_disabled);

        // Interstitial
        if (AdUtils.canDisplayAd() && (interstitial != null)) {
            interstitial.show(ArcadeActivity.this);
            InterstitialAd.load(this, "ca-app-pub-0000000000000000/0000000000", new AdRequest.Builder().build(), callback);
        }
    }

    @Override
    protected void onResume() {
        // Nothing resumes play here; a game paused in onPause waits for the start button.
        super.onResume();
    }

    @Override
    protected void onPause() {
        super.onPause();
        // Leaving the foreground pauses a running or paused game and swaps the buttons, the same
        // as the pause button but without an ad.
        if (gameView.getThread().isGameRunningOrPaused()) {
            gameView.getThread().pauseGame();
            findViewById(R.id.arcade_pause_button).setVisibility(View.GONE);
            findViewById(R.id.arcade_start_button).setVisibility(View.VISIBLE);
        }
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Releasing the players frees their native resources; a proposed or bought item after this
        // point must not play a sound.
        notifyOK.release();
        notifyNew.release();
    }

    // Set lives
    public void setLives(int lives) {
        ((TextView) findViewById(R.id.arcade_lives)).setText(String.valueOf(lives));
    }

    // Set score
    public void setScore(int score) {
        ((TextView) findViewById(R.id.arcade_score)).setText(String.valueOf(score));
    }

    // Set highscore
    public void setHighscore(int highscore) {
        ((TextView) findViewById(R.id.arcade_highscore)).setText(String.valueOf(highscore));
    }

    // Set hero can fire
    public void setHeroCanFire(boolean canFire) {
        // INVISIBLE hides the fire button and bullet panel while keeping their layout space, so
        // the other controls do not shift.
        if (canFire) {
            findViewById(R.id.arcade_fire_button).setVisibility(View.VISIBLE);
            findViewById(R.id.arcade_buy_bullets).setVisibility(View.VISIBLE);
        } else {
            findViewById(R.id.arcade_fire_button).setVisibility(View.INVISIBLE);
            findViewById(R.id.arcade_buy_bullets).setVisibility(View.INVISIBLE);
        }
    }

    // Flashing this item means it is available for purchase
    public void proposeBuyIndestructibleBullets() {
        // Alpha goes from 0 to 1 over 200 ms after a 20 ms offset, and reverses on each of 4
        // repeats. That gives 5 passes (in, out, in, out, in) lasting about 1 second and ending
        // fully visible. The enabled image replaces the greyed one first.
        Animation blink = new AlphaAnimation(0.0F, 1.0F);
        blink.setDuration(200);
        blink.setStartOffset(20);
        blink.setRepeatMode(Animation.REVERSE);
        blink.setRepeatCount(4);
        findViewById(R.id.arcade_buy_bullets_image).setBackgroundResource(R.drawable.arcade_buy_bullets);
        findViewById(R.id.arcade_buy_bullets).startAnimation(blink);
        if (isSoundOn) {
            notifyNew.start();
        }
    }

    // Flashing this item means it is available for purchase
    public void proposeLifeUp() {
        // Same blink as the bullets panel, applied to the life panel after restoring its enabled
        // image.
        Animation blink = new AlphaAnimation(0.0F, 1.0F);
        blink.setDuration(200);
        blink.setStartOffset(20);
        blink.setRepeatMode(Animation.REVERSE);
        blink.setRepeatCount(4);
        findViewById(R.id.arcade_buy_life_image).setBackgroundResource(R.drawable.arcade_buy_life);
        findViewById(R.id.arcade_buy_life).startAnimation(blink);
        if (isSoundOn) {
            notifyNew.start();
        }
    }

    // Flashing this item means it is available for purchase
    public void proposeSavePoint() {
        // Same blink as the bullets panel, applied to the save point panel after restoring its
        // enabled image.
        Animation blink = new AlphaAnimation(0.0F, 1.0F);
        blink.setDuration(200);
        blink.setStartOffset(20);
        blink.setRepeatMode(Animation.REVERSE);
        blink.setRepeatCount(4);
        findViewById(R.id.arcade_buy_savepoint_image).setBackgroundResource(R.drawable.arcade_buy_save);
        findViewById(R.id.arcade_buy_savepoint).startAnimation(blink);
        if (isSoundOn) {
            notifyNew.start();
        }
    }

    // Proposes next level after successful completion
    public void showNextButton(final int position) {

        // position indexes MainActivity.demoLevels and must be in range when the next button is
        // clicked.
        Dialog dialog = new Dialog(ArcadeActivity.this);
        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        View view = getLayoutInflater().inflate(R.layout.arcade_next_dialog, null);
        dialog.setContentView(view);

        TextView next = dialog.findViewById(R.id.arcade_next_button);
        next.setOnClickListener(v -> {

                // Close this activity and open to another
                Intent intent = getIntent();
                intent.putExtra("LEVEL", MainActivity.demoLevels.get(position));
                finish();
                startActivity(intent);
                dialog.dismiss();

        });

        dialog.show();

    }

}
