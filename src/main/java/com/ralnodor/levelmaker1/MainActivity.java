/*
 * Imports a plain-text level file picked through the system file chooser into
 * Download/LevelMaker1, and also offers buttons to play, create or rate levels. The load button
 * starts the picker with request code 0, and onActivityResult handles that code by asking for a
 * level name in a dialog. The dialog validates the name, copies the picked content into a derived
 * file name, then records the name in the shared "LEVELS" set with a zero high score. demoLevels
 * is shared with the dialog check so that built-in names cannot be reused.
 */
package com.ralnodor.levelmaker1;

import android.app.Dialog;
import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.graphics.Typeface;
import android.net.Uri;
import android.os.Bundle;
import android.os.Environment;
import android.view.View;
import android.view.Window;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;

import com.ralnodor.levelmaker1.util.FileUtils;

import java.io.BufferedInputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.Set;
import java.util.TreeSet;

public class MainActivity extends AppCompatActivity {

  /**
   * Reserved names, all lowercase, so the import dialog compares them against the trimmed,
   * lowercased input.
   */
  public static final ArrayList<String> demoLevels = new ArrayList<>();
  static {
    demoLevels.add("level 1 easy");
    demoLevels.add("level 2 easy");
    demoLevels.add("level 3 normal");
    demoLevels.add("level 4 normal");
    demoLevels.add("level 5 hard");
    demoLevels.add("level 6 hard");
    demoLevels.add("level 7 boss");
    demoLevels.add("level 8 boss");
    demoLevels.add("level 9 long");
    demoLevels.add("level 10 long");
    demoLevels.add("level 11 long");
    demoLevels.add("level 12 long");
  }

  @Override protected void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);
    // Window features must be requested before setContentView, which is why this call comes first.
    requestWindowFeature(Window.FEATURE_NO_TITLE);
    if (getSupportActionBar() != null) {
      getSupportActionBar().hide();
    }
    setContentView(R.layout.main);
    Button playButton = findViewById(R.id.main_play_button);
    playButton.setOnClickListener((View v) ->
      startActivity(new Intent(this, ArcadeLevelsActivity.class))
    );
    Animation pulsateAnimation = AnimationUtils.loadAnimation(this, R.anim.pulsate_button);
    playButton.startAnimation(pulsateAnimation);
    Button createButton = findViewById(R.id.main_create_button);
    createButton.setOnClickListener((View v) ->
      startActivity(new Intent(this, ArcadeMakerActivity.class))
    );
    Button loadButton = findViewById(R.id.main_load_button);
    loadButton.setOnClickListener((View v) -> {
      // Request code 0 here is the only code onActivityResult acts on.
      Intent intent = new Intent(Intent.ACTION_GET_CONTENT);
      intent.setType("text/plain");
      intent.addCategory(Intent.CATEGORY_OPENABLE);
      try {
          startActivityForResult(Intent.createChooser(intent,
            getString(R.string.select_text_file)), 0);
      }
      catch (ActivityNotFoundException ex) {
          // Thrown by startActivityForResult when no installed app can handle the chooser intent.
          Toast.makeText(this, getString(R.string.please_install_file_explorer),
            Toast.LENGTH_LONG).show();
      }
    });
    Button rateButton = findViewById(R.id.main_rate_btn);
    rateButton.setOnClickListener((View v) ->
      startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("market://details?id=com.ralnodor.levelmaker1")))
    );
  }

  @Override
  protected void onActivityResult(int requestCode, int resultCode, Intent data) {
    // Only results for the load request that carry data are processed; anything else falls through
    // to super.
    if ((requestCode == 0) && (data != null)) {
      Uri uri = data.getData();
      if (uri == null) {
        Toast.makeText(this, getString(R.string.cannot_read_file), Toast.LENGTH_LONG).show();
      }
      else {
        // Imported levels go to Download/LevelMaker1; the folder is created on first use, and a
        // failed mkdirs stops the import with a toast.
        File downloadFolder = new File(
            Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOWNLOADS),
                "LevelMaker1");
        if (!downloadFolder.exists() && !downloadFolder.mkdirs()) {
          Toast.makeText(this, getString(R.string.could_not_create_folder) + " " +
            Environment.DIRECTORY_DOWNLOADS + "/LevelMaker1", Toast.LENGTH_LONG).show();
        }
        else {
          Typeface font = Typeface.createFromAsset(getAssets(), "fonts/font_pcsenior.ttf");
          Dialog dialog = new Dialog(this);
          dialog.setContentView(getLayoutInflater().inflate(R.layout.arcade_maker_save_dialog, null));
          dialog.setCancelable(true);
          TextView titleText = dialog.findViewById(R.id.arcade_maker_save_dialog_title);
          titleText.setTypeface(font);
          EditText textField = dialog.findViewById(R.id.arcade_maker_save_dialog_text);
          textField.setTypeface(font);
          textField.setText("");
          dialog.findViewById(R.id.arcade_maker_save_dialog_ok).setOnClickListener((View v) -> {
              // Checks run in order: empty name, then demo name, then file collision. For example,
              // " Level 1 EASY " trims and lowercases to "level 1 easy" and is rejected.
              if (textField.getText().toString().trim().isEmpty()) {
                Toast.makeText(this, getString(R.string.level_name_must_not_be_empty),
                    Toast.LENGTH_LONG).show();
              }
              else if (demoLevels.contains(textField.getText().toString().trim().toLowerCase())) {
                Toast.makeText(this, getString(R.string.cannot_overwrite_demo_level),
                  Toast.LENGTH_LONG).show();
              }
              else {
                String levelName = textField.getText().toString().trim();
                // Every non-alphanumeric character becomes an underscore after lowercasing, so
                // "Boss Fight 2!" becomes "boss_fight_2_.txt". "Boss-Fight" and "boss fight"
                // therefore share one file, which the exists check below catches.
                String fileName = levelName.toLowerCase().replaceAll("[^A-Za-z0-9]", "_") + ".txt";
                File saveFile = new File(downloadFolder, fileName);
                // An existing file is never overwritten; the dialog closes and the user must start
                // the import again.
                if (saveFile.exists()) {
                  Toast.makeText(this, getString(R.string.file_already_exists) + "/Download/LevelMaker1/",
                      Toast.LENGTH_LONG).show();
                  dialog.dismiss();
                } else {
                  // Both streams are closed either way, and a failed copy leaves no file behind.
                  try (InputStream in = new BufferedInputStream(getContentResolver().openInputStream(uri));
                       OutputStream out = new FileOutputStream(saveFile)) {
                      byte[] buf = new byte[1024];
                      int len;
                      // read returns -1 at end of stream, which ends the loop; each chunk writes
                      // only the len bytes actually read.
                      while ((len = in.read(buf)) > 0) {
                        out.write(buf, 0, len);
                      }
                  } catch (IOException e) {
                      // Removes any partially written file and returns before the preferences are
                      // touched, so a failed copy is not listed as a level.
                      saveFile.delete();
                      Toast.makeText(this, getString(R.string.error_writing_file) + " Download/LevelMaker1/" +
                          saveFile.getName(), Toast.LENGTH_LONG).show();
                      dialog.dismiss();
                      return;
                  }
                  Set<String> setOfLevels = FileUtils.getSharedPrefs(this)
                    .getStringSet("LEVELS", new TreeSet<>());
                  // The set from getStringSet is copied before adding, because the stored instance
                  // must not be modified in place. The trimmed display name is stored, not the
                  // file name.
                  setOfLevels = new TreeSet<>(setOfLevels);
                  setOfLevels.add(levelName);
                  FileUtils.getSharedPrefs(this).edit().putStringSet("LEVELS", setOfLevels).apply();
                  // Gives the new level a high score entry of 0, keyed by the same trimmed name
                  // added to "LEVELS".
                  FileUtils.getSharedPrefs(this).edit().putInt("HIGHSCORE_"+levelName, 0).apply();
                  dialog.dismiss();
                  Toast.makeText(this, getString(R.string.level_created) +
                      " - " + levelName, Toast.LENGTH_LONG).show();
                }
              }
          });
          dialog.show();
        }
      }
    }
    // Runs for every result, including ignored request codes and null data.
    super.onActivityResult(requestCode, resultCode, data);
  }

}
