/*
 * Shows the level selection screen: a grid of demo levels gated by an unlock index stored in
 * shared preferences, and a list of custom level names kept as a string set in the same
 * preferences. Tapping an open demo cell or any custom entry starts ArcadeActivity with the level
 * in the "LEVEL" extra. The load button opens a chooser for a plain text file. onActivityResult
 * then asks for a name, copies the file into Download/LevelMaker1, records the name and a zero
 * high score, and recreates the activity so onResume rebuilds both lists.
 */
package com.ralnodor.levelmaker1;

import android.app.Activity;
import android.app.Dialog;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Typeface;
import android.net.Uri;
import android.os.Bundle;
import android.os.Environment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.ArrayAdapter;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.GridView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.ActionBar;
import androidx.appcompat.app.AppCompatActivity;

import com.ralnodor.levelmaker1.util.FileUtils;

import java.io.BufferedInputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Set;
import java.util.TreeSet;

public class ArcadeLevelsActivity extends AppCompatActivity {
    /**
     * Holds the activity itself so the lambdas and the inner adapters can reach a Context without
     * a qualified this.
     */
    private final Context mContext = this;
    /**
     * Loaded in onCreate and read by both adapters when they draw rows, which happens only after
     * onResume has set them up.
     */
    private Typeface tf;

    /**
     * Highest demo index the player may open, reread on every resume (default 0, so only the first
     * demo level opens); a value at or past demoLevels.size() unlocks every demo level.
     */
    private int currentUnlockedDemoLevel;
    
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Must run before setContentView; the support ActionBar is hidden separately because the
        // title feature alone does not remove it.
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        ActionBar actionBar = getSupportActionBar();
        if (actionBar != null) {
            actionBar.hide();
        }
        setContentView(R.layout.levels);
        overridePendingTransition(R.anim.trans_left_in, R.anim.trans_left_out);

        tf = Typeface.createFromAsset(getAssets(), "fonts/font_pcsenior.ttf");
        TextView demoLabel = findViewById(R.id.demo_play_label);
        demoLabel.setTypeface(tf);

        TextView myPlayLabel = findViewById(R.id.my_play_label);
        myPlayLabel.setTypeface(tf);

        Button createButton = findViewById(R.id.levels_create_button);
        createButton.setTypeface(tf);
        createButton.setOnClickListener(
                v -> startActivity(new Intent(ArcadeLevelsActivity.this, ArcadeMakerActivity.class)));

        Button loadButton = findViewById(R.id.levels_load_button);
        loadButton.setOnClickListener(
                v -> {
                    // GET_CONTENT with text/plain and CATEGORY_OPENABLE limits the picker to files
                    // that can be read as a stream, which onActivityResult needs for
                    // openInputStream; request code 0 is the value it checks.
                    Intent intent = new Intent(Intent.ACTION_GET_CONTENT);
                    intent.setType("text/plain");
                    intent.addCategory(Intent.CATEGORY_OPENABLE);

                    try {
                        startActivityForResult(
                                Intent.createChooser(intent, mContext.getString(R.string.select_text_file)), 0);
                    } catch (ActivityNotFoundException ex) {
                        // When no app can handle the chooser, a toast asks for a file explorer
                        // instead of letting the exception end the activity.
                        Toast.makeText(mContext, mContext.getString(R.string.please_install_file_explorer), Toast.LENGTH_SHORT)
                                .show();
                    }
                }
        );
    }

    protected void onResume() {
        super.onResume();

        // Both lists are built here rather than in onCreate so that returning from ArcadeActivity
        // shows a newly unlocked level or a new high score.
        SharedPreferences pref = FileUtils.getSharedPrefs(this);
        currentUnlockedDemoLevel = pref.getInt("UNLOCKED_DEMO_LEVEL", 0);

        int demoLevelsCount = MainActivity.demoLevels.size();
        final String[] demoLevelName = new String[demoLevelsCount];
        // Cell labels are 1-based positions, e.g. three demo levels give "1", "2", "3"; the level
        // itself is the MainActivity.demoLevels entry at the same index.
        for (int i = 0; i < demoLevelsCount; ++i) {
            demoLevelName[i] = String.valueOf(i + 1);
        }
        // demo levels
        GridView list = findViewById(R.id.demo_levels);
        list.setAdapter(new DemoListLevelsAdapter(demoLevelName));
        list.setOnItemClickListener(
                (adapterView, v, position, id) -> {
                    // With currentUnlockedDemoLevel 2, positions 0 to 2 open and position 3 only
                    // shows the locked toast; once the index reaches the level count no position
                    // exceeds it, so all open.
                    if (position < demoLevelName.length && position > currentUnlockedDemoLevel) {
                        Toast.makeText(mContext, mContext.getString(R.string.demo_level_locked), Toast.LENGTH_SHORT)
                                .show();
                        return;
                    }

                    Intent arcadeIntent = new Intent(ArcadeLevelsActivity.this, ArcadeActivity.class);
                    arcadeIntent.putExtra("LEVEL", MainActivity.demoLevels.get(position));
                    startActivity(arcadeIntent);
                });

        // custom levels
        Set<String> levels = FileUtils.getSharedPrefs(this).getStringSet("LEVELS", null);

        // On first run no set is stored, so an empty one is saved to give later reads and the
        // import path a set to copy.
        if (levels == null) {
            levels = new TreeSet<>();
            FileUtils.getSharedPrefs(this).edit().putStringSet("LEVELS", levels).apply();
        }

        final String[] customLevelName = new String[levels.size()];
        // String sets from preferences carry no reliable order, so names are copied and sorted;
        // the click handler indexes customLevelName, so its order must match what the adapter
        // shows.
        ArrayList<String> levelsArray = new ArrayList<>(levels);
        Collections.sort(levelsArray);
        for (int i = 0; i < levelsArray.size(); i++) {
            customLevelName[i] = levelsArray.get(i);
        }

        ListView customList = findViewById(R.id.my_levels);
        customList.setAdapter(new ListLevelsAdapter(this, customLevelName));
        customList.setOnItemClickListener(
                (adapterView, v, position, id) -> {
                    Intent arcadeIntent = new Intent(ArcadeLevelsActivity.this, ArcadeActivity.class);
                    // Custom levels pass the level name itself, whereas demo cells pass the
                    // demoLevels entry.
                    arcadeIntent.putExtra("LEVEL", customLevelName[position]);
                    startActivity(arcadeIntent);
                });
    }

    public void onBackPressed() {
        super.onBackPressed();
        // Uses the right-side transition on the way out, the mirror of the left-side one used on
        // entry.
        overridePendingTransition(R.anim.trans_right_in, R.anim.trans_right_out);
    }

    // this function will receive the file URI
    protected void onActivityResult(int requestCode, int resultCode, final Intent data) {
        // Only results from the load button's request code 0 are handled; a cancelled pick gives
        // null data and falls through to the super call, and resultCode is not inspected.
        if (requestCode == 0 && data != null) {
            Uri uri = data.getData();

            // Some providers return an intent without a URI; without one there is nothing to read,
            // so the import stops here.
            if (uri == null) {
                Toast.makeText(ArcadeLevelsActivity.this, getString(R.string.cannot_read_file), Toast.LENGTH_SHORT).show();
                super.onActivityResult(requestCode, resultCode, data);
                return;
            }

            // create directory Download/LevelMaker1
            File parent = new File(Environment.getExternalStoragePublicDirectory(
                    Environment.DIRECTORY_DOWNLOADS), "LevelMaker1");

            // The folder is created only when missing; if mkdirs fails nothing later could write
            // the copy, so the import stops.
            if (!parent.exists()) {
                if (!parent.mkdirs()) {
                    Toast.makeText(ArcadeLevelsActivity.this, getString(R.string.could_not_create_folder) + " Download/LevelMaker1", Toast.LENGTH_SHORT)
                            .show();
                    super.onActivityResult(requestCode, resultCode, data);
                    return;
                }
            }

            // Get the activity
            final Activity activity = ArcadeLevelsActivity.this;

            // read the typeface
            final Typeface tf = Typeface.createFromAsset(getAssets(), "fonts/font_pcsenior.ttf");

            // show dialog
            final Dialog mDialog = new Dialog(activity);
            // inflate the custom dialog layout
            View dialogView = getLayoutInflater().inflate(R.layout.arcade_maker_save_dialog, null);
            mDialog.setContentView(dialogView);
            // Cancelling the dialog simply drops the picked file, since nothing has been copied
            // yet.
            mDialog.setCancelable(true);
            TextView title = mDialog.findViewById(R.id.arcade_maker_save_dialog_title);
            title.setTypeface(tf);
            final EditText text = mDialog.findViewById(R.id.arcade_maker_save_dialog_text);
            text.setTypeface(tf);
            text.setText("");
            Button okButton = mDialog.findViewById(R.id.arcade_maker_save_dialog_ok);
            okButton.setOnClickListener(
                    v -> {
                        // Blank or whitespace-only names are refused while the dialog stays open
                        // for another try.
                        if (text.getText().toString().trim().isEmpty()) {
                            Toast.makeText(activity, activity.getString(R.string.level_name_must_not_be_empty), Toast.LENGTH_SHORT)
                                    .show();
                            return;
                        }

                        // check for demo games
                        if (MainActivity.demoLevels.contains(text.getText().toString().trim().
                                toLowerCase())) {
                            // Reached when the trimmed, lower-cased name equals a demo level
                            // entry; the dialog stays open so another name can be entered.
                            Toast.makeText(activity,
                                    activity.getString(R.string.cannot_overwrite_demo_level),
                                    Toast.LENGTH_SHORT).show();
                            return;
                        }

                        String levelName = text.getText().toString().trim();
                        // build the file name from the level name
                        String fileName = levelName.toLowerCase().replaceAll("[^A-Za-z0-9]", "_") + ".txt";
                        // The file name lowercases the level name and turns each non-alphanumeric
                        // character into an underscore, e.g. "My Level!" becomes "my_level_.txt",
                        // so "A b" and "a-b" share one file and the second is refused below.
                        File levelFile = new File(parent, fileName);

                        // detect a write-file to the same name and warn the player by showing a toast
                        if (levelFile.exists()) {
                            // An existing file ends the import without touching it or the stored
                            // level names.
                            Toast.makeText(activity, activity.getString(R.string.file_already_exists) + "/Download/LevelMaker1/",
                                    Toast.LENGTH_LONG).show();
                            mDialog.dismiss();
                            return;
                        }

                        // If openInputStream fails with FileNotFoundException, it is caught
                        // below as an IOException. Both streams are closed either way, and a
                        // failed copy leaves no file behind.
                        try (InputStream in = new BufferedInputStream(getContentResolver().openInputStream(uri));
                             OutputStream out = new FileOutputStream(levelFile)) {

                            // Transfer bytes from 'in' to 'out'
                            byte[] buf = new byte[1024];
                            int len;
                            // The loop ends when read returns -1 at end of stream, and each write
                            // copies only len bytes, so a final partial read of e.g. 300 bytes
                            // writes 300, not 1024.
                            while ((len = in.read(buf)) > 0) {
                                out.write(buf, 0, len);
                            }
                        } catch (IOException e) {
                            // The dialog closes and preferences are left unchanged, so the failed
                            // name never appears in the list.
                            levelFile.delete();
                            Toast.makeText(activity,
                                    activity.getString(R.string.error_writing_file) + " Download/LevelMaker1/" + levelFile.getName(),
                                    Toast.LENGTH_LONG).show();
                            mDialog.dismiss();
                            return;
                        }

                        Set<String> levels = FileUtils.getSharedPrefs(activity).getStringSet("LEVELS", new TreeSet<>());
                        // The set handed out by getStringSet must not be modified in place, so a
                        // new TreeSet is filled and saved; adding a name already present leaves it
                        // unchanged.
                        Set<String> levelsCopy = new TreeSet<>(levels);
                        levelsCopy.add(levelName);

                        FileUtils.getSharedPrefs(activity).edit().putStringSet("LEVELS", levelsCopy)
                                .apply();
                        // Uses the same "HIGHSCORE_" key scheme the demo cells read, giving the
                        // new level a score of 0.
                        FileUtils.getSharedPrefs(activity).edit().putInt("HIGHSCORE_" + levelName, 0)
                                .apply();

                        mDialog.dismiss();
                        Toast.makeText(activity, activity.getString(R.string.level_created) + " - " + levelName, Toast.LENGTH_LONG).show();
                        // Recreating the activity runs onResume again, which rereads LEVELS and
                        // shows the new name in the sorted list.
                        recreate();
                    });
            mDialog.show();
        }

        // Reached for every result, including the handled one after its dialog is shown.
        super.onActivityResult(requestCode, resultCode, data);
    }

    /**
     * Builds one grid cell per demo label, choosing the normal or inactive layout from
     * currentUnlockedDemoLevel as read in the latest onResume.
     */
    private class DemoListLevelsAdapter extends BaseAdapter {
        private final String[] levels;

        public DemoListLevelsAdapter(String[] levels) {
            this.levels = levels;
        }

        @Override
        public int getCount() {
            return levels.length;
        }

        @Override
        public Object getItem(int position) {
            return null;
        }

        @Override
        public long getItemId(int position) {
            return 0;
        }

        public View getView(int position, View convertView, ViewGroup parent) {
            // A fresh view is inflated for every call; convertView is never reused.
            LayoutInflater mInflater = (LayoutInflater) mContext.getSystemService(Context.LAYOUT_INFLATER_SERVICE);

            // Open when the position is at or below the unlock index, or when the index has
            // reached the level count; e.g. with five levels and index 2, cells 0 to 2 are open
            // and 3 to 4 are locked, while index 5 opens all.
            if (position <= currentUnlockedDemoLevel && currentUnlockedDemoLevel < MainActivity.demoLevels.size() ||
                    currentUnlockedDemoLevel >= MainActivity.demoLevels.size()) {
                // unlocked
                // We must create a View:
                LinearLayout li = (LinearLayout) mInflater.inflate(R.layout.main_demo_list_item, parent, false);
                TextView tv = li.findViewById(R.id.main_item_level_title);
                tv.setTypeface(tf);
                tv.setText(levels[position]);

                TextView scoreView = li.findViewById(R.id.main_item_level_score);
                scoreView.setTypeface(tf);
                // The score is looked up under "HIGHSCORE_" plus the demoLevels entry at this
                // position, shown as 0 when none is stored.
                scoreView.setText("" + FileUtils.getSharedPrefs(mContext).
                        getInt("HIGHSCORE_" + MainActivity.demoLevels.get(position), 0));

                // if it is the next level to open then animate it
                if (position == currentUnlockedDemoLevel &&
                        FileUtils.getSharedPrefs(mContext).getInt("HIGHSCORE_" + MainActivity.demoLevels.get(position), 0) == 0) {
                    // Only the frontier level pulses, and only while its stored score is 0; once
                    // it has a score the pulse stops.
                    Animation animBlink = AnimationUtils.loadAnimation(mContext, R.anim.pulsate_button);
                    tv.startAnimation(animBlink);
                }

                return li;
            } else {
                // locked
                LinearLayout li = (LinearLayout) mInflater.inflate(R.layout.main_demo_list_item_inactive, parent, false);
                // Locked cells use the inactive layout but still show the stored score for that
                // demo entry.
                TextView tv = li.findViewById(R.id.main_item_level_inactive_title);
                tv.setTypeface(tf);
                tv.setText(levels[position]);

                TextView scoreView = li.findViewById(R.id.main_item_level_inactive_score);
                scoreView.setTypeface(tf);
                scoreView.setText("" + FileUtils.getSharedPrefs(mContext).
                        getInt("HIGHSCORE_" + MainActivity.demoLevels.get(position), 0));

                return li;
            }
        }
    }

    /**
     * Shows each custom level name as a text row drawn in the shared typeface.
     */
    private class ListLevelsAdapter extends ArrayAdapter<String> {

        public ListLevelsAdapter(Context mContext, String[] customLevelName) {
            super(mContext, R.layout.main_demo_list_item, customLevelName);
        }

        public View getView(int position, View convertView, ViewGroup parent) {
            // First let the ArrayAdapter fill the item view and then set the typeface
            convertView = super.getView(position,
                    ((LayoutInflater) getContext().getSystemService(LAYOUT_INFLATER_SERVICE)).
                            inflate(R.layout.main_list_item, null).
                            findViewById(R.id.main_item_level), parent);

            // The view handed to ArrayAdapter is a fresh main_item_level view from main_list_item,
            // so the name is placed in it; the cast relies on that view being a TextView.
            TextView tv = ((TextView) convertView);
            tv.setTypeface(tf);
            return convertView;
        }
    }
}
