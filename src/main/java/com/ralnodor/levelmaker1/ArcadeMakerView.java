/*
 * Runs a level editor on a SurfaceView: a background thread draws, frame after frame, a seven-row
 * grid for the screen being viewed, with the enemies, obstacles, coins, boss and finish line
 * placed on it. It also loads and saves levels as semicolon-separated text files in
 * Download/LevelMaker1. The surface callbacks create and start the thread, pass it the surface
 * size (which decodes and scales the images), and stop it when the surface goes away. Items live
 * in three Object grids shared by the thread and the outer view. Each item keeps its screen number
 * and its pixel position within that screen, and draws only when that screen is currentScreen.
 * Files measure x in level units of 600 per screen and are scaled by screenWidth/600.
 */
package com.ralnodor.levelmaker1;

import android.content.Context;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Rect;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.util.AttributeSet;
import android.util.Log;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.widget.Toast;

import com.ralnodor.levelmaker1.util.FileUtils;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.FileReader;
import java.io.IOException;
import java.io.PrintWriter;
import java.util.Set;
import java.util.TreeSet;

/**
 * View that draws the level grid and the items placed on it.
 */
public class ArcadeMakerView extends SurfaceView implements SurfaceHolder.Callback {
    
    /** Constants for the level size */
    public static final int LEVEL_SIZE_SHORT = 8;
    /**
     * The size constants are counts of screens; levelLength takes one of them, and setItem, doDraw
     * and the file code treat screen 1 and screen levelLength as the special first and last
     * screens.
     */
    public static final int LEVEL_SIZE_MEDIUM = 16;
    public static final int LEVEL_SIZE_LONG = 24;
    
    private final Context mContext;
    
    // Items on the first screen, the middle screens and the last screen
    private final Object[][] firstScreenItems = new Object[7][5];
    /**
     * Middle screens share one grid, seven columns per screen: array column = screen column +
     * (screen - 2) * 7, so screen 3, column 2 is column 9. The width of 154 equals (24 - 2) * 7,
     * which fits the longest level. The first-screen grid holds only screen columns 2 to 6, at
     * array columns 0 to 4.
     */
    private final Object[][] middleScreenItems = new Object[7][154];
    /**
     * The last screen stores only columns 0 to 5. Column 6 is where the finish line and the boss
     * are drawn, and neither is kept in a grid.
     */
    private final Object[][] lastScreenItems = new Object[7][6];
    

    /** Indicates current screen on the UI */
    private int currentScreen = 0;
    
    /** Length of the current level */
    private int levelLength;
    
    /** Current size of the view */
    private int screenWidth;
    /**
     * Set only by setSurfaceSize. Every cell size derives from screenWidth / 7, so cells are
     * square and rows use the same spacing as columns.
     */
    private int screenHeight;
    
    /** Whether the hero can fire or not */
    private boolean heroCanFire;
    
    /** Pointer to the game thread */
    private GameThread gameThread;
    
    /**
     * White anti-aliased stroke used for the grid lines; created in initItems, so it exists only
     * once a surface size has arrived.
     */
    private Paint mLinePaint;
    
    
    /**
     * Enemy bitmaps indexed by the enemy id (0 to 4) that is written to and read from level files.
     */
    private Bitmap[] enemyImgs;
    /**
     * The full bounds of each enemy bitmap, used as the source rectangle so that the whole image
     * is stretched into a cell.
     */
    private Rect[] enemyRects;

    
    /**
     * Obstacle bitmaps for obstacle ids 0 and 1, with their source bounds alongside.
     */
    private Bitmap[] obstacleImgs;
    private Rect[] obstacleRects;
    
    private Bitmap coinImg;
    private Rect coinRect;
    
    private Bitmap bossImg;
    private Rect bossRect;
    
    /**
     * Created in initItems and drawn only while the last screen is shown.
     */
    private FinishLine finishLine;
    
    /**
     * Null when the level has no boss, and at most one at a time. It is set by setItem type 6 or a
     * type 5 file record, and cleared by erasing in the last screen's rightmost column.
     */
    private Boss boss;
    
    /**
     * Decoded at natural size here, then replaced in initItems by a copy scaled to the surface.
     */
    private Bitmap mBackgroundImage;

    
    /**
     * Registering this view as the holder's callback makes the surface events create, size and
     * stop the GameThread. The background is decoded unscaled because the surface size is not
     * known yet.
     */
    public ArcadeMakerView(Context context, AttributeSet attrs) {
        super(context, attrs);

        // register our interest in hearing about changes to our surface
        SurfaceHolder holder = getHolder();
        holder.addCallback(this);

        mContext = context;
        // load background image as a Bitmap instance
        mBackgroundImage = BitmapFactory.decodeResource(context.getResources(), R.drawable.arcade_background_1);
        
    }
    
    /**
     * Called from setSurfaceSize under the holder lock. It must run before any Enemy or Obstacle
     * is built, since their constructors index enemyImgs and obstacleImgs. The finish line starts
     * at 6/7 of the width and is one cell wide: for a width of 700, x is 600 and the width is 100.
     */
    private void initItems() {        
        Resources res = mContext.getResources();
        Bitmap finishLineImg = BitmapFactory.decodeResource(res, R.drawable.arcade_finish_line);
        finishLine = new FinishLine(finishLineImg, (6 * screenWidth) / 7, screenWidth / 7, screenHeight);
        
        enemyImgs = new Bitmap[5];
        enemyImgs[0] = BitmapFactory.decodeResource(res, R.drawable.arcade_enemy_01);
        enemyImgs[1] = BitmapFactory.decodeResource(res, R.drawable.arcade_enemy_02);
        enemyImgs[2] = BitmapFactory.decodeResource(res, R.drawable.arcade_enemy_03);
        enemyImgs[3] = BitmapFactory.decodeResource(res, R.drawable.arcade_enemy_04);
        enemyImgs[4] = BitmapFactory.decodeResource(res, R.drawable.arcade_enemy_05);
        
        enemyRects = new Rect[5];
        for (int i = 0; i < enemyRects.length; i++) {
            // Source rectangles cover each whole bitmap, so drawing scales the image into the
            // destination cell whatever its pixel size.
            enemyRects[i] = new Rect(0, 0, enemyImgs[i].getWidth(), enemyImgs[i].getHeight());
        }
        
        obstacleImgs = new Bitmap[2];
        obstacleImgs[0] = BitmapFactory.decodeResource(res, R.drawable.arcade_obstacle_0_1);
        obstacleImgs[1] = BitmapFactory.decodeResource(res, R.drawable.arcade_obstacle_1_1);
        
        obstacleRects = new Rect[2];
        for (int i = 0; i < obstacleRects.length; i++) {
            obstacleRects[i] = new Rect(0, 0, obstacleImgs[i].getWidth(), obstacleImgs[i].getHeight());
        }
        
        coinImg = BitmapFactory.decodeResource(res, R.drawable.arcade_coin);
        coinRect = new Rect(0, 0, coinImg.getWidth(), coinImg.getHeight());
        
        bossImg = BitmapFactory.decodeResource(res, R.drawable.arcade_enemy_boss);
        bossRect = new Rect(0, 0, bossImg.getWidth(), bossImg.getHeight());
        
        mLinePaint = new Paint();
        mLinePaint.setStyle(Paint.Style.STROKE);
        mLinePaint.setAntiAlias(true);
        mLinePaint.setTextSize(screenWidth/15f);
        mLinePaint.setPathEffect(null);
        mLinePaint.setARGB(255, 255, 255, 255);
        
        // Scaling to the surface lets doDraw paint it at 0,0 to cover the whole frame. On each
        // size change the bitmap already scaled is the one that gets rescaled.
        mBackgroundImage = Bitmap.createScaledBitmap(mBackgroundImage, screenWidth, screenHeight, true);
        
    }
    /**
     * An enemy placed on the grid. x and y are pixels within its own screen, and the image is
     * drawn as a square of the given size. id selects the bitmap and is saved back to file, and
     * screen decides on which screen it is visible.
     */
    private class Enemy {
        private final int width, height;
        private final float x;
        private final float y;
        private final Bitmap image; // Image to be used
        private final Rect imageRect;
        private final int id; // indicates id of image
        /**
         * Not final so that the level size setters can move last-screen items to the new last
         * screen number.
         */
        private int screen;
        
        Enemy(float x, float y, int size, int index, int screen) {
            
            this.width = size;
            this.height = size;
            this.x = x;
            this.y = y;
            this.id = index;
            this.screen = screen;
            
            image = enemyImgs[index];
            imageRect = enemyRects[index];
        }
        
        void draw(Canvas canvas) {
            if (screen == currentScreen) {
                // The destination is built per frame from the stored pixel position. Truncating to
                // int keeps the drawn cell on the same integers that setItem used.
                Rect tempRect = new Rect((int) x, (int) y, (int) (x + width), (int) (y + height));
                canvas.drawBitmap(image, imageRect, tempRect, null);
            }
        }
    }
    
    /**
     * Same drawing rule as Enemy, but the bitmap comes from the caller and there is no id. It is
     * saved as a type 4 record.
     */
    private class Coin {
        private final int width, height;
        private final float x;
        private final float y;
        private int screen;
        private final Bitmap bmp; // Image to be used
        private final Rect bmpRect;
        
        Coin(Bitmap img, Rect imgRect, float x, float y, int size, int screen) {
            
            this.width = size;
            this.height = size;
            this.x = x;
            this.y = y;
            this.screen = screen;
            
            this.bmp = img;
            this.bmpRect = imgRect;
        }
        
        void draw(Canvas canvas) {
            if (screen == currentScreen) {
                Rect tempRect = new Rect((int) x, (int) y, (int) (x + width), (int) (y + height));
                canvas.drawBitmap(bmp, bmpRect, tempRect, null);
            }
        }
    }
    
    /**
     * Mirrors Enemy, using obstacleImgs and obstacleRects; id 0 or 1 is saved as the second field
     * of a type 1 record.
     */
    private class Obstacle {
        private final int width, height;
        private final float x;
        private final float y;
        private final Bitmap image; // Image to be used
        private final Rect imageRect;
        private final int id; // indicates id of image
        private int screen;
        
        Obstacle(float x, float y, int size, int index, int screen) {
            
            this.width = size;
            this.height = size;
            this.x = x;
            this.y = y;
            this.id = index;
            this.screen = screen;
            
            image = obstacleImgs[index];
            imageRect = obstacleRects[index];
        }
        
        void draw(Canvas canvas) {
            if (screen == currentScreen) {
                Rect tempRect = new Rect((int) x, (int) y, (int) (x + width), (int) (y + height));
                canvas.drawBitmap(image, imageRect, tempRect, null);
            }
        }
    }
    
    /**
     * Has no screen field. It draws whenever the last screen is shown, so it follows changes of
     * levelLength. setItem places it at (screenWidth - gridSize, screenWidth / 2): for a width of
     * 700 that is (600, 350).
     */
    private class Boss {
        private final int width, height;
        private final float x;
        private final float y;
        private final Bitmap image; // Image to be used
        private final Rect imageRect;
        
        Boss(Bitmap img, Rect imgRect, float x, float y, int size) {
            
            this.width = size;
            this.height = size;
            this.x = x;
            this.y = y;
            
            this.image = img;
            this.imageRect = imgRect;
        }
        
        void draw(Canvas canvas) {
            if (levelLength == currentScreen) {
                Rect tempRect = new Rect((int) x, (int) y, (int) (x + width), (int) (y + height));
                canvas.drawBitmap(image, imageRect, tempRect, null);
            }
        }
    }
    
    /**
     * Static because it needs no outer state. The whole bitmap is stretched into a column of width
     * pixels spanning the full surface height.
     */
    private static class FinishLine {
        
        private final int width, height;
        private float x;
        private final Bitmap bmp; // Image to be used
        
        FinishLine(Bitmap img, int x, int size, int height) {
            this.bmp = img;
            this.x = x;
            this.width = size;
            this.height = height;
        }
        
        public void draw(Canvas canvas) {
            Rect rect = new Rect(0, 0 ,bmp.getWidth(), bmp.getHeight());
            Rect tempRect = new Rect((int) x, 0, (int) x+width, height);
            canvas.drawBitmap(bmp, rect, tempRect, null);
        }
    }
    
    /**
     * Owns the drawing loop and every editing operation. Drawing and setSurfaceSize both
     * synchronize on the SurfaceHolder, so sizes and images never change in the middle of a frame.
     */
    class GameThread extends Thread {

        /** Indicate whether the surface has been created & is ready to draw */
        private boolean mRun = false;

        /** Handle to the surface manager object we interact with */
        private final SurfaceHolder mSurfaceHolder;

        private final Handler mHandler;

        GameThread(SurfaceHolder surfaceHolder, Handler handler) {
            // get handles to some important objects
            mSurfaceHolder = surfaceHolder;
            mHandler = handler;

        }

        /**
         * Restores state from the indicated Bundle; no state is kept at present.
         * 
         * @param savedState Bundle containing the game state
         */
        public void restoreState(Bundle savedState) {
            if (savedState == null) {
                return;
            }
            synchronized (mSurfaceHolder) {                
            }
        }

        /**
         * Dumps game state to the provided Bundle; no state is kept at present.
         * 
         * @param map Bundle to receive this view's state
         */
        public void saveState(Bundle map) {
            if (map == null) {
                return;
            }
            synchronized (mSurfaceHolder) {            
            }
        }

        @Override
        public void run() {
            // Each pass locks the canvas, draws one frame and posts it. After setRunning(false)
            // the loop ends once the current pass finishes.
            while (mRun) {
                Canvas c = null;
                try {
                    // A null rect asks for the whole surface. lockCanvas gives null when no
                    // surface is available; the thread then returns, and finally runs with c still
                    // null.
                    c = mSurfaceHolder.lockCanvas(null);
                    if (c != null) {
                        // Holding the holder lock here is what keeps setSurfaceSize from swapping
                        // screenWidth, images or paint while a frame is drawn.
                        synchronized (mSurfaceHolder) {
                            updatePhysics();
                            doDraw(c);
                            // Posts an empty message to the main-thread handler. Along with
                            // updatePhysics that makes two per frame, and the handler reads SCORE
                            // from an empty bundle, which gives false.
                            gameThread.mHandler.sendMessage(gameThread.mHandler
                                    .obtainMessage());
                        }
                    } else {
                        // no canvas available: stop the thread
                        return;
                    }
                } catch (Exception e) {
                    // A failure in one frame is logged and the loop goes on to the next; finally
                    // still posts the locked canvas.
                    Log.e("GameView", "exception in run() method", e);
                } finally {
                    // do this in a finally so that if an exception is thrown
                    // during the above, we don't leave the Surface in an
                    // inconsistent state
                    if (c != null) {
                        // Every successful lockCanvas must be paired with this call, or the
                        // surface stays locked and later frames cannot be drawn.
                        mSurfaceHolder.unlockCanvasAndPost(c);
                    }
                }
            }
        }

        /**
         * Used to signal the thread whether it should be running or not.
         * Passing true allows the thread to run; passing false will shut it
         * down if it's already running. Calling start() after this was most
         * recently called with false will result in an immediate shutdown.
         * 
         * @param b true to run, false to shut down
         */
        public void setRunning(boolean b) {
            mRun = b;
        }        

        /**
         * Draws the items of the level and the grid to the provided Canvas.
         */
        private void doDraw(Canvas canvas) {
            // Draw the background image. Operations on the Canvas accumulate
            // so this is like clearing the screen.
            canvas.drawBitmap(mBackgroundImage, 0, 0, null);
            
            // The grids are Object arrays, so each cell is dispatched by instanceof. Each item
            // checks its own screen, which is why all three grids are walked every frame.
            for(int i = 0; i < 7; i++){
                for(int j = 0; j < 5; j++){
                    if(firstScreenItems[i][j] != null){
                        if(firstScreenItems[i][j] instanceof Enemy){
                            Enemy tempItem = (Enemy) firstScreenItems[i][j];
                            tempItem.draw(canvas);
                        } 
                        else if(firstScreenItems[i][j] instanceof Obstacle){
                            Obstacle tempItem = (Obstacle) firstScreenItems[i][j];
                            tempItem.draw(canvas);
                        }
                        else if(firstScreenItems[i][j] instanceof Coin){
                            Coin tempItem = (Coin) firstScreenItems[i][j];
                            tempItem.draw(canvas);
                        }
                    }
                }
            }
            
            for(int i = 0; i < 7; i++){
                // The bound follows levelLength: 8 screens give 42 columns and 24 give 154.
                // Columns past the current size are skipped even if they were filled at a larger
                // size. Before any size is chosen, levelLength 0 gives -14 and the loop runs zero
                // times.
                for(int j = 0; j < (levelLength - 2)*7; j++){
                    if(middleScreenItems[i][j] != null){
                        if(middleScreenItems[i][j] instanceof Enemy){
                            Enemy tempItem = (Enemy) middleScreenItems[i][j];
                            tempItem.draw(canvas);
                        } 
                        else if(middleScreenItems[i][j] instanceof Obstacle){
                            Obstacle tempItem = (Obstacle) middleScreenItems[i][j];
                            tempItem.draw(canvas);
                        }
                        else if(middleScreenItems[i][j] instanceof Coin){
                            Coin tempItem = (Coin) middleScreenItems[i][j];
                            tempItem.draw(canvas);
                        }
                        
                    }
                }
            }
            
            for(int i = 0; i < 7; i++){
                for(int j = 0; j < 6; j++){
                    if(lastScreenItems[i][j] != null){
                        if(lastScreenItems[i][j] instanceof Enemy){
                            Enemy tempItem = (Enemy) lastScreenItems[i][j];
                            tempItem.draw(canvas);
                        } 
                        else if(lastScreenItems[i][j] instanceof Obstacle){
                            Obstacle tempItem = (Obstacle) lastScreenItems[i][j];
                            tempItem.draw(canvas);
                        }
                        else if(lastScreenItems[i][j] instanceof Coin){
                            Coin tempItem = (Coin) lastScreenItems[i][j];
                            tempItem.draw(canvas);
                        }
                    }
                }
            }
            
            // Line positions use the float cell size, while items are placed on the integer
            // gridSize.
            float size = screenWidth/7f;
            
            // On the first screen the grid begins at column 2: vertical lines at columns 2 to 6,
            // and horizontal lines from x2 to the right edge. The two left columns stay ungridded,
            // matching setItem's refusal of x < 2 * gridSize. Because cells are square, the column
            // positions x2..x6 double as the row positions.
            if (currentScreen == 1) {
                float x2 = 2 * size;
                float y2 = 1 * size;
                float x3 = 3 * size;
                float x4 = 4 * size;
                float x5 = 5 * size;
                float x6 = 6 * size;
               
                canvas.drawLine(x2, 0, x2, screenHeight, mLinePaint);
                canvas.drawLine(x3, 0, x3, screenHeight, mLinePaint);
                canvas.drawLine(x4, 0, x4, screenHeight, mLinePaint);
                canvas.drawLine(x5, 0, x5, screenHeight, mLinePaint);
                canvas.drawLine(x6, 0, x6, screenHeight, mLinePaint);
                canvas.drawLine(x2, y2, screenWidth, y2, mLinePaint);
                canvas.drawLine(x2, x2, screenWidth, x2, mLinePaint);
                canvas.drawLine(x2, x3, screenWidth, x3, mLinePaint);
                canvas.drawLine(x2, x4, screenWidth, x4, mLinePaint);
                canvas.drawLine(x2, x5, screenWidth, x5, mLinePaint);
                canvas.drawLine(x2, x6, screenWidth, x6, mLinePaint);
            } else if (currentScreen == levelLength) {
                float x1 = 1 * size;
                float x2 = 2 * size;
                float x3 = 3 * size;
                float x4 = 4 * size;
                float x5 = 5 * size;
                float x6 = 6 * size;
               
                canvas.drawLine(x1, 0, x1, screenHeight, mLinePaint);
                canvas.drawLine(x2, 0, x2, screenHeight, mLinePaint);
                canvas.drawLine(x3, 0, x3, screenHeight, mLinePaint);
                canvas.drawLine(x4, 0, x4, screenHeight, mLinePaint);
                canvas.drawLine(x5, 0, x5, screenHeight, mLinePaint);
                canvas.drawLine(x6, 0, x6, screenHeight, mLinePaint);
                canvas.drawLine(0, x1, x6, x1, mLinePaint);
                canvas.drawLine(0, x2, x6, x2, mLinePaint);
                canvas.drawLine(0, x3, x6, x3, mLinePaint);
                canvas.drawLine(0, x4, x6, x4, mLinePaint);
                canvas.drawLine(0, x5, x6, x5, mLinePaint);
                canvas.drawLine(0, x6, x6, x6, mLinePaint);
            } else {
                float x1 = 1 * size;
                float x2 = 2 * size;
                float x3 = 3 * size;
                float x4 = 4 * size;
                float x5 = 5 * size;
                float x6 = 6 * size;
               
                canvas.drawLine(x1, 0, x1, screenHeight, mLinePaint);
                canvas.drawLine(x2, 0, x2, screenHeight, mLinePaint);
                canvas.drawLine(x3, 0, x3, screenHeight, mLinePaint);
                canvas.drawLine(x4, 0, x4, screenHeight, mLinePaint);
                canvas.drawLine(x5, 0, x5, screenHeight, mLinePaint);
                canvas.drawLine(x6, 0, x6, screenHeight, mLinePaint);
                canvas.drawLine(0, x1, screenWidth, x1, mLinePaint);
                canvas.drawLine(0, x2, screenWidth, x2, mLinePaint);
                canvas.drawLine(0, x3, screenWidth, x3, mLinePaint);
                canvas.drawLine(0, x4, screenWidth, x4, mLinePaint);
                canvas.drawLine(0, x5, screenWidth, x5, mLinePaint);
                canvas.drawLine(0, x6, screenWidth, x6, mLinePaint);
            }
            
            
            
            // Drawn after the grid so that the finish line and boss sit above the lines.
            if(currentScreen == levelLength){
                finishLine.draw(canvas);
                if(boss != null){
                    boss.draw(canvas);
                }
            }
            
        }

        /**
         * Sends an update message to the handler.
         */
        private void updatePhysics() {
            // Only posts an empty message; gameThread is the outer reference to this same thread.
            Message msg = gameThread.mHandler.obtainMessage();
            gameThread.mHandler.sendMessage(msg);
        }

        /**
         * Sets the current width and height.
         * 
         * @param width
         * @param height
         */
        public void setSurfaceSize(int width, int height) {
            // synchronized to make sure these all change atomically
            synchronized (mSurfaceHolder) {
                // Changing the size and rebuilding images under the holder lock makes the new size
                // take effect atomically between frames.
                screenWidth = width;
                screenHeight = height;
                initItems();
            }
        }
        
        /**
         * Reads a level saved by saveItemsToFile. The name is lowercased and every
         * non-alphanumeric character becomes '_', so "My Level!" opens my_level_.txt, exactly as
         * saving names it. A missing folder, missing file or read error shows a toast and returns
         * before any item is touched.
         */
        public void retrieveItemsFromFile(String name) {

            File file = new File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOWNLOADS), "LevelMaker1");

            if (!file.exists()) {
                Toast.makeText(mContext, mContext.getString(R.string.could_not_open_folder)
                        + " Download/LevelMaker1", Toast.LENGTH_LONG).show();
                return;
            }
            String filename = name.toLowerCase().replaceAll("[^A-Za-z0-9]", "_") + ".txt";
            file = new File(file, filename);
            if (!file.exists()) {
                Toast.makeText(mContext, mContext.getString(R.string.could_not_find_file)
                        + " Download/LevelMaker1/" + filename, Toast.LENGTH_LONG).show();
                return;
            }
            FileReader fr = null;
            try {
                fr = new FileReader(file);
            } catch (FileNotFoundException e) {
                Toast.makeText(mContext, mContext.getString(R.string.could_not_find_file) + " Download/LevelMaker1/", Toast.LENGTH_LONG).show();
                return;
            }
            String value = "";
            StringBuilder sb = new StringBuilder();
            BufferedReader br = new BufferedReader(fr);

            String text;
            try {
                while ((text = br.readLine()) != null) {
                    sb.append(text).append('\n');
                }
                br.close();
            } catch (IOException e) {
                Toast.makeText(mContext, mContext.getString(R.string.could_not_find_file) + " Download/LevelMaker1/", Toast.LENGTH_LONG).show();
                return;
            }
            value = sb.toString();

            // The file is read whole and then split back into lines, one record per line.
            String[] temp = value.split("\\n");

            // File x and y are in level units, 600 per screen width. For a width of 700, scale is
            // about 1.1667 and a cell is 100 pixels.
            int gridSize = screenWidth / 7;
            float scale = screenWidth / 600f;
            for (String str : temp) {
                String[] items = str.split(";");
                // Lines with fewer than four fields are ignored; the writer pads every record to
                // four fields for this check.
                if(items.length >= 4){
                    if ("0".equals(items[0])) { // Enemy
                        int x = Integer.parseInt(items[2]);
                        int y = Integer.parseInt(items[3]);
                        // Worked example: x = 1371, y = 342 gives screen 3, xPos = 171 * 1.1667 ≈
                        // 199.5 and yPos ≈ 399, so yIndex = round(3.99) = 4 and the middle column
                        // is round(1.995 + 7) = 9. Rounding, rather than truncating, absorbs the
                        // loss from the int cast on save.
                        int screen = (x / 600) + 1;
                        float xPos = (x % 600) * scale;
                        float yPos = y * scale;
                        int yIndex = Math.round((yPos) / gridSize);
                        if (screen == 1) {
                            // Array column 0 of the first screen is screen column 2, so two
                            // columns are subtracted.
                            int xIndex = Math.round((xPos / gridSize) - 2);
                            firstScreenItems[yIndex][xIndex] = new Enemy(xPos, yPos, gridSize, Integer.parseInt(items[1]), 1);                            
                        } else if (screen < levelLength) {
                            int xIndex = Math.round((xPos / gridSize) + ((screen - 2) * 7));
                            middleScreenItems[yIndex][xIndex] = new Enemy(xPos, yPos, gridSize, Integer.parseInt(items[1]), screen);
                        } else if (screen == levelLength) {
                            int xIndex = Math.round((xPos / gridSize));
                            lastScreenItems[yIndex][xIndex] = new Enemy(xPos, yPos, gridSize, Integer.parseInt(items[1]), screen);
                        }
                    } else if ("1".equals(items[0])) { // Obstacle
                        int x = Integer.parseInt(items[2]);
                        int y = Integer.parseInt(items[3]);
                        int screen = (x / 600) + 1;
                        float xPos = (x % 600) * scale;
                        float yPos = y * scale;
                        int yIndex = Math.round((yPos) / gridSize);
                        if (screen == 1) {
                            int xIndex = Math.round((xPos / gridSize) - 2);
                            firstScreenItems[yIndex][xIndex] = new Obstacle(xPos, yPos, gridSize, Integer.parseInt(items[1]), 1);                            
                        } else if (screen < levelLength) {
                            int xIndex = Math.round((xPos / gridSize) + ((screen - 2) * 7));
                            middleScreenItems[yIndex][xIndex] = new Obstacle(xPos, yPos, gridSize, Integer.parseInt(items[1]), screen);
                        } else if (screen == levelLength) {
                            int xIndex = Math.round((xPos / gridSize));
                            lastScreenItems[yIndex][xIndex] = new Obstacle(xPos, yPos, gridSize, Integer.parseInt(items[1]), screen);
                        }
                    } else if ("2".equals(items[0])) {
                        // A type 2 record only switches firing on; its other fields are padding.
                        heroCanFire = true;
                    } else if ("3".equals(items[0])) {
                        // The finish line's x, in level units, selects the level size: under 5000
                        // gives 8 screens, under 10000 gives 16, anything else 24. Saved files
                        // carry 4715, 9515 or 14315, so each falls in its own band. Item lines
                        // after this record are placed using the new size. The drawn line
                        // keeps its place in the last screen's rightmost column.
                        int finishX = Integer.parseInt(items[1]);
                        if(finishX < 5000f){
                            levelLength = LEVEL_SIZE_SHORT;
                        } else if(finishX < 10000f){
                            levelLength = LEVEL_SIZE_MEDIUM;
                        } else {
                            levelLength = LEVEL_SIZE_LONG;
                        }
                    }else if ("4".equals(items[0])) { // Coin
                        // Coin records carry x in field 1 and y in field 2, with field 3 as
                        // padding, unlike enemy and obstacle records.
                        int x = Integer.parseInt(items[1]);
                        int y = Integer.parseInt(items[2]);
                        int screen = (x / 600) + 1;
                        float xPos = (x % 600) * scale;
                        float yPos = y * scale;
                        int yIndex = Math.round((yPos) / gridSize);
                        if (screen == 1) {
                            int xIndex = Math.round((xPos / gridSize) - 2);
                            firstScreenItems[yIndex][xIndex] = new Coin(coinImg, coinRect, xPos, yPos, gridSize, 1);                            
                        } else if (screen < levelLength) {
                            int xIndex = Math.round((xPos / gridSize) + ((screen - 2) * 7));
                            middleScreenItems[yIndex][xIndex] = new Coin(coinImg, coinRect, xPos, yPos, gridSize, screen);
                        } else if (screen == levelLength) {
                            int xIndex = Math.round((xPos / gridSize));
                            lastScreenItems[yIndex][xIndex] = new Coin(coinImg, coinRect, xPos, yPos, gridSize, screen);
                        }
                    } else if ("5".equals(items[0])) { // Boss
                        // Only the x within its screen is kept through % 600. The boss has no
                        // screen, so it shows on whatever screen is last.
                        int x = Integer.parseInt(items[1]);
                        int y = Integer.parseInt(items[2]);
                        float xPos = Math.round((x % 600) * scale);
                        float yPos = y * scale;
                        boss = new Boss(bossImg, bossRect, xPos, yPos, gridSize);
                    }
                }
            }
        }
        
        /**
         * Writes the level to Download/LevelMaker1 under the same sanitized file name, creating
         * the folder when needed. Records come in this order: the optional type 2, then type 3 for
         * the finish line, then the first, middle and last grids, then the boss. Placing type 3
         * first lets loading know levelLength before placing items.
         */
        public void saveItemsToFile(String name){
            if (Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState())) {
                // We can read and write the media

                File file = new File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOWNLOADS), "LevelMaker1");
                if (!file.exists()) {
                    if (!file.mkdirs()) {
                        Toast.makeText(mContext, mContext.getString(R.string.could_not_create_folder)
                                + " Download/LevelMaker1", Toast.LENGTH_LONG).show();
                        return;
                    }
                }
                String filename = name.toLowerCase().replaceAll("[^A-Za-z0-9]", "_") + ".txt";
                file = new File(file, filename);

                // The inverse of the load scale: pixels divided by screenWidth/600 give level
                // units.
                float scale = screenWidth/600f;

                try {
                    FileOutputStream fos = new FileOutputStream(file);
                    PrintWriter pw = new PrintWriter(fos);
                    if(heroCanFire){
                        pw.println("2;2;2;2;");
                    }
                    // The finish x is levelLength * 600 - 85: 4715, 9515 or 14315 for 8, 16 or 24
                    // screens.
                    pw.println("3;" + ((levelLength*600)-85) + ";3;3;");
                    for(int y = 0; y < 7; y++){
                        for(int x = 0; x < 5; x++){
                            if(firstScreenItems[y][x] != null){
                                if(firstScreenItems[y][x] instanceof Enemy){
                                    Enemy tempItem = (Enemy) firstScreenItems[y][x];
                                    // Screen 1 starts at level unit 0, so first-screen x needs no
                                    // screen offset.
                                    pw.println("0;"+tempItem.id+";"+((int)(tempItem.x/scale))+";"+((int)(tempItem.y/scale))+";");
                                } 
                                else if(firstScreenItems[y][x] instanceof Obstacle){
                                    Obstacle tempItem = (Obstacle) firstScreenItems[y][x];
                                    pw.println("1;"+tempItem.id+";"+((int)(tempItem.x/scale))+";"+((int)(tempItem.y/scale))+";");
                                }
                                else if(firstScreenItems[y][x] instanceof Coin){
                                    Coin tempItem = (Coin) firstScreenItems[y][x];
                                    pw.println("4;"+((int)(tempItem.x/scale))+";"+((int)(tempItem.y/scale))+";4;");
                                }
                            }
                        }
                    }
                    
                    for(int y = 0; y < 7; y++){
                        for(int x = 0; x < (levelLength-2)*7; x++){
                            if(middleScreenItems[y][x] != null){
                                if(middleScreenItems[y][x] instanceof Enemy){
                                    Enemy tempItem = (Enemy) middleScreenItems[y][x];
                                    // x becomes level units plus (screen - 1) * 600. A pixel x of
                                    // 200 at scale 700/600 on screen 3 gives (int)(171.43 + 1200)
                                    // = 1371, which loads back to column 9.
                                    pw.println("0;"+tempItem.id+";"+((int)((tempItem.x/scale)+((tempItem.screen-1)*600)))+";"+((int)(tempItem.y/scale))+";");
                                } 
                                else if(middleScreenItems[y][x] instanceof Obstacle){
                                    Obstacle tempItem = (Obstacle) middleScreenItems[y][x];
                                    pw.println("1;"+tempItem.id+";"+((int)((tempItem.x/scale)+((tempItem.screen-1)*600)))+";"+((int)(tempItem.y/scale))+";");
                                }
                                else if(middleScreenItems[y][x] instanceof Coin){
                                    Coin tempItem = (Coin) middleScreenItems[y][x];
                                    pw.println("4;"+((int)((tempItem.x/scale)+((tempItem.screen-1)*600)))+";"+((int)(tempItem.y/scale))+";4;");
                                }
                            }
                        }
                    }
                    
                    for(int y = 0; y < 7; y++){
                        for(int x = 0; x < 6; x++){
                            if(lastScreenItems[y][x] != null){
                                if(lastScreenItems[y][x] instanceof Enemy){
                                    Enemy tempItem = (Enemy) lastScreenItems[y][x];
                                    pw.println("0;"+tempItem.id+";"+((int)((tempItem.x/scale)+((tempItem.screen-1)*600)))+";"+((int)(tempItem.y/scale))+";");
                                } 
                                else if(lastScreenItems[y][x] instanceof Obstacle){
                                    Obstacle tempItem = (Obstacle) lastScreenItems[y][x];
                                    pw.println("1;"+tempItem.id+";"+((int)((tempItem.x/scale)+((tempItem.screen-1)*600)))+";"+((int)(tempItem.y/scale))+";");
                                }
                                else if(lastScreenItems[y][x] instanceof Coin){
                                    Coin tempItem = (Coin) lastScreenItems[y][x];
                                    // The trailing 4 pads the coin record to four fields so that
                                    // loading accepts it.
                                    pw.println("4;"+((int)((tempItem.x/scale)+((tempItem.screen-1)*600)))+";"+((int)(tempItem.y/scale))+";4;");
                                }
                            }
                        }
                    }
                    
                    if(boss != null){
                        // The boss has no screen field, so its offset uses levelLength - 1
                        // screens.
                        pw.println("5;"+((int)((boss.x/scale)+((levelLength-1)*600)))+";"+((int)(boss.y/scale))+";5;");                        
                    }
                    

                    // Flushing before close makes sure the buffered records reach the file.
                    pw.flush();
                    pw.close();
                    fos.close();
                    
                } catch (Exception e) {
                    // Any failure while writing shows a toast and returns before the level name is
                    // recorded.
                    Toast.makeText(mContext, mContext.getString(R.string.could_not_create_file)
                            + " Download/LevelMaker1/" + name, Toast.LENGTH_LONG).show();
                    return;
                }

                // The set returned by getStringSet must not be changed in place, so a copy is
                // edited and stored. The TreeSet keeps the names sorted and stores a repeated name
                // once. The name is recorded as typed, not sanitized.
                Set<String> tempSet = FileUtils.getSharedPrefs(mContext).getStringSet("LEVELS",
                        new TreeSet<String>());
                Set<String> set = new TreeSet<String>(tempSet);
                set.add(name);
                FileUtils.getSharedPrefs(mContext).edit().putStringSet("LEVELS", set).apply();
            }else{
                Toast.makeText(mContext, mContext.getString(R.string.could_not_create_file)
                        + " Download/LevelMaker1/" + name, Toast.LENGTH_LONG).show();
            }
        }
        
        /**
         * Places, replaces or erases the item under pixel (x, y) on currentScreen, snapped to the
         * cell corner. It returns false when the placement is refused or falls outside the grid,
         * and true otherwise, including unknown types. For example, gridSize 100 on screen 3 with
         * a touch at (250, 430) gives row 4, screen column 2 and array column 9.
         */
        public boolean setItem(float x, float y, int type){
            int gridSize = screenWidth / 7;
            
            Object[][] tempArrayOfItems;
            int index;
            int yIndex;
            // column within the current screen
            int xIndex;
            
            try{
                if(currentScreen == 1){
                    // The two left columns of the first screen cannot hold items.
                    if(x < (2*gridSize)) {
                        return false;
                    }
                    // Type 6, the boss, is accepted only on the last screen.
                    if (type == 6) {
                        return false;
                    }
                    yIndex = (int)(y/gridSize);
                    index = (int)((x/gridSize)-2);
                    xIndex = index;
                    tempArrayOfItems = firstScreenItems;
                } else if(currentScreen == levelLength) {
                    // The last screen's column 6 accepts only erase and boss. Neither of those
                    // writes the grid, so index 6, which lies past its 6 columns, is never used.
                    if ((x > (6 * gridSize)) && type != 6 && type != 0) {
                        return false;
                    }
                    yIndex = (int)(y/gridSize);
                    index = (int)(x/gridSize);
                    xIndex = index;
                    tempArrayOfItems = lastScreenItems;
                } else {
                    if (type == 6) {
                        return false;
                    }
                    yIndex = (int)(y/gridSize);
                    xIndex = (int)(x/gridSize);
                    // index is the column in the shared middle grid, while xIndex stays the
                    // on-screen column used for the pixel position.
                    index = xIndex+((currentScreen-2)*7);
                    tempArrayOfItems = middleScreenItems;
                } 
                // Type codes: 0 erase; 1, 4, 5, 7 and 8 enemies with ids 0 to 4; 2 and 9 obstacles
                // with ids 0 and 1; 3 coin; 6 boss.
                switch (type) {
                    case 0:
                        // Erasing in the last screen's rightmost column removes the boss; any
                        // other erase clears the touched cell.
                        if (x > (6 * gridSize) && currentScreen == levelLength) {
                            boss = null;
                        } else {
                            tempArrayOfItems[yIndex][index] = null;
                        }
                        break;
                    case 1:
                        // On the first screen, index + 2 restores the screen column, so the item's
                        // pixel x is the left edge of the touched cell.
                        tempArrayOfItems[yIndex][index] = new Enemy((currentScreen==1)?((index+2)*gridSize):(xIndex*gridSize), (yIndex*gridSize), gridSize, 0, currentScreen);
                        break;
                    case 2:
                        tempArrayOfItems[yIndex][index] = new Obstacle((currentScreen==1)?((index+2)*gridSize):(xIndex*gridSize), (yIndex*gridSize), gridSize, 0, currentScreen);
                        break;
                    case 3:
                        tempArrayOfItems[yIndex][index] = new Coin(coinImg, coinRect, (currentScreen==1)?((index+2)*gridSize):(xIndex*gridSize), (yIndex*gridSize), gridSize, currentScreen);
                        break;
                    case 4:
                        tempArrayOfItems[yIndex][index] = new Enemy((currentScreen==1)?((index+2)*gridSize):(xIndex*gridSize), (yIndex*gridSize), gridSize, 1, currentScreen);
                        break;
                    case 5:
                        tempArrayOfItems[yIndex][index] = new Enemy((currentScreen==1)?((index+2)*gridSize):(xIndex*gridSize), (yIndex*gridSize), gridSize, 2, currentScreen);
                        break;
                    case 6: //BOSS
                        // The boss goes to a fixed spot whatever cell was touched, replacing any
                        // earlier boss.
                        boss = new Boss(bossImg, bossRect, screenWidth-gridSize, screenWidth/2f, gridSize);
                        break;
                    case 7:
                        tempArrayOfItems[yIndex][index] = new Enemy((currentScreen==1)?((index+2)*gridSize):(xIndex*gridSize), (yIndex*gridSize), gridSize, 3, currentScreen);
                        break;
                    case 8:
                        tempArrayOfItems[yIndex][index] = new Enemy((currentScreen==1)?((index+2)*gridSize):(xIndex*gridSize), (yIndex*gridSize), gridSize, 4, currentScreen);
                        break;
                    case 9:
                        tempArrayOfItems[yIndex][index] = new Obstacle((currentScreen==1)?((index+2)*gridSize):(xIndex*gridSize), (yIndex*gridSize), gridSize, 1, currentScreen);
                        break;
                    default:
                        break;
                }
                return true;
            }
            catch(ArrayIndexOutOfBoundsException e){
                return false;
            }
        }
        
        /**
         * Switches to 8 screens and returns to screen 1. Last-screen items take the new last
         * screen number so they keep showing there and save with the new offset. Middle items in
         * columns from (8 - 2) * 7 = 42 upward stay in the array but are neither drawn nor saved
         * at this size.
         */
        public void setShortLevelSize() {
            levelLength = LEVEL_SIZE_SHORT;
            currentScreen = 1;
            for (int i = 0; i < 7; i++) {
                for (int j = 0; j < 6; j++) {
                    if (lastScreenItems[i][j] != null) {
                        if (lastScreenItems[i][j] instanceof Coin) {
                            Coin temp = (Coin) lastScreenItems[i][j];
                            temp.screen = levelLength;
                        } else if (lastScreenItems[i][j] instanceof Obstacle) {
                            Obstacle temp = (Obstacle) lastScreenItems[i][j];
                            temp.screen = levelLength;
                        } else if (lastScreenItems[i][j] instanceof Enemy) {
                            Enemy temp = (Enemy) lastScreenItems[i][j];
                            temp.screen = levelLength;
                        }
                    }
                }
            }
        }
        
        /**
         * Same as the short setter for 16 screens: middle columns from 98 upward stay stored but
         * are neither drawn nor saved.
         */
        public void setMediumLevelSize() {
            levelLength = LEVEL_SIZE_MEDIUM;
            currentScreen = 1;
            for (int i = 0; i < 7; i++) {
                for (int j = 0; j < 6; j++) {
                    if (lastScreenItems[i][j] != null) {
                        if (lastScreenItems[i][j] instanceof Coin) {
                            Coin temp = (Coin) lastScreenItems[i][j];
                            temp.screen = levelLength;
                        } else if (lastScreenItems[i][j] instanceof Obstacle) {
                            Obstacle temp = (Obstacle) lastScreenItems[i][j];
                            temp.screen = levelLength;
                        } else if (lastScreenItems[i][j] instanceof Enemy) {
                            Enemy temp = (Enemy) lastScreenItems[i][j];
                            temp.screen = levelLength;
                        }
                    }
                }
            }
        }
        
        /**
         * Same as the short setter for 24 screens, where all 154 middle columns are in use.
         */
        public void setLongLevelSize() {
            levelLength = LEVEL_SIZE_LONG;
            currentScreen = 1;
            for (int i = 0; i < 7; i++) {
                for (int j = 0; j < 6; j++) {
                    if (lastScreenItems[i][j] != null) {
                        if (lastScreenItems[i][j] instanceof Coin) {
                            Coin temp = (Coin) lastScreenItems[i][j];
                            temp.screen = levelLength;
                        }  else if (lastScreenItems[i][j] instanceof Obstacle) {
                            Obstacle temp = (Obstacle) lastScreenItems[i][j];
                            temp.screen = levelLength;
                        } else if (lastScreenItems[i][j] instanceof Enemy) {
                            Enemy temp = (Enemy) lastScreenItems[i][j];
                            temp.screen = levelLength;
                        }
                    }
                }
            }
        }
        
        public int getLevelSize() {
            return levelLength;
        }
        
        /**
         * Stops at the last screen; the returned value is the screen now shown.
         */
        public int nextScreen() {
            if (currentScreen == levelLength) {
                return levelLength;
            }
            return ++currentScreen;
        }
        
        /**
         * Stops at screen 1 on the way back.
         */
        public int previousScreen() {
            if (currentScreen == 1) {
                return 1;
            }
            return --currentScreen;
        }

        public boolean getHeroCanFire() {
            return heroCanFire;
        }

        public void setHeroCanFire(boolean canFire) {
            heroCanFire = canFire;
        }
    }

    @Override
    public void onWindowFocusChanged(boolean hasWindowFocus) {

    }

    /* Callback invoked when the surface dimensions change. */
    @Override
    public void surfaceChanged(SurfaceHolder holder, int format, int width,
            int height) {
        // Android calls this after surfaceCreated, so the thread exists. Each call resets the size
        // and rebuilds the images.
        gameThread.setSurfaceSize(width, height);
    }

    /*
     * Callback invoked when the Surface has been created and is ready to be
     * used.
     */
    @Override
    public void surfaceCreated(SurfaceHolder holder) {

        // The handler runs on the main looper and receives the thread's per-frame messages. It
        // reads the SCORE flag and discards it.
        gameThread = new GameThread(holder, new Handler(Looper.getMainLooper()) {
            @Override
            public void handleMessage(Message m) {
                m.getData().getBoolean("SCORE", false);
            }
        });

        // setRunning must come before start so that run's loop condition is true on its first
        // check.
        gameThread.setRunning(true);
        gameThread.start();
    }

    /*
     * Callback invoked when the surface is being destroyed
     */
    @Override
    public void surfaceDestroyed(SurfaceHolder holder) {
        // we have to tell thread to shut down & wait for it to finish, or else
        // it might touch the Surface after we return and explode
        boolean retry = true;
        // Stops the loop, then waits for the thread to finish its current frame, retrying the join
        // after each interrupt, so the surface is not touched after this returns.
        gameThread.setRunning(false);
        while (retry) {
            try {
                gameThread.join();
                retry = false;
            } catch (InterruptedException e) {
                // we will try it again and again...
            }
        }
    }

    /**
     * Null until the first surfaceCreated. A new thread replaces it each time the surface is
     * created, so callers get the current one.
     */
    public GameThread getThread() {
        return gameThread;
    }
}
