/*
 * Runs the level editor screen, where the player picks an item with a button and taps the game
 * field to place it on the current screen, through the view's drawing thread. A posted setup step
 * either loads a saved level by the name passed in the intent or starts a new one, then brings the
 * screen counter, size spinner and fire checkbox in line with the thread's state. Saving goes
 * through a name dialog and, when needed, a storage permission request whose result resumes the
 * save. Emailing attaches the saved text file, and an interstitial ad may be shown after a save or
 * on back.
 */
package com.ralnodor.levelmaker1;

import static android.view.View.VISIBLE;

import android.Manifest;
import android.annotation.SuppressLint;
import android.app.Dialog;
import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.graphics.Typeface;
import android.media.MediaPlayer;
import android.net.Uri;
import android.os.Bundle;
import android.os.Environment;
import android.util.Log;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.appcompat.app.ActionBar;
import androidx.appcompat.app.AppCompatActivity;
import androidx.core.content.ContextCompat;
import androidx.core.content.FileProvider;

import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.MobileAds;
import com.google.android.gms.ads.interstitial.InterstitialAd;
import com.google.android.gms.ads.interstitial.InterstitialAdLoadCallback;
import com.ralnodor.levelmaker1.util.AdUtils;
import com.ralnodor.levelmaker1.util.DisplayUtils;
import com.ralnodor.levelmaker1.util.FileUtils;

import java.io.File;
import java.util.List;

public class ArcadeMakerActivity extends AppCompatActivity {

    /**
     * Short sounds for accepted and rejected actions and for turning firing on; all three are
     * released in onDestroy, so they must not be used after it.
     */
    MediaPlayer playerOK, playerKO, playerFire;

    private ArcadeMakerView gameView;

    /**
     * Item code placed on each tap; -1 means no item button has been pressed yet, and the touch
     * listener refuses to place anything until one is.
     */
    private int selectedItem = -1;

    /**
     * Name of the level as last loaded or saved; null means this level has never been saved, which
     * blocks sharing by email.
     */
    private String filename;

    /**
     * Stays null until a load callback delivers an ad, so every show call checks it first.
     */
    private InterstitialAd interstitial;

    /**
     * Kept as a field so the same callback can be passed again when a new ad is loaded after one
     * is shown.
     */
    private InterstitialAdLoadCallback callback;
    private static final int REQUEST_CODE_WRITE_EXTERNAL = 1;
    /**
     * Hold the save dialog's name field and the dialog itself while the permission request is
     * pending, so onRequestPermissionsResult can finish or cancel the save; both are cleared
     * afterwards.
     */
    private TextView pendingNameView;
    private Dialog pendingDialog;

    @SuppressLint("SetTextI18n")
    @Override
    public void onCreate(Bundle icicle) {
        super.onCreate(icicle);
        // Window features must be requested before setContentView adds content, so this call has
        // to stay ahead of it.
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        ActionBar actionBar = getSupportActionBar();
        if (actionBar != null) {
            actionBar.hide();
        }
        // Tell the system to use the layout defined in our XML file
        setContentView(R.layout.arcade_maker);
        overridePendingTransition(R.anim.trans_left_in, R.anim.trans_left_out);

        getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);

        playerOK = MediaPlayer.create(this, R.raw.arcade_maker_select_ok);
        playerKO = MediaPlayer.create(this, R.raw.arcade_maker_select_ko);
        playerFire = MediaPlayer.create(this, R.raw.arcade_fire);

        gameView = findViewById(R.id.arcade_maker_view);
        // Width and height are set to the same value so the game field is square.
        int reqGameFieldWidth= DisplayUtils.getGameViewWidth(ArcadeMakerActivity.this, 2f);
        gameView.getLayoutParams().height = reqGameFieldWidth;
        gameView.getLayoutParams().width = reqGameFieldWidth;
        gameView.requestLayout();

        // Placement works in three steps: with no item chosen only a toast is shown; otherwise the
        // thread's setItem decides whether the touched spot is valid, and a rejected boss (code 6)
        // gets its own message. Returning false leaves the event to the view's own touch handling.
        gameView.setOnTouchListener((view, motionEvent) -> {

            if ( selectedItem == -1) {
                Toast.makeText(ArcadeMakerActivity.this, getString(R.string.no_item_selected), Toast.LENGTH_SHORT).show();
                return false;
            }

            if ( !gameView.getThread().setItem(motionEvent.getX(), motionEvent.getY(), selectedItem) ) {

                if ( selectedItem == 6 ) {
                    Toast.makeText(ArcadeMakerActivity.this, getString(R.string.boss_wrong_location), Toast.LENGTH_SHORT).show();
                } else {
                    Toast.makeText(ArcadeMakerActivity.this, getString(R.string.item_wrong_location), Toast.LENGTH_SHORT).show();
                }
                playerKO.start();

            } else {

                playerOK.start();
            }

            return false;
        });

        Typeface typeface = Typeface.createFromAsset(getAssets(), "fonts/font_pcsenior.ttf");

        TextView currentScreen = findViewById(R.id.arcade_maker_current_screen);
        currentScreen.setTypeface(typeface);
        Spinner spinner = findViewById(R.id.arcade_maker_level_size_list);
        CheckBox heroCanFire = findViewById(R.id.arcade_maker_hero_can_fire);
        heroCanFire.setTypeface(typeface);

// Retrieves the level name passed in the intent. If no object was passed in the bundle (non-existing level) it just sets it as a default level.

        Bundle extras = getIntent().getExtras();
        // Reset to null explicitly so a missing extra and a missing bundle both take the new-level
        // branch below.
        filename = null;
        if (extras != null) {
            filename = extras.getString("LEVEL");
        }

        if ( filename != null ) {
            setTitle("Level Maker - Edit - " + filename);

            // Retrieves the screens from the file and updates the levelSize variable accordingly,
            // once the view is attached and its surface made, before the user can touch anything
            gameView.post(() -> {

                gameView.getThread().retrieveItemsFromFile(filename);
                currentScreen.setText("1/" + gameView.getThread().getLevelSize());
                // Maps the loaded size constant to its spinner index (short 0, medium 1, long 2);
                // a size matching none of these leaves the spinner where it is.
                switch (gameView.getThread().getLevelSize()) {
                    case ArcadeMakerView.LEVEL_SIZE_SHORT:
                        spinner.setSelection(0);
                        break;
                    case ArcadeMakerView.LEVEL_SIZE_MEDIUM:
                        spinner.setSelection(1);
                        break;
                    case ArcadeMakerView.LEVEL_SIZE_LONG:
                        spinner.setSelection(2);
                        break;
                }
                heroCanFire.setChecked(gameView.getThread().getHeroCanFire());
                // The ship picture shows a gun only when firing is enabled.
                if ( heroCanFire.isChecked() ) {
                    findViewById(R.id.arcade_maker_hero_can_fire_image).setBackgroundResource(R.drawable.arcade_ship_01);
                } else {
                    findViewById(R.id.arcade_maker_hero_can_fire_image).setBackgroundResource(R.drawable.arcade_ship_no_gun_02);
                }

            });

        } else {

            setTitle("Level Maker - Edit - New Level");

            // A new level starts at the short size of 8 screens, with the hero able to fire. It is
            // set up when the edit path loads.
            gameView.post(() -> {

                currentScreen.setText("1/8");
                gameView.getThread().setShortLevelSize();
                spinner.setSelection(0);
                heroCanFire.setChecked(true);
                findViewById(R.id.arcade_maker_hero_can_fire_image).setBackgroundResource(R.drawable.arcade_ship_01);
                gameView.getThread().setHeroCanFire(true);

            });
        }

        // Keeps the thread's flag and the ship picture in step with the checkbox on every click.
        heroCanFire.setOnClickListener(v -> {

            gameView.getThread().setHeroCanFire(heroCanFire.isChecked());
            if ( heroCanFire.isChecked() ) {
                findViewById(R.id.arcade_maker_hero_can_fire_image).setBackgroundResource(R.drawable.arcade_ship_01);
                playerFire.start();
            } else {
                findViewById(R.id.arcade_maker_hero_can_fire_image).setBackgroundResource(R.drawable.arcade_ship_no_gun_02);
                if ( playerFire.isPlaying() ) {
                    // A stopped MediaPlayer must be prepared again before start can be called, so
                    // the sound is re-prepared here for the next time firing is turned on.
                    playerFire.stop();
                    playerFire.prepareAsync();
                }
            }
        });

        Button arrowL = findViewById(R.id.arcade_maker_arrow_left);
        // previousScreen and nextScreen return the number of the screen now shown, which is
        // written as "current/total", for example "3/8".
        arrowL.setOnClickListener(v -> currentScreen.setText(gameView.getThread().previousScreen() + "/" + gameView.getThread().getLevelSize()));

        Button arrowR = findViewById(R.id.arcade_maker_arrow_right);
        arrowR.setOnClickListener(v -> currentScreen.setText(gameView.getThread().nextScreen() + "/" + gameView.getThread().getLevelSize()));

        // Both the closed spinner and its drop-down list use the custom font, but only the closed
        // view forces white text. Each row layout must be a TextView for these casts to hold.
        ArrayAdapter<CharSequence> adapter = new ArrayAdapter<CharSequence>(this, R.layout.arcade_maker_spinner_item, getResources().getStringArray(R.array.level_size_array)) {
            @NonNull
            @Override
            public View getView(int position, View convertView, @NonNull ViewGroup parent) {
                View view = super.getView(position, convertView, parent);
                TextView text = (TextView) view;
                text.setTypeface(typeface);
                text.setTextColor(ArcadeMakerActivity.this.getColor(android.R.color.white));
                return view;
            }
            @Override
            public View getDropDownView(int position, View convertView, @NonNull ViewGroup parent) {
                View view = super.getDropDownView(position, convertView, parent);
                ((TextView) view).setTypeface(typeface);
                return view;
            }
        };
        adapter.setDropDownViewResource(R.layout.arcade_maker_spinner_dropdown_item);
        spinner.setAdapter(adapter);

        // Runs whenever the spinner's selected position changes, including changes made by the
        // setSelection calls in the posted setup. Each time it applies the matching size to the
        // thread and moves the counter back to screen 1.
        spinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            public void onItemSelected(AdapterView<?> parent, View view, int pos, long id) {

                if ( pos == 0 ) {
                    gameView.getThread().setShortLevelSize();
                } else if ( pos == 1 ) {
                    gameView.getThread().setMediumLevelSize();
                } else if ( pos == 2 ) {
                    gameView.getThread().setLongLevelSize();
                }

                currentScreen.setText("1/" + gameView.getThread().getLevelSize());
                playerOK.start();
            }

            public void onNothingSelected(AdapterView<?> parent) {
                // Do nothing
            }
        });

        // Each item button below shows its label and stores its own item code for the touch
        // listener. The codes are not in button order: the breakable obstacle uses 9, the boss 6,
        // and the fourth and fifth enemies 7 and 8.
        final TextView itemSelectedLabel = findViewById(R.id.arcade_maker_item_selected_label);

        Button blank = findViewById(R.id.arcade_maker_blank);
        blank.setOnClickListener(v -> {
            itemSelectedLabel.setVisibility(VISIBLE);
            itemSelectedLabel.setText(getString(R.string.item_blank));
            selectedItem = 0;
            playerOK.start();
        });

        Button enemy1 = findViewById(R.id.arcade_maker_enemy_01);
        enemy1.setOnClickListener(v -> {
            itemSelectedLabel.setVisibility(VISIBLE);
            itemSelectedLabel.setText(getString(R.string.item_grunt));
            selectedItem = 1;
            playerOK.start();
        });

        Button obstacle1 = findViewById(R.id.arcade_maker_obstacle_01);
        obstacle1.setOnClickListener(v -> {
            itemSelectedLabel.setVisibility(VISIBLE);
            itemSelectedLabel.setText(getString(R.string.item_unbreakable_obstacle));
            selectedItem = 2;
            playerOK.start();
        });

        Button obstacle2 = findViewById(R.id.arcade_maker_obstacle_02);
        obstacle2.setOnClickListener(v -> {
            itemSelectedLabel.setVisibility(VISIBLE);
            itemSelectedLabel.setText(getString(R.string.item_breakable_obstacle));
            selectedItem = 9;
            playerOK.start();
        });

        Button coin = findViewById(R.id.arcade_maker_coin);
        coin.setOnClickListener(v -> {
            itemSelectedLabel.setVisibility(VISIBLE);
            itemSelectedLabel.setText(getString(R.string.item_coin));
            selectedItem = 3;
            playerOK.start();
        });

        Button enemy2 = findViewById(R.id.arcade_maker_enemy_02);
        enemy2.setOnClickListener(v -> {
            itemSelectedLabel.setVisibility(VISIBLE);
            itemSelectedLabel.setText(getString(R.string.item_shooter));
            selectedItem = 4;
            playerOK.start();
        });

        Button enemy3 = findViewById(R.id.arcade_maker_enemy_03);
        enemy3.setOnClickListener(v -> {
            itemSelectedLabel.setVisibility(VISIBLE);
            itemSelectedLabel.setText(getString(R.string.item_patroller));
            selectedItem = 5;
            playerOK.start();
        });

        Button enemy4 = findViewById(R.id.arcade_maker_enemy_04);
        enemy4.setOnClickListener(v -> {
            itemSelectedLabel.setVisibility(VISIBLE);
            itemSelectedLabel.setText(getString(R.string.item_approacher));
            selectedItem = 7;
            playerOK.start();
        });

        Button enemy5 = findViewById(R.id.arcade_maker_enemy_05);
        enemy5.setOnClickListener(v -> {
            itemSelectedLabel.setVisibility(VISIBLE);
            itemSelectedLabel.setText(getString(R.string.item_surpriser));
            selectedItem = 8;
            playerOK.start();
        });

        Button enemyBoss = findViewById(R.id.arcade_maker_enemy_boss);
        enemyBoss.setOnClickListener(v -> {
            itemSelectedLabel.setVisibility(VISIBLE);
            itemSelectedLabel.setText(getString(R.string.item_boss));
            selectedItem = 6;
            playerOK.start();
        });

        Button saveButton = findViewById(R.id.arcade_maker_save_button);
        // Builds a new dialog on every press. The name field starts with the current filename,
        // which is empty for a never-saved level.
        saveButton.setOnClickListener(view -> {

            final Dialog dialog = new Dialog(ArcadeMakerActivity.this);
            dialog.setContentView(getLayoutInflater().inflate(R.layout.arcade_maker_save_dialog, null));
            dialog.setCancelable(true);

            TextView textTitle = dialog.findViewById(R.id.arcade_maker_save_dialog_title);
            textTitle.setTypeface(typeface);

            final TextView name = dialog.findViewById(R.id.arcade_maker_save_dialog_text);
            name.setTypeface(typeface);
            name.setText(filename);

            Button okButton = dialog.findViewById(R.id.arcade_maker_save_dialog_ok);
            // With permission already granted the save happens at once. Otherwise the dialog and
            // field are parked in the pending fields, and onRequestPermissionsResult resumes or
            // cancels the save.
            okButton.setOnClickListener(v -> {
                // Perform action on click
                if (ContextCompat.checkSelfPermission(this,
                        Manifest.permission.WRITE_EXTERNAL_STORAGE)
                        == PackageManager.PERMISSION_GRANTED) {
                    // Permission already granted, save file directly
                    saveFileToExternalStorage(name, dialog);
                } else {
                    // Store name view & dialog to handle after permission granted
                    pendingNameView = name;
                    pendingDialog = dialog;
                    // Request permission
                    requestPermissions(new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                            REQUEST_CODE_WRITE_EXTERNAL);
                }
            });
            dialog.show();
        });

        Button emailButton = findViewById(R.id.arcade_maker_email_button);
        emailButton.setOnClickListener(view -> {

            // Sharing needs a saved level, because the attachment's file name is derived from
            // filename.
            if ( filename == null ) {
                Toast.makeText(ArcadeMakerActivity.this, getString(R.string.you_have_not_saved_yet), Toast.LENGTH_SHORT).show();
                playerKO.start();
            } else {

                // Check if external storage is mounted
                if (Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState())) {

                    // Open the external storage directory
                    File folder = new File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOWNLOADS), "LevelMaker1");

                    // Check if the folder exists
                    if ( !folder.exists() ) {
                        Toast.makeText(ArcadeMakerActivity.this, getString(R.string.could_not_open_folder) + " Download/LevelMaker1", Toast.LENGTH_SHORT).show();
                        playerKO.start();
                    } else {
                        // The file name is the level name in lower case, with every character
                        // other than ASCII letters and digits replaced by an underscore, plus
                        // ".txt". For example, "My Level!" becomes "my_level_.txt".
                        String name = filename.toLowerCase().replaceAll("[^A-Za-z0-9]", "_") + ".txt";
                        File file = new File(folder, name);
                        shareByEmail(file);
                        playerOK.start();
                    }
                } else {
                    Toast.makeText(ArcadeMakerActivity.this, getString(R.string.could_not_access_storage), Toast.LENGTH_SHORT).show();
                }
            }
        });

        // Initialize the Mobile Ads SDK
        MobileAds.initialize(this, initializationStatus -> { });

        // Only the success path is handled; if loading fails, interstitial stays as it was.
        callback = new InterstitialAdLoadCallback() {
            @Override
            public void onAdLoaded(@NonNull InterstitialAd interstitialAd) {
                interstitial = interstitialAd;
            }
        };
        InterstitialAd.load(this,"ca-app-pub-0000000000000000/0000000000", new AdRequest.Builder().build(), callback);
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, @NonNull String[] permissions, @NonNull int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        if (requestCode == REQUEST_CODE_WRITE_EXTERNAL) {
            if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                // Storage permission granted, save file
                if (pendingNameView != null && pendingDialog != null) {
                    // Both pending references are needed; if either is missing, nothing is saved,
                    // but they are still cleared only in this branch.
                    saveFileToExternalStorage(pendingNameView, pendingDialog);
                    pendingNameView = null;
                    pendingDialog = null;
                }
            } else {
                Toast.makeText(this, getString(R.string.cannot_read_file), Toast.LENGTH_SHORT).show();
                // On denial the dialog is closed and the pending state dropped, so a later save
                // starts over.
                if (pendingDialog != null) {
                    pendingDialog.dismiss();
                }
                pendingNameView = null;
                pendingDialog = null;
            }
        }
    }

    /**
     * Validates the name typed in the dialog, then saves and dismisses the dialog. The name is
     * trimmed before every check and before use, so "  Foo " is saved as "Foo". It is rejected
     * when empty or when its lower-case form is one of MainActivity.demoLevels. On either
     * rejection the dialog stays open for another try.
     */
    private void saveFileToExternalStorage(TextView name, Dialog dialog) {

        if ( name.getText().toString().trim().isEmpty() ) {

            Toast.makeText(ArcadeMakerActivity.this, getString(R.string.level_name_must_not_be_empty), Toast.LENGTH_SHORT).show();
        } else if ( MainActivity.demoLevels.contains(name.getText().toString().trim().toLowerCase()) ) {

            Toast.makeText(ArcadeMakerActivity.this, getString(R.string.cannot_overwrite_demo_level), Toast.LENGTH_SHORT).show();
        } else {

            // filename is updated before the thread saves, so the title, the highscore key and
            // later email sharing all use the new name.
            filename = name.getText().toString().trim();
            gameView.getThread().saveItemsToFile(filename);
            setTitle("Level Maker - Edit - " + filename);

            // Resets the level highscore
            FileUtils.getSharedPrefs(ArcadeMakerActivity.this).edit().putInt("HIGHSCORE_" + filename, 0).apply();

            playerOK.start();

            dialog.dismiss();

            // An ad is shown only if one has loaded and AdUtils allows it. A new ad is requested
            // right after, since a shown interstitial cannot be shown again.
            if (interstitial != null && AdUtils.canDisplayAd()) {
                interstitial.show(ArcadeMakerActivity.this);
                InterstitialAd.load(this,"ca-app-pub-0000000000000000/0000000000", new AdRequest.Builder().build(), callback);
            }
        }
    }

    /**
     * Sends the level file through an ACTION_SEND chooser. The file is exposed as a content URI
     * from FileProvider, whose authority is the package name plus ".provider"; this must match the
     * provider declared for the app.
     */
    private void shareByEmail(File file) {

        Intent emailIntent = new Intent(Intent.ACTION_SEND);
        emailIntent.setType("*/*");
        // Recipients
        emailIntent.putExtra(Intent.EXTRA_EMAIL, new String[]{""});
        emailIntent.putExtra(Intent.EXTRA_SUBJECT, "Level Maker 1 - " + getString(R.string.shared_level));
        emailIntent.putExtra(Intent.EXTRA_TEXT, getString(R.string.check_this_out) + "\r\n\r\n(" + " " + getString(R.string.install_app_from_here) + " https://play.google.com/store/apps/details?id=com.ralnodor.levelmaker1" + " )");

        Uri fileUri = FileProvider.getUriForFile(this, getApplicationContext().getPackageName() + ".provider", file);

        emailIntent.putExtra(Intent.EXTRA_STREAM, fileUri);
        // setFlags replaces any flags already on the intent with the read grant, which is passed
        // to the app that receives the send.
        emailIntent.setFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);

        try {
            Intent chooser = Intent.createChooser(emailIntent, getString(R.string.send_by_email));
            // Each package returned for the chooser intent is given read and write access to the
            // file URI before the chooser starts.
            List<ResolveInfo> resInfoList = getPackageManager().queryIntentActivities(chooser, PackageManager.MATCH_DEFAULT_ONLY);

            for (ResolveInfo resolveInfo : resInfoList) {
                String packageName = resolveInfo.activityInfo.packageName;
                grantUriPermission(packageName, fileUri, Intent.FLAG_GRANT_READ_URI_PERMISSION | Intent.FLAG_GRANT_WRITE_URI_PERMISSION);
            }

            startActivity(chooser);  // Use the chooser here!
        } catch (ActivityNotFoundException ex) {
            Toast.makeText(this, getString(R.string.no_email_client_installed), Toast.LENGTH_SHORT).show();
            playerKO.start();
        }
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        // The view's thread may not exist yet, so its state is saved only when it does; the same
        // check guards the restore below.
        if(gameView.getThread() != null) gameView.getThread().saveState(outState);
        Log.w(this.getClass().getName(), "SIS called");
    }

    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState) {
        super.onRestoreInstanceState(savedInstanceState);
        if(gameView.getThread() != null) gameView.getThread().restoreState(savedInstanceState);
        Log.w(this.getClass().getName(), "RIS called");
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        playerOK.release();
        playerKO.release();
        playerFire.release();
    }

    @Override
    public void onBackPressed() {

        // An ad is shown on the way back only when AdUtils allows it and one has loaded; the
        // activity then finishes either way.
        if ( AdUtils.canDisplayAd() ) {
            if (interstitial != null) {
                interstitial.show(ArcadeMakerActivity.this);
            }
        }

        super.onBackPressed();
        // The reverse slide mirrors the transition set in onCreate.
        overridePendingTransition(R.anim.trans_right_in, R.anim.trans_right_out);
    }
}
