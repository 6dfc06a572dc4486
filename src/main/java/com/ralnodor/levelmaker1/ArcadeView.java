/*
 * Runs a side-scrolling arcade level on a SurfaceView. A level description becomes enemies,
 * obstacles, coins, a boss and a finish line, which scroll left while the player steers the ship
 * and fires. Surface callbacks create a GameThread whose loop holds the SurfaceHolder lock while
 * it calls updatePhysics, which moves items and resolves circle-distance collisions, and then
 * doDraw, which paints them and advances explosion counters. Each running frame posts score and
 * end-of-game flags to a main-thread Handler, which updates ArcadeActivity, offers purchases and
 * stores highscores and unlocked levels in shared preferences. The inner item classes read and
 * write the outer view's fields directly, so setSurfaceSize must build that shared state before
 * startGame uses it.
 */
package com.ralnodor.levelmaker1;

import android.content.Context;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Rect;
import android.media.MediaPlayer;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.util.AttributeSet;
import android.util.Log;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.view.animation.AlphaAnimation;
import android.view.animation.Animation;
import android.widget.Toast;

import com.ralnodor.levelmaker1.util.FileUtils;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.Random;

public class ArcadeView extends SurfaceView implements SurfaceHolder.Callback {

    /**
     * Lives per enemy, indexed by the enemy id read from the level file. An id outside 0..4 makes
     * the Enemy constructor throw on this array. Ids 1 and 3 need two hits, and the blink that
     * follows a hit makes those hits land at least 150 drawn frames apart.
     */
    private static final int[] ENEMY_LIVES = {1,2,1,2,1};
    /**
     * Obstacle ids come straight from the level file's second field. Id 0 is never destroyed and
     * stops ordinary bullets; id 1 plays a breaking animation when hit and is then removed.
     */
    private static final int OBSTACLE_UNBREAKABLE = 0, OBSTACLE_BREAKABLE = 1;
    /**
     * Enemy behaviour ids. Id 0 has no constant and no special behaviour: it only scrolls left
     * with the level. Id 1 shoots at the hero, id 2 bobs vertically, id 3 homes in once near, and
     * id 4 stays invisible until it is behind the hero.
     */
    private static final int ENEMY_FIRES = 1, ENEMY_UP_DOWN = 2, ENEMY_APPROACHER = 3, ENEMY_SURPRISER = 4;

    /**
     * score doubles as the in-game currency that the purchase methods spend. gameOverImgY is the
     * top of the sliding banner, used for both the game-over and the game-won image.
     * currentDemoLevel is -1 for a custom level file. savedScore and savedLives belong to the
     * save-point snapshot.
     */
    private int screenWidth, screenHeight, score, highscore, gameOverImgY, currentDemoLevel, savedScore, savedLives;
    /**
     * screenRatio maps level-file coordinates, which assume a 600-unit-wide layout, to pixels.
     * screenSpeed is the scroll speed in pixels per second. savedX equal to 0 is read by startGame
     * as "no save point".
     */
    private float screenSpeed, screenRatio, savedX, savedY, savedFinishLineX, heroSpeed;
    /**
     * The hasProposed flags make each purchase offer appear once. The purchase methods and
     * startGame clear them again when the score drops below a price.
     */
    private boolean heroCanFire, isSoundOn, isMusicOn, hasProposedSavePoint, hasProposedLifeUp,
            hasProposedIndestructibleBullets, gameRunning, gameOver, savedHasIndestructibleBullets,
            gameWon, gamePaused;
    /**
     * A null value means no tap target is active; Hero.move clears the destination when the ship
     * arrives.
     */
    private float[] heroDestination; // destination set by moveHero

    private Bitmap gameOverImg, gameWonImg, bulletImg, bulletIndestructibleImg, enemyBulletImg, coinImg,
            bossImg, shipDeadImg, shipNoGunDeadImg, gamePausedImg;
    private Bitmap[] enemyImgs, enemyExplodeImgs, obstacleUnbreakableImgs,
            obstacleBreakableImgs;
    /**
     * Five level backgrounds, each scaled to the full surface size. startGame picks one per level.
     */
    private final Bitmap[] backgroundImages = new Bitmap[5];
    private Rect bulletRect, enemyBulletRect, coinRect, bossRect;
    /**
     * Source rectangles covering each whole image, passed to drawBitmap so sprites can be
     * stretched to any destination size.
     */
    private Rect[] enemyRects, enemyExplodeRects, obstacleUnbreakableRects, obstacleBreakableRects;
    /**
     * savedBoss, savedEnemies, savedObstacles and savedCoins hold separate copies made by
     * setSavePoint, so gameplay after saving does not alter them.
     */
    private Boss boss, savedBoss;
    private List<Enemy> enemies, savedEnemies;
    private List<Cloud> clouds;
    private List<Obstacle> obstacles, savedObstacles;
    /**
     * Every live enemy and boss bullet. Each one is also referenced from its shooter's
     * Enemy.bullet or Boss.bullets, and both places must be updated when a bullet is removed.
     */
    private List<Bullet> enemyBullets;
    private List<Coin> coins, savedCoins;

    /**
     * Sound effects and the two looping soundtracks. currentPlayingBackground is the soundtrack
     * that pause records and that resume or restart plays.
     */
    private MediaPlayer playerFire, playerEnemyDead, playerCoin, playerGameOver, playerDying,
            playerGameWon, playerStartPause, currentPlayingBackground, playerBackground1,
            playerBackground2;

    // game thread
    private GameThread gameThread;

    // reference to the surface view context
    private final Context mContext;

    private final Random random = new Random();

    // background image
    private Bitmap mBackgroundImage;

    private Hero hero;

    /**
     * Two hero bullet slots. fire only creates heroBullet. heroBullet2 expires when it passes the
     * left edge instead of the right.
     */
    private Bullet heroBullet, heroBullet2;

    private FinishLine finishLine;

    /**
     * Only registers for surface callbacks. Bitmaps, players and game objects are created later in
     * initItems, once setSurfaceSize knows the real surface dimensions.
     */
    public ArcadeView(Context context, AttributeSet attrs) {
        super(context, attrs);

        // register our interest in hearing about changes to our surface
        SurfaceHolder holder = getHolder();
        holder.addCallback(this);

        mContext = context;
    }

    /**
     * Rebuilds every size-dependent resource and object for the current screenWidth and
     * screenHeight. setSurfaceSize calls it under the SurfaceHolder lock, so the game loop never
     * sees a half-built set. New lists and a new Hero replace the old ones, so any game in
     * progress is discarded; startGame must run afterwards to place the hero and load a level.
     */
    private void initItems() {

        Resources res = mContext.getResources();

        // For example, a width of 1080 gives a ratio of 1.8, so a level-file x of 600 lands on the
        // right edge at 1080 px.
        screenRatio = screenWidth / 600F;
        // The division is integer before it becomes float: a width of 1080 gives 72 px/s, and a
        // width of 1000 gives 66, not 66.67. setAccelMode later replaces this with a float
        // division.
        screenSpeed = screenWidth / 15;

        backgroundImages[0] = BitmapFactory.decodeResource(res, R.drawable.arcade_background_0);
        backgroundImages[0] = Bitmap.createScaledBitmap(backgroundImages[0], screenWidth, screenHeight, true);
        backgroundImages[1] = BitmapFactory.decodeResource(res, R.drawable.arcade_background_1);
        backgroundImages[1] = Bitmap.createScaledBitmap(backgroundImages[1], screenWidth, screenHeight, true);
        backgroundImages[2] = BitmapFactory.decodeResource(res, R.drawable.arcade_background_2);
        backgroundImages[2] = Bitmap.createScaledBitmap(backgroundImages[2], screenWidth, screenHeight, true);
        backgroundImages[3] = BitmapFactory.decodeResource(res, R.drawable.arcade_background_3);
        backgroundImages[3] = Bitmap.createScaledBitmap(backgroundImages[3], screenWidth, screenHeight, true);
        backgroundImages[4] = BitmapFactory.decodeResource(res, R.drawable.arcade_background_4);
        backgroundImages[4] = Bitmap.createScaledBitmap(backgroundImages[4], screenWidth, screenHeight, true);
        mBackgroundImage = backgroundImages[1];

        // Three animation frames per ship variant. Hero.move cycles through them, and Hero.draw
        // uses the no-gun set when the level does not allow firing.
        Bitmap[] bmpShipNoGun = new Bitmap[3];
        bmpShipNoGun[0] = BitmapFactory.decodeResource(res, R.drawable.arcade_ship_no_gun_01);
        bmpShipNoGun[1] = BitmapFactory.decodeResource(res, R.drawable.arcade_ship_no_gun_02);
        bmpShipNoGun[2] = BitmapFactory.decodeResource(res, R.drawable.arcade_ship_no_gun_03);
        Bitmap[] bmpShip = new Bitmap[3];
        bmpShip[0] = BitmapFactory.decodeResource(res, R.drawable.arcade_ship_01);
        bmpShip[1] = BitmapFactory.decodeResource(res, R.drawable.arcade_ship_02);
        bmpShip[2] = BitmapFactory.decodeResource(res, R.drawable.arcade_ship_03);
        shipNoGunDeadImg = BitmapFactory.decodeResource(res, R.drawable.arcade_ship_no_gun_dead);
        shipDeadImg = BitmapFactory.decodeResource(res, R.drawable.arcade_ship_dead);
        bulletImg = BitmapFactory.decodeResource(res, R.drawable.arcade_ship_bullet);
        bulletIndestructibleImg = BitmapFactory.decodeResource(res, R.drawable.arcade_ship_bullet_indestructible);
        enemyBulletImg = BitmapFactory.decodeResource(res, R.drawable.arcade_enemy_bullet);
        Bitmap finishLineImg = BitmapFactory.decodeResource(res, R.drawable.arcade_finish_line);
        gameOverImg = BitmapFactory.decodeResource(res, R.drawable.arcade_game_over);
        gameWonImg = BitmapFactory.decodeResource(res, R.drawable.arcade_game_won);
        gamePausedImg = BitmapFactory.decodeResource(res, R.drawable.arcade_background_paused);

        // The hero is a square one seventh of the screen width, for example 154 px on a 1080 px
        // screen.
        hero = new Hero(bmpShipNoGun, bmpShip, screenWidth / 7, screenWidth / 7);

        // Half the screen width per second, for example 540 px/s at 1080, so the ship crosses the
        // screen in about two seconds.
        heroSpeed = screenWidth / 2;

        bulletRect = new Rect(0, 0, bulletImg.getWidth(), bulletImg.getHeight());

        enemyBulletRect = new Rect(0, 0, enemyBulletImg.getWidth(), enemyBulletImg.getHeight());

        Rect rectangleFinishLine = new Rect(0, 0, finishLineImg.getWidth(), finishLineImg.getHeight());
        // The finish line starts at 3000 px, unscaled, until addItems reads a type-3 line. It is
        // drawn screenWidth/7 wide and the full screen height.
        finishLine = new FinishLine(finishLineImg, rectangleFinishLine, 3000, screenWidth / 7, screenHeight);

        enemyImgs = new Bitmap[5];
        enemyImgs[0] = BitmapFactory.decodeResource(res, R.drawable.arcade_enemy_01);
        enemyImgs[1] = BitmapFactory.decodeResource(res, R.drawable.arcade_enemy_02);
        enemyImgs[2] = BitmapFactory.decodeResource(res, R.drawable.arcade_enemy_03);
        enemyImgs[3] = BitmapFactory.decodeResource(res, R.drawable.arcade_enemy_04);
        enemyImgs[4] = BitmapFactory.decodeResource(res, R.drawable.arcade_enemy_05);
        enemyRects = new Rect[5];
        // Each rect matches its own image, so enemyRects[i] must stay paired with enemyImgs[i].
        for (int i = 0 ; i < 5 ; i++)
            enemyRects[i] = new Rect(0, 0, enemyImgs[i].getWidth(), enemyImgs[i].getHeight());
        enemyExplodeImgs = new Bitmap[5];
        enemyExplodeImgs[0] = BitmapFactory.decodeResource(res, R.drawable.arcade_enemy_explode1);
        enemyExplodeImgs[1] = BitmapFactory.decodeResource(res, R.drawable.arcade_enemy_explode2);
        enemyExplodeImgs[2] = BitmapFactory.decodeResource(res, R.drawable.arcade_enemy_explode3);
        enemyExplodeImgs[3] = BitmapFactory.decodeResource(res, R.drawable.arcade_enemy_explode4);
        enemyExplodeImgs[4] = BitmapFactory.decodeResource(res, R.drawable.arcade_enemy_explode5);
        enemyExplodeRects = new Rect[5];
        for (int i = 0 ; i < 5 ; i++)
            enemyExplodeRects[i] = new Rect(0, 0, enemyExplodeImgs[i].getWidth(), enemyExplodeImgs[i].getHeight());
        // Fresh empty lists; addItems fills them when a level starts.
        enemies = new ArrayList<>();
        enemyBullets = new ArrayList<>();

        obstacleUnbreakableImgs = new Bitmap[4];
        obstacleUnbreakableImgs[0] = BitmapFactory.decodeResource(res, R.drawable.arcade_obstacle_0_1);
        obstacleUnbreakableImgs[1] = BitmapFactory.decodeResource(res, R.drawable.arcade_obstacle_0_2);
        obstacleUnbreakableImgs[2] = BitmapFactory.decodeResource(res, R.drawable.arcade_obstacle_0_3);
        obstacleUnbreakableImgs[3] = BitmapFactory.decodeResource(res, R.drawable.arcade_obstacle_0_4);
        obstacleUnbreakableRects = new Rect[4];
        for (int i = 0 ; i < 4 ; i++)
            obstacleUnbreakableRects[i] = new Rect(0, 0, obstacleUnbreakableImgs[i].getWidth(), obstacleUnbreakableImgs[i].getHeight());
        obstacleBreakableImgs = new Bitmap[5];
        obstacleBreakableImgs[0] = BitmapFactory.decodeResource(res, R.drawable.arcade_obstacle_1_1);
        obstacleBreakableImgs[1] = BitmapFactory.decodeResource(res, R.drawable.arcade_obstacle_1_2);
        obstacleBreakableImgs[2] = BitmapFactory.decodeResource(res, R.drawable.arcade_obstacle_1_3);
        obstacleBreakableImgs[3] = BitmapFactory.decodeResource(res, R.drawable.arcade_obstacle_1_4);
        obstacleBreakableImgs[4] = BitmapFactory.decodeResource(res, R.drawable.arcade_obstacle_1_5);
        obstacleBreakableRects = new Rect[5];
        for (int i = 0 ; i < 5 ; i++)
            obstacleBreakableRects[i] = new Rect(0, 0, obstacleBreakableImgs[i].getWidth(), obstacleBreakableImgs[i].getHeight());
        obstacles = new ArrayList<>();

        coinImg = BitmapFactory.decodeResource(res, R.drawable.arcade_coin);
        coinRect = new Rect(0, 0, coinImg.getWidth(), coinImg.getHeight());
        coins = new ArrayList<>();

        bossImg = BitmapFactory.decodeResource(res, R.drawable.arcade_enemy_boss);
        bossRect = new Rect(0, 0, bossImg.getWidth(), bossImg.getHeight());

        Bitmap cloud1Img = BitmapFactory.decodeResource(res, R.drawable.arcade_cloud_1);
        Bitmap cloud2Img = BitmapFactory.decodeResource(res, R.drawable.arcade_cloud_2);
        Bitmap cloud3Img = BitmapFactory.decodeResource(res, R.drawable.arcade_cloud_3);
        Bitmap cloud4Img = BitmapFactory.decodeResource(res, R.drawable.arcade_cloud_4);
        Bitmap cloud5Img = BitmapFactory.decodeResource(res, R.drawable.arcade_cloud_5);
        Bitmap cloud6Img = BitmapFactory.decodeResource(res, R.drawable.arcade_cloud_6);
        Bitmap cloud7Img = BitmapFactory.decodeResource(res, R.drawable.arcade_cloud_7);
        Bitmap cloud8Img = BitmapFactory.decodeResource(res, R.drawable.arcade_cloud_8);
        clouds = new ArrayList<>();
        // nextFloat is in [0,1), so each speed lies in (-(screenSpeed+1), -1]: with screenSpeed
        // 72, between just over -73 and -1 px/s. The -1 keeps every cloud drifting left, which
        // Cloud.move relies on to wrap it back.
        clouds.add(new Cloud(cloud1Img, -screenSpeed * random.nextFloat() - 1));
        clouds.add(new Cloud(cloud2Img, -screenSpeed * random.nextFloat() - 1));
        clouds.add(new Cloud(cloud3Img, -screenSpeed * random.nextFloat() - 1));
        clouds.add(new Cloud(cloud4Img, -screenSpeed * random.nextFloat() - 1));
        clouds.add(new Cloud(cloud5Img, -screenSpeed * random.nextFloat() - 1));
        clouds.add(new Cloud(cloud6Img, -screenSpeed * random.nextFloat() - 1));
        clouds.add(new Cloud(cloud7Img, -screenSpeed * random.nextFloat() - 1));
        clouds.add(new Cloud(cloud8Img, -screenSpeed * random.nextFloat() - 1));

        // The sounds of an earlier surface or size are freed before new ones are made.
        releasePlayers();
        playerFire = MediaPlayer.create(mContext, R.raw.arcade_fire);
        playerCoin = MediaPlayer.create(mContext, R.raw.arcade_money);
        playerEnemyDead = MediaPlayer.create(mContext, R.raw.arcade_enemy_dead);
        playerGameOver = MediaPlayer.create(mContext, R.raw.arcade_game_over);
        playerGameWon = MediaPlayer.create(mContext, R.raw.arcade_game_won);
        playerDying = MediaPlayer.create(mContext, R.raw.arcade_dying);
        playerStartPause = MediaPlayer.create(mContext, R.raw.arcade_maker_select_ok);
        playerBackground1 = MediaPlayer.create(mContext, R.raw.arcade_soundtrack_1);
        // Both soundtracks loop. Soundtrack 2 replaces 1 when the boss first fires, and the
        // end-of-game code returns to soundtrack 1.
        playerBackground1.setLooping(true);
        playerBackground2 = MediaPlayer.create(mContext, R.raw.arcade_soundtrack_2);
        playerBackground2.setLooping(true);
        currentPlayingBackground = playerBackground1;

        // The sound and music preferences default to on when no value is stored.
        isSoundOn = FileUtils.getSharedPrefs(mContext).getBoolean("SOUND_ON", true);
        isMusicOn = FileUtils.getSharedPrefs(mContext).getBoolean("MUSIC_ON", true);

        savedCoins = new ArrayList<>();
        savedEnemies = new ArrayList<>();
        savedObstacles = new ArrayList<>();

        Paint paint = new Paint();
        paint.setStyle(Paint.Style.STROKE);
        paint.setAntiAlias(true);
        paint.setTextSize((screenWidth) / 15F);
        paint.setPathEffect(null); //drawn lines will be solid
        paint.setARGB(255, 255, 255, 255);

        // Highscores are kept per level under a key built from the level name stored in
        // preferences.
        String level = FileUtils.getSharedPrefs(mContext).getString("LEVEL", "level 1 easy");
        highscore = FileUtils.getSharedPrefs(mContext).getInt("HIGHSCORE_" + level, 0);

        // we clone the background image, fix its height and width
        mBackgroundImage = Bitmap.createScaledBitmap(mBackgroundImage, screenWidth, screenHeight, true);

    }

    @Override
    public void surfaceChanged(SurfaceHolder holder, int format, int width, int height) {
        // Android calls surfaceChanged after surfaceCreated, so gameThread already exists here.
        // This is the first point where the real size is known, and it triggers initItems.
        gameThread.setSurfaceSize(width, height);
    }

    @Override
    public void surfaceCreated(SurfaceHolder holder) {
        // create the game loop thread
        gameThread = new GameThread(holder, mContext, new Handler(Looper.getMainLooper()) {
            @Override
            public void handleMessage(Message m) {

                String level = FileUtils.getSharedPrefs(mContext).getString("LEVEL", "level 1 easy");

                // Messages from run carry no data, so every flag reads false and nothing happens
                // for them. Only the per-frame status bundle from updatePhysics sets SCORE.
                if (m.getData().getBoolean("SCORE", false)) {
                    ((ArcadeActivity)mContext).setLives(hero.lives);
                    ((ArcadeActivity)mContext).setScore(score);
                    // Each offer appears on the first frame the score reaches its price: 25 for a
                    // save point, 20 for a life and 15 for indestructible bullets. The flag stops
                    // it being offered again on every following frame.
                    if (score >= 25 && !hasProposedSavePoint) {
                        ((ArcadeActivity)mContext).proposeSavePoint();
                        hasProposedSavePoint = true;
                    }
                    if (score >= 20 && !hasProposedLifeUp) {
                        ((ArcadeActivity)mContext).proposeLifeUp();
                        hasProposedLifeUp = true;
                    }
                    // Indestructible bullets are offered only in levels whose file enables firing.
                    if (score >= 15 && !hasProposedIndestructibleBullets && heroCanFire) {
                        ((ArcadeActivity)mContext).proposeBuyIndestructibleBullets();
                        hasProposedIndestructibleBullets = true;
                    }
                }
                // The end reaches the handler once. updatePhysics posts only while gameRunning is
                // true, and the frame that sets gameOver or gameWon also clears gameRunning before
                // the next frame.
                if (m.getData().getBoolean("GAME_OVER", false)
                        || m.getData().getBoolean("GAME_WON", false))
                    ((ArcadeActivity)mContext).doGameOverOrWon();
                if (m.getData().getBoolean("GAME_WON", false)) {
                    // The stored value is compared instead of the highscore field, so the
                    // preference is written only when the new score strictly beats it.
                    int savedHighscore = FileUtils.getSharedPrefs(mContext).getInt("HIGHSCORE_"+level, 0);
                    if (score > savedHighscore) {
                        FileUtils.getSharedPrefs(mContext).edit().putInt("HIGHSCORE_"+level, score).apply();
                        highscore = score;
                        ((ArcadeActivity) mContext).setHighscore(highscore);
                        // The highscore view fades in over 200 ms and repeats 6 more times,
                        // reversing each time, so it blinks for about 1.4 s after a 20 ms offset.
                        Animation a = new AlphaAnimation(0.0f, 1.0f);
                        a.setDuration(200);
                        a.setStartOffset(20);
                        a.setRepeatMode(Animation.REVERSE);
                        a.setRepeatCount(6);
                        ((ArcadeActivity)mContext).findViewById(R.id.arcade_highscore).startAnimation(a);
                    }
                    // The next demo level unlocks only when the beaten level is the highest
                    // unlocked one, so replaying an earlier level unlocks nothing. The Next button
                    // is shown unless this was the last demo level.
                    if (currentDemoLevel >= 0) {
                        int unlockedDemoLevel = FileUtils.getSharedPrefs(mContext).getInt("UNLOCKED_DEMO_LEVEL", 0);
                        if (unlockedDemoLevel == currentDemoLevel)
                            FileUtils.getSharedPrefs(mContext).edit().putInt("UNLOCKED_DEMO_LEVEL", unlockedDemoLevel + 1).apply();
                        if (currentDemoLevel < MainActivity.demoLevels.size()-1)
                            ((ArcadeActivity)mContext).showNextButton(currentDemoLevel + 1);
                    }
                }

            }
        });

        // mRun must be true before start, otherwise run's loop exits at once.
        gameThread.setRunning(true);
        gameThread.start();

        // delay the start of the physics by 100ms
        gameThread.mLastTime = System.currentTimeMillis() + 100;
    }

    @Override
    public void surfaceDestroyed(SurfaceHolder holder) {
        // tell the thread to shut down & wait for it to finish
        boolean retry = true;
        // Clearing mRun ends the loop after the current frame. join is retried until it completes,
        // so the thread has stopped drawing before the surface goes away.
        gameThread.setRunning(false);
        while (retry) {
            try {
                gameThread.join();
                retry = false;
            } catch (InterruptedException e) {
                // we will try it again and again...
            }
        }
        // The thread has ended, so nothing plays these sounds any more; the next surface makes
        // new ones.
        releasePlayers();
    }

    /**
     * Frees every sound player. The null checks cover the first call from initItems, before any
     * player exists. The fields still point at released players until initItems assigns new ones.
     */
    private void releasePlayers() {
        for (MediaPlayer player : new MediaPlayer[] {playerFire, playerCoin, playerEnemyDead, playerGameOver,
                playerGameWon, playerDying, playerStartPause, playerBackground1, playerBackground2}) {
            if (player != null) {
                player.release();
            }
        }
    }

    public GameThread getThread() {
        return gameThread;
    }

    @Override
    public void onWindowFocusChanged(boolean hasWindowFocus) {
    }

    //////////////////////////////////////////////////////////////////////////

    class GameThread extends Thread {

        // used to handle pauses, resumes
        private long mLastTime;
        // flag to hold game state
        private boolean mRun = false;

        private final SurfaceHolder mSurfaceHolder;
        private final Handler mHandler;

        GameThread(SurfaceHolder surfaceHolder, Context context, Handler handler) {
            // get handles to some important objects
            mSurfaceHolder = surfaceHolder;
            mHandler = handler;
        }

        public void restoreState(Bundle savedState) {
            if (savedState == null)
                return;

            synchronized (mSurfaceHolder) {

            }
        }

        public void saveState(Bundle map) {
            if (map == null)
                return;

            synchronized (mSurfaceHolder) {

            }
        }

        /**
         * Returns the shared score field, which purchases reduce and updatePhysics increases.
         */
        public int getScore() {
            return score;
        }

        /**
         * Buys a life for 20 points. The hero lock is the same one updatePhysics holds for a
         * running frame, so a purchase never lands mid-collision. For example, at 27 points the
         * score drops to 7, and all offers are re-armed: save point (below 25), life, and bullets
         * if not owned, so they appear again once the score climbs back.
         */
        public boolean setLifeUp() {
            synchronized (hero) {
                if (score >= 20) {
                    score -= 20;
                    hero.lives++;
                    hasProposedLifeUp = false;
                    if (score < 25)
                        hasProposedSavePoint = false;
                    if (score < 15 && !hero.hasIndestructibleBullets)
                        hasProposedIndestructibleBullets = false;
                    return true;
                }
            }
            return false;
        }

        public boolean heroCanFire() {
            return heroCanFire;
        }

        /**
         * Buys indestructible bullets for 15 points, only in a level that allows firing. Buying
         * again while they are owned returns true and charges nothing. Offers whose price the
         * lowered score no longer reaches are re-armed.
         */
        public boolean setIndestructibleBullets() {
            synchronized (hero) {
                if (heroCanFire && score >= 15) {
                    if (hero.hasIndestructibleBullets)
                        return true;
                    score -= 15;
                    hero.hasIndestructibleBullets = true;
                    if (score < 20)
                        hasProposedLifeUp = false;
                    if (score < 25)
                        hasProposedSavePoint = false;
                    return true;
                }
            }
            return false;
        }

        /**
         * Buys a save point for 25 points and snapshots the game after the charge. At 30 points,
         * for example, the snapshot stores a score of 5. Every live item is copied into the saved
         * lists, and the previous snapshot is replaced.
         */
        public boolean setSavePoint() {
            synchronized (hero) {
                if (score >= 25) {
                    score -= 25;
                    savedX = hero.x;
                    savedY = hero.y;
                    savedScore = score;
                    savedLives = hero.lives;
                    savedHasIndestructibleBullets = hero.hasIndestructibleBullets;
                    hasProposedSavePoint = false;
                    if (score < 20)
                        hasProposedLifeUp = false;
                    if (score < 15 && !hero.hasIndestructibleBullets)
                        hasProposedIndestructibleBullets = false;
                    savedEnemies.clear();
                    // Copies position, speed, vertical direction, oscillation centre, lives and
                    // dying state. The constructor re-derives the image and visibility from the
                    // id.
                    for (Enemy enemy : enemies) {
                        Enemy savedEnemy = new Enemy(enemy.x, enemy.y, enemy.width, enemy.id, enemy.speedX, enemy.speedY);
                        savedEnemy.isUp = enemy.isUp;
                        savedEnemy.y0 = enemy.y0;
                        savedEnemy.lives = enemy.lives;
                        savedEnemy.isDying = enemy.isDying;
                        savedEnemy.isDyingCounter = enemy.isDyingCounter;
                        savedEnemies.add(savedEnemy);
                    }
                    savedObstacles.clear();
                    // Only position, width, id and speed are kept. The constructor gives the copy
                    // a fresh random image and rotation step and an unbroken state.
                    for (Obstacle obstacle : obstacles) {
                        Obstacle savedObstacle = new Obstacle(obstacle.x, obstacle.y, obstacle.width, obstacle.id, obstacle.speedX, obstacle.speedY);
                        savedObstacles.add(savedObstacle);
                    }
                    savedCoins.clear();
                    for (Coin coin : coins) {
                        Coin savedCoin = new Coin(coin.image, coin.imageRect, coin.x, coin.y, coin.width, coin.speedX, coin.speedY);
                        savedCoins.add(savedCoin);
                    }
                    // The boss copy keeps position and speed. Its lives come from the constructor,
                    // which sets 10.
                    savedFinishLineX = finishLine.x;
                    savedBoss = null;
                    if (boss != null)
                        savedBoss = new Boss(boss.x, boss.y, boss.width, boss.speedX, boss.speedY);
                    return true;
                }
            }
            return false;

        }

        public boolean isGameRunningOrPaused() {
            return gameRunning || gamePaused;
        }

        /**
         * Pauses the game
         */
        public void pauseGame() {
            // Clearing gameRunning stops updatePhysics from moving anything, while doDraw keeps
            // showing the pause image. The soundtrack that was playing is recorded so startGame
            // resumes the same one.
            gamePaused = true;
            gameRunning = false;
            if (isSoundOn)
                playerStartPause.start();
            if (isMusicOn) {
                if (playerBackground1.isPlaying()) {
                    currentPlayingBackground = playerBackground1;
                    playerBackground1.pause();
                }
                else if (playerBackground2.isPlaying()) {
                    currentPlayingBackground = playerBackground2;
                    playerBackground2.pause();
                }
            }
        }

        /**
         * A MediaPlayer must be prepared again after stop before it can start. prepareMP chooses
         * whether to start that preparation now, asynchronously.
         */
        public void stopPlayer(boolean prepareMP) {
            if (currentPlayingBackground.isPlaying()) {
                currentPlayingBackground.stop();
                if (prepareMP)
                    currentPlayingBackground.prepareAsync();
            }
        }

        /**
         * Resumes a paused game, or starts the game from the save point or from the beginning
         */
        public void startGame(boolean noMenu) {
            if (isSoundOn)
                playerStartPause.start();
            // Resumes only a paused game and only when noMenu is false. noMenu true always
            // rebuilds the level from its file and ignores any save point.
            if (gamePaused && !noMenu) {
                if (isMusicOn)
                    currentPlayingBackground.start();
                gamePaused = false;
                gameRunning = true;
            } else {
                if (isMusicOn) {
                    // Restarts the soundtrack from the beginning: stop, prepare synchronously,
                    // start. A failed prepare is logged and start is still called.
                    currentPlayingBackground.stop();
                    try {
                        currentPlayingBackground.prepare();
                    }
                    catch (IllegalStateException | IOException e) {
                        Log.e("ArcadeView", (e.getMessage() != null) ? e.getMessage() : "null message");
                    }
                    currentPlayingBackground.start();
                }
                // The live items are cleared before either branch fills them, so a restart never
                // mixes items from the old run with the new ones.
                enemies.clear();
                obstacles.clear();
                coins.clear();
                enemyBullets.clear();
                boss = null;
                // A save point counts as present whenever savedX is nonzero. New objects are built
                // from the snapshot rather than reusing it, so the same save point can be restored
                // after another death.
                if (savedX != 0 && !noMenu) {
                    hero.x = savedX;
                    hero.y = savedY;
                    score = savedScore;
                    hero.lives = savedLives;
                    hero.hasIndestructibleBullets = savedHasIndestructibleBullets;

                    for (Enemy enemy : savedEnemies) {
                        Enemy newEnemy = new Enemy(enemy.x, enemy.y, enemy.width, enemy.id, enemy.speedX, enemy.speedY);
                        newEnemy.isUp = enemy.isUp;
                        newEnemy.y0 = enemy.y0;
                        newEnemy.lives = enemy.lives;
                        newEnemy.isDying = enemy.isDying;
                        newEnemy.isDyingCounter = enemy.isDyingCounter;
                        enemies.add(newEnemy);
                    }
                    for (Obstacle obstacle : savedObstacles) {
                        Obstacle newObstacle = new Obstacle(obstacle.x, obstacle.y, obstacle.width, obstacle.id, obstacle.speedX, obstacle.speedY);
                        obstacles.add(newObstacle);
                    }
                    for (Coin coin : savedCoins) {
                        Coin newCoin = new Coin(coin.image, coin.imageRect, coin.x, coin.y, coin.width , coin.speedX, coin.speedY);
                        coins.add(newCoin);
                    }
                    finishLine.x = savedFinishLineX;
                    if (savedBoss != null) {
                        boss = new Boss(savedBoss.x, savedBoss.y, savedBoss.width, savedBoss.speedX, savedBoss.speedY);
                    }
                    Toast.makeText(mContext, mContext.getString(R.string.level_not_reloaded), Toast.LENGTH_LONG).show();
                } else {
                    // A fresh start places the hero one screenRatio from the left edge, vertically
                    // centred, with one life. Setting savedX to 0 discards any save point.
                    hero.x = screenRatio;
                    hero.y = screenHeight / 2F;
                    hero.lives = 1;
                    score = 0;
                    savedX = 0;
                    hero.hasIndestructibleBullets = false;
                    // addItems sets currentDemoLevel, which the background choice below reads, so
                    // it must run first.
                    addItems();
                    // Demo levels share a background in pairs: 0–1 use image 0, 2–3 image 1, 4–5
                    // image 2, 6–7 image 3, and 8 and above image 4. Custom levels get a random
                    // one.
                    if (currentDemoLevel < 0)
                        mBackgroundImage = backgroundImages[random.nextInt(5)];
                    else if (currentDemoLevel < 2)
                        mBackgroundImage = backgroundImages[0];
                    else if (currentDemoLevel < 4)
                        mBackgroundImage = backgroundImages[1];
                    else if (currentDemoLevel < 6)
                        mBackgroundImage = backgroundImages[2];
                    else if (currentDemoLevel < 8)
                        mBackgroundImage = backgroundImages[3];
                    else
                        mBackgroundImage = backgroundImages[4];
                }

                hero.speedX = 0;
                hero.speedY = 0;
                hero.caughtByObstacle = false;
                if (!hero.hasIndestructibleBullets)
                    hasProposedIndestructibleBullets = false;
                hasProposedLifeUp = false;
                hasProposedSavePoint = false;
                hero.isDying = false;
                hero.isDyingCounter = 0;
                gameRunning = true;
                gamePaused = false;
                gameOver = false;
                // The banner starts one tenth of the screen width above the top edge, so doDraw
                // can slide it into view.
                gameOverImgY = -screenWidth/10;
                gameWon = false;
                heroBullet = null;
                heroBullet2 = null;
                // Gives the new level the same 100 ms pause before physics starts that
                // surfaceCreated gives the first one.
                mLastTime = System.currentTimeMillis() + 100;
                String level = FileUtils.getSharedPrefs(mContext).getString("LEVEL", "level 1 easy");
                highscore = FileUtils.getSharedPrefs(mContext).getInt("HIGHSCORE_"+level, 0);
            }
        }

        @Override
        public void run() {
            while (mRun) {
                Canvas c = null;
                try {
                    // lockCanvas returns null when no surface is available; the thread then ends
                    // instead of spinning.
                    c = mSurfaceHolder.lockCanvas();
                    if (c != null) {
                        // setSurfaceSize takes the same lock, so initItems cannot replace objects
                        // in the middle of a frame's physics or drawing.
                        synchronized (mSurfaceHolder) {
                            updatePhysics();
                            doDraw(c);
                            Message msg = gameThread.mHandler.obtainMessage();
                            gameThread.mHandler.sendMessage(msg);
                        }
                    } else {
                        // no canvas to draw on: end the loop
                        return;
                    }
                } catch (Exception e) {
                    // A failing frame is logged and the loop continues with the next frame, so one
                    // exception does not stop the game thread.
                    Log.e("ArcadeView", "exception in run() method", e);
                } finally {
                    if (c != null) {
                        // The canvas is posted in finally, so the surface is unlocked even when
                        // the frame threw.
                        mSurfaceHolder.unlockCanvasAndPost(c);
                    }
                }
            }
        }

        public void setRunning(boolean b) {

            mRun = b;
        }


        /**
         * Paints back to front: background, clouds, coins, obstacles, enemies, finish line, boss,
         * hero, bullets, then at most one overlay. It also advances the explosion counters, so
         * those animations run per drawn frame, and it removes finished items.
         */
        private void doDraw(Canvas canvas) {

            canvas.drawBitmap(mBackgroundImage, 0, 0, null);

            for (Cloud cloud : clouds)
                cloud.draw(canvas);

            for (Coin coin : coins)
                coin.draw(canvas);

            // Finished obstacles are collected and removed after the loop, because removing from
            // the list being iterated would throw ConcurrentModificationException.
            List<Obstacle> obstaclesToRemove = new ArrayList<>();
            for (Obstacle obstacle : obstacles) {
                if (obstacle.isBroken) {
                    // A broken obstacle shows images 1 to 4 for 7 frames each and is removed once
                    // the counter reaches 28. It is still drawn during that last frame.
                    if (obstacle.obstExplodeCounter < 7) {
                        obstacle.image = obstacleBreakableImgs[1];
                        obstacle.imageRect = obstacleBreakableRects[1];
                    }
                    else if (obstacle.obstExplodeCounter < 14) {
                        obstacle.image = obstacleBreakableImgs[2];
                        obstacle.imageRect = obstacleBreakableRects[2];
                    }
                    else if (obstacle.obstExplodeCounter < 21) {
                        obstacle.image = obstacleBreakableImgs[3];
                        obstacle.imageRect = obstacleBreakableRects[3];
                    }
                    else if (obstacle.obstExplodeCounter < 28) {
                        obstacle.image = obstacleBreakableImgs[4];
                        obstacle.imageRect = obstacleBreakableRects[4];
                    }
                    obstacle.obstExplodeCounter++;
                    if (obstacle.obstExplodeCounter >= 28)
                        obstaclesToRemove.add(obstacle);
                }
                obstacle.draw(canvas);
            }

            for (Obstacle obstacle : obstaclesToRemove)
                obstacles.remove(obstacle);

            List<Enemy> enemiesToRemove = new ArrayList<>();
            for (Enemy enemy : enemies) {
                // An enemy with no lives left shows each of the five explosion images for 5 frames
                // (the last from 20 to 24) and is removed at 25.
                if (enemy.lives <= 0) {
                    if (enemy.enemyExplodeCounter < 5) {
                        enemy.image = enemyExplodeImgs[0];
                        enemy.imageRect = enemyExplodeRects[0];
                    } else if (enemy.enemyExplodeCounter < 10) {
                        enemy.image = enemyExplodeImgs[1];
                        enemy.imageRect = enemyExplodeRects[1];
                    } else if (enemy.enemyExplodeCounter < 15) {
                        enemy.image = enemyExplodeImgs[2];
                        enemy.imageRect = enemyExplodeRects[2];
                    } else if (enemy.enemyExplodeCounter < 20) {
                        enemy.image = enemyExplodeImgs[3];
                        enemy.imageRect = enemyExplodeRects[3];
                    } else {
                        enemy.image = enemyExplodeImgs[4];
                        enemy.imageRect = enemyExplodeRects[4];
                    }
                    enemy.enemyExplodeCounter++;

                    if (enemy.enemyExplodeCounter >= 25)
                        enemiesToRemove.add(enemy);
                }
                enemy.draw(canvas);
            }

            for (Enemy enemy : enemiesToRemove)
                enemies.remove(enemy);

            if (boss != null) {
                // The boss explosion runs at half speed: 10 frames per image, and the boss is set
                // to null at 50. The win check already treats a boss with no lives as beaten while
                // it explodes.
                if (boss.lives <= 0) {
                    if (boss.bossExplodeCounter < 10) {
                        boss.image = enemyExplodeImgs[0];
                        boss.imageRect = enemyExplodeRects[0];
                    } else if (boss.bossExplodeCounter < 20) {
                        boss.image = enemyExplodeImgs[1];
                        boss.imageRect = enemyExplodeRects[1];
                    } else if (boss.bossExplodeCounter < 30) {
                        boss.image = enemyExplodeImgs[2];
                        boss.imageRect = enemyExplodeRects[2];
                    } else if (boss.bossExplodeCounter < 40) {
                        boss.image = enemyExplodeImgs[3];
                        boss.imageRect = enemyExplodeRects[3];
                    } else {
                        boss.image = enemyExplodeImgs[4];
                        boss.imageRect = enemyExplodeRects[4];
                    }
                    boss.bossExplodeCounter++;

                    if (boss.bossExplodeCounter >= 50)
                        boss = null;
                }
            }

            // The finish line is drawn before the boss and hero so both appear in front of it.
            finishLine.draw(canvas);

            if (boss != null) {
                boss.draw(canvas);
            }

            hero.draw(canvas);

            for (Bullet bullet : enemyBullets)
                bullet.draw(canvas);

            if (heroBullet != null) {
                heroBullet.draw(canvas);
            }
            if (heroBullet2 != null) {
                heroBullet2.draw(canvas);
            }

            if (gameOver) {

                Rect src = new Rect(0, 0, gameOverImg.getWidth(), gameOverImg.getHeight());
                // The banner slides down 2*screenRatio px per frame until its top reaches
                // screenWidth/20. At a width of 1080 it moves from -108 in steps of 3.6 to 54,
                // about 45 frames, and is 180 px tall.
                if (gameOverImgY < screenWidth/20)
                    gameOverImgY += 2 * screenRatio;
                Rect dst = new Rect(screenWidth/20, gameOverImgY, screenWidth-screenWidth/20, gameOverImgY+screenWidth/6);

                canvas.drawBitmap(gameOverImg, src, dst, null);

            }
            else if (gameWon) {

                Rect src = new Rect(0, 0, gameWonImg.getWidth(), gameWonImg.getHeight());
                if (gameOverImgY < screenWidth/20)
                    gameOverImgY += 2 * screenRatio;
                Rect dst = new Rect(screenWidth/20, gameOverImgY, screenWidth-screenWidth/20, gameOverImgY+screenWidth/6);

                canvas.drawBitmap(gameWonImg, src, dst, null);

            }
            else if (gamePaused) {

                Rect src = new Rect(0, 0, gamePausedImg.getWidth(), gamePausedImg.getHeight());
                // The pause image has a fixed place and does not slide.
                Rect dst = new Rect(screenWidth/10, screenWidth/10, screenWidth-screenWidth/10, screenWidth/10+screenWidth/5);

                canvas.drawBitmap(gamePausedImg, src, dst, null);

            }
        }

        /**
         * Advances the game by the real time since the previous call, so speeds are in pixels per
         * second whatever the frame rate. Every running-frame change happens under the hero lock,
         * which is shared with the purchase methods. After the game ends, only the hero's fall
         * keeps moving.
         */
        private void updatePhysics() {
            long now = System.currentTimeMillis();

            // do nothing if mLastTime is in the future.
            // this allows the game-start to delay the start of the physics
            // by 100ms or whatever.
            if (mLastTime > now)
                return;

            // For example, a 20 ms frame gives 0.02 s, so the hero at 540 px/s moves 10.8 px.
            double elapsed = (now - mLastTime) / 1000.0;

            // store the current time
            mLastTime = now;

            if (gameRunning) {
                synchronized (hero) {
                    hero.move(elapsed);

                    //Check if hero has reached the finish line
                    if (hero.x >= finishLine.x && (!heroCanFire || boss == null || boss.lives <= 0)) {
                        gameRunning = false;
                        gameWon = true;
                        // Short effects that are still playing are stopped and re-prepared so the
                        // win sound plays alone. Each stop needs prepareAsync before that player
                        // can start again.
                        if (playerFire.isPlaying()) {
                            playerFire.stop();
                            playerFire.prepareAsync();
                        }
                        if (playerEnemyDead.isPlaying()) {
                            playerEnemyDead.stop();
                            playerEnemyDead.prepareAsync();
                        }
                        if (playerCoin.isPlaying()) {
                            playerCoin.stop();
                            playerCoin.prepareAsync();
                        }
                        if (playerDying.isPlaying()) {
                            playerDying.stop();
                            playerDying.prepareAsync();
                        }
                        if (isSoundOn)
                            playerGameWon.start();
                    }

                    // has ships hit the top or the bottom of the screen
                    if (hero.y <= 0) {
                        hero.y = screenRatio;
                        hero.speedY = 0;
                    }
                    if (hero.y >= screenHeight - hero.height) {
                        hero.y = screenHeight - hero.height - screenRatio;
                        hero.speedY = 0;
                    }
                    // caughtByObstacle still holds the previous frame's value here, because it is
                    // reset and recomputed further down. A ship pushed off the left edge by an
                    // obstacle loses a life; one merely steered there is stopped.
                    if (hero.x <= 0) {
                        if (hero.caughtByObstacle) {
                            // The isDying check makes being crushed cost one life per blink
                            // period, not one per frame.
                            if (!hero.isDying) {
                                hero.lives--;
                                hero.isDying = true;
                                if (hero.lives <= 0) {
                                    gameOver = true;
                                    gameRunning = false;
                                    if (playerFire.isPlaying()) {
                                        playerFire.stop();
                                        playerFire.prepareAsync();
                                    }
                                    if (playerEnemyDead.isPlaying()) {
                                        playerEnemyDead.stop();
                                        playerEnemyDead.prepareAsync();
                                    }
                                    if (playerCoin.isPlaying()) {
                                        playerCoin.stop();
                                        playerCoin.prepareAsync();
                                    }
                                    if (playerDying.isPlaying()) {
                                        playerDying.stop();
                                        playerDying.prepareAsync();
                                    }
                                    if (isSoundOn)
                                        playerGameOver.start();
                                } else {
                                    if (isSoundOn)
                                        playerDying.start();
                                }
                            }
                        } else {
                            hero.speedX = 0;
                            hero.x = screenRatio;
                        }
                    }
                    if (hero.x >= screenWidth - hero.width) {
                        hero.speedX = 0;
                        hero.x = screenWidth - hero.width - screenRatio;
                    }

                    if (heroCanFire) {
                        if (heroBullet != null) {
                            heroBullet.move(elapsed);
                            // A hero bullet is freed once it passes the right edge, which lets
                            // fire shoot again.
                            if (heroBullet.x >= screenWidth)
                                heroBullet = null;
                        }
                        if (heroBullet2 != null) {
                            heroBullet2.move(elapsed);
                            if (heroBullet2.x + heroBullet2.width <= 0)
                                heroBullet2 = null;
                        }
                    }

                    //Check if hero hits an enemy bullet
                    Iterator<Bullet> i = enemyBullets.iterator();
                    while (i.hasNext()) {
                        Bullet b = i.next();
                        b.move(elapsed);
                        double distBulletHero = Math.sqrt(Math.pow((hero.x + hero.width / 2F) - b.x - b.width / 2F, 2) +
                                Math.pow((hero.y + hero.height / 2F) - b.y - b.height / 2F, 2));
                        if (distBulletHero < (hero.radius + b.radius) && !hero.isDying) {
                            enemyBullets.remove(b);
                            hero.lives--;
                            hero.isDying = true;
                            if (hero.lives <= 0) {
                                gameRunning = false;
                                gameOver = true;
                                if (playerFire.isPlaying()) {
                                    playerFire.stop();
                                    playerFire.prepareAsync();
                                }
                                if (playerEnemyDead.isPlaying()) {
                                    playerEnemyDead.stop();
                                    playerEnemyDead.prepareAsync();
                                }
                                if (playerCoin.isPlaying()) {
                                    playerCoin.stop();
                                    playerCoin.prepareAsync();
                                }
                                if (playerDying.isPlaying()) {
                                    playerDying.stop();
                                    playerDying.prepareAsync();
                                }
                                if (isSoundOn)
                                    playerGameOver.start();
                            } else {
                                if (isSoundOn)
                                    playerDying.start();
                            }
                            break;
                        }
                    }

                    //Move enemies
                    //and make Enemies fire
                    for (Enemy enemy : enemies) {
                        enemy.move(elapsed);
                        if (enemy.id == ENEMY_FIRES) {
                            // A firing enemy shoots only while it is on screen with a 10 px
                            // margin. Its bullet is dropped from the list once it leaves the
                            // bounds, and a new one is aimed at the hero in the same frame.
                            if (enemy.x < screenWidth - 10 && enemy.x + enemy.width > 10) {
                                if (enemy.bullet != null && (enemy.bullet.x <= 0 || enemy.bullet.x + enemy.bullet.width >= screenWidth ||
                                        enemy.bullet.y >= screenWidth || enemy.bullet.y + enemy.bullet.height <= 0)) {
                                    enemyBullets.remove(enemy.bullet);
                                    enemy.bullet = null;
                                }
                                if (enemy.bullet == null)
                                    enemy.fire();
                            } else
                                enemy.bullet = null;
                        }
                        else if (enemy.id == ENEMY_UP_DOWN) {
                            // A bobbing enemy reverses once it is screenWidth/7 (154 px at 1080)
                            // above or below y0. isUp records the direction, so the speed is not
                            // flipped again on every frame it stays beyond the limit.
                            if (enemy.y - enemy.y0 >= screenWidth/7F && !enemy.isUp) {
                                enemy.speedY = -enemy.speedY;
                                enemy.isUp = true;
                            }
                            else if (enemy.y - enemy.y0 <= -screenWidth/7F && enemy.isUp) {
                                enemy.speedY = -enemy.speedY;
                                enemy.isUp = false;
                            }
                        }
                    }

                    if (boss != null) {
                        boss.move(elapsed);
                        if (boss.x < screenWidth && boss.x + boss.width > 0) {
                            //Clean bullets flying off the screen
                            for (Bullet bullet : boss.bullets) {
                                if (bullet.x <= 0 || bullet.x + bullet.width >= screenWidth+screenRatio*30 ||
                                        bullet.y >= screenWidth || bullet.y + bullet.height <= 0) {
                                    enemyBullets.remove(bullet);
                                    boss.bullets.remove(bullet);
                                    break;
                                }
                            }
                            // A new shot fires once the newest bullet is more than a quarter
                            // screen width from the boss's top-left corner. At 1080 that is 270
                            // px, and at 216 px/s bullet speed about one shot every 1.25 s.
                            if (boss.bullets.size() > 0) {
                                Bullet lastBullet = boss.bullets.get(boss.bullets.size()-1);
                                double distLastBulletBoss = Math.sqrt(Math.pow(lastBullet.x - boss.x, 2) +
                                        Math.pow(lastBullet.y - boss.y, 2));
                                if (distLastBulletBoss > screenWidth/4F)
                                    boss.fire();
                            } else {
                                // The first boss shot switches the music to soundtrack 2. Because
                                // the switch happens only while soundtrack 1 is playing, it
                                // happens once.
                                boss.fire();
                                //change background music when boss appears
                                if (playerBackground1.isPlaying()) {
                                    playerBackground1.stop();
                                    playerBackground1.prepareAsync();
                                    currentPlayingBackground = playerBackground2;
                                    if (isMusicOn)
                                        currentPlayingBackground.start();
                                }
                            }
                        }
                    }

                    for (Obstacle obstacle : obstacles)
                        obstacle.move(elapsed);
                    for (Coin coin : coins)
                        coin.move(elapsed);

                    // Recomputed every frame from the obstacle loop below and read at the
                    // left-edge check in the next frame.
                    hero.caughtByObstacle = false;
                    for (Obstacle obstacle : obstacles) {
                        if (obstacle.x <= screenWidth && obstacle.x + obstacle.width >= 0) {
                            //If hero fires at unbreakable obstacle, stop bullet (if not indestructible)
                            if (obstacle.id == OBSTACLE_UNBREAKABLE) {
                                if (heroBullet != null && !hero.hasIndestructibleBullets) {
                                    double distBulletObstacle = Math.sqrt(Math.pow(obstacle.x + obstacle.width/2F - heroBullet.x - heroBullet.width/2F, 2) +
                                            Math.pow(obstacle.y + obstacle.width/2F - heroBullet.y - heroBullet.width/2F, 2));
                                    if (distBulletObstacle < (obstacle.radius + heroBullet.radius)) {
                                        heroBullet = null;
                                    }
                                }
                                if (heroBullet2 != null && !hero.hasIndestructibleBullets) {
                                    double distBullet2Obstacle = Math.sqrt(Math.pow(obstacle.x + obstacle.width/2F - heroBullet2.x - heroBullet2.width/2F, 2) +
                                            Math.pow(obstacle.y + obstacle.width/2F - heroBullet2.y - heroBullet2.width/2F, 2));
                                    if (distBullet2Obstacle < (obstacle.radius + heroBullet2.radius)) {
                                        heroBullet2 = null;
                                    }
                                }
                            }
                            //If hero fires at breakable obstacle, break it
                            else if (!obstacle.isBroken) {
                                if (heroBullet != null) {
                                    double distBulletObstacle = Math.sqrt(Math.pow(obstacle.x + obstacle.width/2F - heroBullet.x - heroBullet.width/2F, 2) +
                                            Math.pow(obstacle.y + obstacle.width/2F - heroBullet.y - heroBullet.width/2F, 2));
                                    if (distBulletObstacle < (obstacle.radius + heroBullet.radius)) {
                                        obstacle.isBroken = true;
                                        if (!hero.hasIndestructibleBullets)
                                            heroBullet = null;
                                        if (playerFire.isPlaying()) {
                                            playerFire.stop();
                                            playerFire.prepareAsync();
                                        }
                                        if (playerCoin.isPlaying()) {
                                            playerCoin.stop();
                                            playerCoin.prepareAsync();
                                        }
                                        if (isSoundOn)
                                            playerEnemyDead.start();
                                    }
                                }
                                if (heroBullet2 != null) {
                                    double distBullet2Obstacle = Math.sqrt(Math.pow(obstacle.x + obstacle.width/2F - heroBullet2.x - heroBullet2.width/2F, 2) +
                                            Math.pow(obstacle.y + obstacle.width/2F - heroBullet2.y - heroBullet2.width/2F, 2));
                                    if (distBullet2Obstacle < (obstacle.radius + heroBullet2.radius)) {
                                        obstacle.isBroken = true;
                                        if (!hero.hasIndestructibleBullets)
                                            heroBullet2 = null;
                                        if (playerFire.isPlaying()) {
                                            playerFire.stop();
                                            playerFire.prepareAsync();
                                        }
                                        if (playerCoin.isPlaying()) {
                                            playerCoin.stop();
                                            playerCoin.prepareAsync();
                                        }
                                        if (isSoundOn)
                                            playerEnemyDead.start();
                                    }
                                }
                            }
                            // The y centre uses width for both items, which works because every
                            // sprite here is square. Broken obstacles no longer block the ship.
                            double distHeroObstacle = Math.sqrt(Math.pow(obstacle.x + obstacle.width/2F - hero.x - hero.width/2F, 2) +
                                    Math.pow(obstacle.y + obstacle.width/2F - hero.y - hero.width/2F, 2));
                            if (distHeroObstacle < (obstacle.radius + hero.radius) && !obstacle.isBroken) {
                                // A hero to the left of the obstacle is carried along at the
                                // obstacle's speed, nudged further left and marked caught, which
                                // can lead to the crush at the left edge. A hero on the right is
                                // nudged right and stopped. Both cases push the hero vertically
                                // away from the obstacle. Only the first overlapping obstacle is
                                // handled.
                                if (hero.x <= obstacle.x) {
                                    hero.caughtByObstacle = true;
                                    hero.speedX = obstacle.speedX;
                                    hero.speedY = 0;
                                    hero.x -= 2 * screenRatio;
                                    if (hero.y <= obstacle.y) {
                                        hero.y -= screenRatio;
                                    } else
                                        hero.y += screenRatio;
                                } else {
                                    hero.x += screenRatio;
                                    hero.speedX = 0;
                                    hero.speedY = 0;
                                    if (hero.y <= obstacle.y) {
                                        hero.y -= screenRatio;
                                    } else
                                        hero.y += screenRatio;
                                }
                                break;
                            }
                        }
                    }

                    // Each coin adds one point. At most one coin is collected per frame, and the
                    // break also makes removal inside the loop tolerable.
                    for (Coin coin : coins) {
                        if (coin.x <= screenWidth && coin.x + coin.width >= 0) {
                            double dist = Math.sqrt(Math.pow(coin.x + coin.width / 2F - hero.x - hero.width / 2F, 2) +
                                    Math.pow(coin.y + coin.width / 2F - hero.y - hero.width / 2F, 2));
                            if (dist < (coin.radius + hero.radius)) {
                                score++;
                                coins.remove(coin);
                                if (isSoundOn)
                                    playerCoin.start();
                                break;
                            }
                        }
                    }

                    // Touching the boss costs a life unless the hero is already blinking; a fourth
                    // life loss path alongside bullets, enemies and crushing.
                    if (boss != null && boss.x <= screenWidth && boss.x + boss.width >= 0) {
                        double distHeroBoss = Math.sqrt(Math.pow(boss.x + boss.width/2F - hero.x - hero.width/2F, 2) +
                                Math.pow(boss.y + boss.width/2F - hero.y - hero.width/2F, 2));
                        if (distHeroBoss < (boss.radius + hero.radius) && !hero.isDying) {
                            hero.isDying = true;
                            hero.lives--;
                            if (hero.lives <= 0) {
                                gameOver = true;
                                gameRunning = false;
                                if (playerFire.isPlaying()) {
                                    playerFire.stop();
                                    playerFire.prepareAsync();
                                }
                                if (playerEnemyDead.isPlaying()) {
                                    playerEnemyDead.stop();
                                    playerEnemyDead.prepareAsync();
                                }
                                if (playerCoin.isPlaying()) {
                                    playerCoin.stop();
                                    playerCoin.prepareAsync();
                                }
                                if (playerDying.isPlaying()) {
                                    playerDying.stop();
                                    playerDying.prepareAsync();
                                }
                                if (isSoundOn)
                                    playerGameOver.start();
                            } else {
                                if (isSoundOn)
                                    playerDying.start();
                            }
                        }
                    }

                    // Only living, visible, on-screen enemies can hurt the hero, so a hidden enemy
                    // of type 4 is harmless until it appears.
                    for (Enemy enemy : enemies) {
                        if (enemy.lives > 0 && enemy.x <= screenWidth && enemy.x + enemy.width >= 0 && enemy.isVisible) {
                            double distHeroEnemy = Math.sqrt(Math.pow(enemy.x + enemy.width / 2F - hero.x - hero.width / 2F, 2) +
                                    Math.pow(enemy.y + enemy.height / 2F - hero.y - hero.height / 2F, 2));
                            if (distHeroEnemy < (enemy.radius + hero.radius) && !hero.isDying) {
                                hero.isDying = true;
                                hero.lives--;
                                if (hero.lives > 0) {
                                    if (isSoundOn)
                                        playerDying.start();
                                } else {
                                    gameOver = true;
                                    gameRunning = false;
                                    if (playerFire.isPlaying()) {
                                        playerFire.stop();
                                        playerFire.prepareAsync();
                                    }
                                    if (playerEnemyDead.isPlaying()) {
                                        playerEnemyDead.stop();
                                        playerEnemyDead.prepareAsync();
                                    }
                                    if (playerCoin.isPlaying()) {
                                        playerCoin.stop();
                                        playerCoin.prepareAsync();
                                    }
                                    if (playerDying.isPlaying()) {
                                        playerDying.stop();
                                        playerDying.prepareAsync();
                                    }
                                    if (isSoundOn)
                                        playerGameOver.start();
                                    break;
                                }
                            }
                        }
                    }

                    //Hero bullets hit enemy if he can fire
                    if (heroCanFire) {
                        if (heroBullet != null) {
                            for (Enemy enemy : enemies) {
                                if (enemy.lives > 0 && enemy.x <= screenWidth && enemy.x + enemy.width >= 0
                                        && enemy.isVisible) {
                                    double distBulletEnemy = Math.sqrt(Math.pow(enemy.x + enemy.width / 2F - heroBullet.x - heroBullet.width / 2F, 2) +
                                            Math.pow(enemy.y + enemy.height / 2F - heroBullet.y - heroBullet.height / 2F, 2));
                                    if (distBulletEnemy < (enemy.radius + heroBullet.radius) && !enemy.isDying) {
                                        if (!hero.hasIndestructibleBullets)
                                            heroBullet = null;
                                        enemy.lives--;
                                        enemy.isDying = true;
                                        score++;
                                        if (playerFire.isPlaying()) {
                                            playerFire.stop();
                                            playerFire.prepareAsync();
                                        }
                                        if (playerCoin.isPlaying()) {
                                            playerCoin.stop();
                                            playerCoin.prepareAsync();
                                        }
                                        if (isSoundOn)
                                            playerEnemyDead.start();
                                        break;
                                    }
                                }
                            }
                        }
                        if (heroBullet2 != null) {
                            for (Enemy enemy : enemies) {
                                if (enemy.lives > 0 && enemy.x <= screenWidth && enemy.x + enemy.width >= 0) {
                                    double distBullet2Enemy = Math.sqrt(Math.pow(enemy.x + enemy.width / 2F - heroBullet2.x - heroBullet2.width / 2F, 2) +
                                            Math.pow(enemy.y + enemy.height / 2F - heroBullet2.y - heroBullet2.height / 2F, 2));
                                    if (distBullet2Enemy < (enemy.radius + heroBullet2.radius) && !enemy.isDying) {
                                        if (!hero.hasIndestructibleBullets)
                                            heroBullet2 = null;
                                        enemy.lives--;
                                        enemy.isDying = true;
                                        score++;
                                        if (playerFire.isPlaying()) {
                                            playerFire.stop();
                                            playerFire.prepareAsync();
                                        }
                                        if (playerCoin.isPlaying()) {
                                            playerCoin.stop();
                                            playerCoin.prepareAsync();
                                        }
                                        if (isSoundOn)
                                            playerEnemyDead.start();
                                        break;
                                    }
                                }
                            }
                        }
                    }

                    //Hero bullets hit boss if he can fire
                    if (heroCanFire) {
                        if (heroBullet != null && boss != null && boss.lives > 0 && boss.x <= screenWidth && boss.x + boss.width >= 0) {
                            double distBulletBoss = Math.sqrt(Math.pow(boss.x + boss.width /2F - heroBullet.x - heroBullet.width/2F, 2) +
                                    Math.pow(boss.y + boss.height/2F - heroBullet.y - heroBullet.height/2F, 2));
                            if (distBulletBoss < (boss.radius + heroBullet.radius) && !boss.isDying) {
                                if (!hero.hasIndestructibleBullets)
                                    heroBullet = null;
                                boss.lives--;
                                boss.isDying = true;
                                score++;
                                if (playerFire.isPlaying()) {
                                    playerFire.stop();
                                    playerFire.prepareAsync();
                                }
                                if (playerCoin.isPlaying()) {
                                    playerCoin.stop();
                                    playerCoin.prepareAsync();
                                }
                                if (isSoundOn)
                                    playerEnemyDead.start();
                            }
                        }
                        if (heroBullet2 != null && boss != null && boss.lives > 0 && boss.x <= screenWidth && boss.x + boss.width >= 0) {
                            double distBullet2Boss = Math.sqrt(Math.pow(boss.x + boss.width /2F - heroBullet2.x - heroBullet2.width/2F, 2) +
                                    Math.pow(boss.y + boss.height/2F - heroBullet2.y - heroBullet2.height/2F, 2));
                            if (distBullet2Boss < (boss.radius + heroBullet2.radius) && !boss.isDying) {
                                if (!hero.hasIndestructibleBullets)
                                    heroBullet2 = null;
                                boss.lives--;
                                boss.isDying = true;
                                score++;
                                if (playerFire.isPlaying()) {
                                    playerFire.stop();
                                    playerFire.prepareAsync();
                                }
                                if (playerCoin.isPlaying()) {
                                    playerCoin.stop();
                                    playerCoin.prepareAsync();
                                }
                                if (isSoundOn)
                                    playerEnemyDead.start();
                            }
                        }
                    }

                    for (Cloud cloud : clouds)
                        cloud.move(elapsed);

                    finishLine.move(elapsed);

                    //If hero died: make him fall
                    if (gameOver) {
                        hero.speedX = 0;
                        hero.speedY = -screenWidth;
                    }

                    // check for end-game
                    if ((gameOver || gameWon) && currentPlayingBackground.isPlaying()) {
                        currentPlayingBackground.stop();
                        currentPlayingBackground.prepareAsync();
                        currentPlayingBackground = playerBackground1;
                    }

                    // The status is posted every running frame. The main-thread handler uses it
                    // for the score and lives display, offers and the end-of-game actions.
                    Message msg = gameThread.mHandler.obtainMessage();
                    Bundle b = new Bundle();
                    b.putBoolean("SCORE", true);
                    b.putBoolean("GAME_OVER", gameOver);
                    b.putBoolean("GAME_WON", gameWon);
                    msg.setData(b);
                    gameThread.mHandler.sendMessage(msg);

                }
            } else if (gameOver) {
                // The fall keeps running after gameRunning is cleared, until the ship's top passes
                // screenWidth.
                if (hero.y <= screenWidth) {
                    hero.move(elapsed);
                }
            }
        }

        /**
         * Used to signal the thread whenever the surface is created/changed.
         *
         * @param width  The width of the surface
         * @param height The height of the surface
         */
        public void setSurfaceSize(int width, int height) {
            // synchronized to make sure these all change atomically
            synchronized (mSurfaceHolder) {
                screenWidth = width;
                screenHeight = height;
                // don't forget to resize the background image
                initItems();
            }
        }

        // methods to handle user input

        public void moveHero(float x, float y) {
            float dstX = x - hero.x - hero.width/2F;
            float dstY = y - hero.y - hero.height/2F;
            double dst = Math.sqrt(Math.pow(dstX, 2) + Math.pow(dstY, 2));
            hero.speedX = (float) (dstX/dst*heroSpeed);
            hero.speedY = (float) (dstY/dst*heroSpeed);

            heroDestination = new float[2];
            heroDestination[0] = x;
            heroDestination[1] = y;
        }

        /**
         * radialPosition is in degrees clockwise from straight up: 0 gives speedY of -heroSpeed
         * (up, as screen y grows downward), and 90 gives speedX of +heroSpeed. Any positive
         * distance moves at full speed; 0 stops the ship. Input is ignored unless the game is
         * running.
         */
        public void moveHeroJoystick(int radialPosition, int joystickDistance) {
            if (gameRunning) {
                if (joystickDistance > 0) {
                    synchronized (hero) {
                        hero.speedX = (float) (heroSpeed * Math.sin(Math.toRadians(radialPosition)));
                        hero.speedY = (float) (-heroSpeed * Math.cos(Math.toRadians(radialPosition)));
                    }
                } else {
                    hero.speedX = 0;
                    hero.speedY = 0;
                }
            }
        }

        /**
         * Fires a hero bullet if none is flying
         */
        public void fire() {
            // Only one hero bullet flies at a time, and only in levels that allow firing.
            if (heroCanFire && heroBullet == null && heroBullet2 == null) {
                if (hero.hasIndestructibleBullets)
                    heroBullet = new Bullet(bulletIndestructibleImg, bulletRect, screenWidth/21, screenSpeed*15F, 0f);
                else
                    heroBullet = new Bullet(bulletImg, bulletRect, screenWidth/21, screenSpeed*15F, 0f);
                // The bullet starts at the ship's right edge, with its top at the ship's vertical
                // middle. It travels at 15*screenSpeed, for example 1080 px/s at a width of 1080.
                heroBullet.x = hero.x + hero.width;
                heroBullet.y = hero.y + hero.height/2F;
                if (isSoundOn)
                    playerFire.start();
            }
        }

        public void setSoundOn(boolean isSoundOn) {
            ArcadeView.this.isSoundOn = isSoundOn;
        }

        /**
         * Turning music on resumes the current soundtrack only during play. Turning it off stops
         * the soundtrack and re-prepares it, so a later start works.
         */
        public void setMusicOn(boolean isMusicOn) {
            ArcadeView.this.isMusicOn = isMusicOn;
            if (isMusicOn) {
                if (gameRunning)
                    currentPlayingBackground.start();
            }
            else {
                currentPlayingBackground.stop();
                currentPlayingBackground.prepareAsync();
            }
        }

        /**
         * At a width of 1080 this is 135 px/s instead of 72. It affects the finish line, enemy
         * homing speed, and items and bullets created afterwards; existing items keep their
         * speeds.
         */
        public void setAccelMode(boolean isAccelerated) {
            if (isAccelerated)
                screenSpeed = screenWidth/8F;
            else
                screenSpeed = screenWidth/15F;
        }

        /**
         * Add game items (finish line, obstacles, enemies...) coming from text file
         */
        private void addItems() {
            String s;

            // Firing is off unless the level has a type-2 line. This must be reset before anything
            // else, so a previous level's setting does not carry over even when no file is read.
            heroCanFire = false;
            ((ArcadeActivity)mContext).setHeroCanFire(false);

            String level = FileUtils.getSharedPrefs(mContext).getString("LEVEL", "level 1 easy");
            // Each built-in level name maps to a demo index (0 to 11) and a raw resource. Any
            // other name is treated as a custom level file.
            switch (level) {
                case "level 1 easy":
                    currentDemoLevel = 0;
                    s = FileUtils.readTextFileContent(new InputStreamReader(mContext.getResources().openRawResource(R.raw.level_1_easy)), null, true);
                    break;
                case "level 2 easy":
                    currentDemoLevel = 1;
                    s = FileUtils.readTextFileContent(new InputStreamReader(mContext.getResources().openRawResource(R.raw.level_2_easy)), null, true);
                    break;
                case "level 3 normal":
                    currentDemoLevel = 2;
                    s = FileUtils.readTextFileContent(new InputStreamReader(mContext.getResources().openRawResource(R.raw.level_3_normal)), null, true);
                    break;
                case "level 4 normal":
                    currentDemoLevel = 3;
                    s = FileUtils.readTextFileContent(new InputStreamReader(mContext.getResources().openRawResource(R.raw.level_4_normal)), null, true);
                    break;
                case "level 5 hard":
                    currentDemoLevel = 4;
                    s = FileUtils.readTextFileContent(new InputStreamReader(mContext.getResources().openRawResource(R.raw.level_5_hard)), null, true);
                    break;
                case "level 6 hard":
                    currentDemoLevel = 5;
                    s = FileUtils.readTextFileContent(new InputStreamReader(mContext.getResources().openRawResource(R.raw.level_6_hard)), null, true);
                    break;
                case "level 7 boss":
                    currentDemoLevel = 6;
                    s = FileUtils.readTextFileContent(new InputStreamReader(mContext.getResources().openRawResource(R.raw.level_7_boss)), null, true);
                    break;
                case "level 8 boss":
                    currentDemoLevel = 7;
                    s = FileUtils.readTextFileContent(new InputStreamReader(mContext.getResources().openRawResource(R.raw.level_8_boss)), null, true);
                    break;
                case "level 9 long":
                    currentDemoLevel = 8;
                    s = FileUtils.readTextFileContent(new InputStreamReader(mContext.getResources().openRawResource(R.raw.level_9_long)), null, true);
                    break;
                case "level 10 long":
                    currentDemoLevel = 9;
                    s = FileUtils.readTextFileContent(new InputStreamReader(mContext.getResources().openRawResource(R.raw.level_10_long)), null, true);
                    break;
                case "level 11 long":
                    currentDemoLevel = 10;
                    s = FileUtils.readTextFileContent(new InputStreamReader(mContext.getResources().openRawResource(R.raw.level_11_long)), null, true);
                    break;
                case "level 12 long":
                    currentDemoLevel = 11;
                    s = FileUtils.readTextFileContent(new InputStreamReader(mContext.getResources().openRawResource(R.raw.level_12_long)), null, true);
                    break;
                default:
                    currentDemoLevel = -1;
                    // Custom levels are read from a LevelMaker1 folder in the public Downloads
                    // directory. A missing folder or file, or a read error, shows a toast and
                    // leaves the level empty.
                    File dir = new File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOWNLOADS), "LevelMaker1");
                    if (!dir.exists()) {
                        Toast.makeText(mContext, mContext.getString(R.string.could_not_open_folder)+" Download/LevelMaker1", Toast.LENGTH_LONG).show();
                        // Returning here leaves the level with no items and firing off.
                        return;
                    }
                    // Lower-cases the name and replaces every character that is not an ASCII
                    // letter or digit with an underscore. For example, "My Level-2" becomes
                    // my_level_2.txt.
                    String fileName = level.toLowerCase().replaceAll("[^A-Za-z0-9]", "_") + ".txt";
                    File file = new File(dir, fileName);
                    if (!file.exists()) {
                        Toast.makeText(mContext, mContext.getString(R.string.could_not_find_file)+" Download/LevelMaker1/"+fileName, Toast.LENGTH_LONG).show();
                        return;
                    }
                    StringBuilder text = new StringBuilder();
                    try {
                        BufferedReader br = new BufferedReader(new FileReader(file));
                        String line;
                        while ((line = br.readLine()) != null) {
                            text.append(line).append('\n');
                        }
                        br.close();
                    } catch (IOException e) {
                        Toast.makeText(mContext, mContext.getString(R.string.could_not_find_file)+" Download/LevelMaker1/", Toast.LENGTH_LONG).show();
                        return;
                    }
                    s = text.toString();
                    break;
            }
            // Each line is one item, with fields separated by semicolons. Integer.parseInt throws
            // NumberFormatException on a non-numeric field, and this method does not catch it.
            String[] items = s.split("\\n");

            for (String item : items) {
                String[] values = item.split(";");
                // Lines with fewer than four fields are skipped. Types 2 to 5 use fewer values but
                // still need four fields to be read. Types: 0 enemy (id;x;y), 1 obstacle (id;x;y),
                // 2 enables firing, 3 finish line (x), 4 coin (x;y), 5 boss (x;y).
                if (values.length >= 4) {
                    if ("0".equals(values[0])) { // enemy
                        int id = Integer.parseInt(values[1]);
                        // Coordinates are scaled by screenRatio. Every enemy scrolls at
                        // -screenSpeed, and a bobbing enemy also gets a vertical speed of a
                        // quarter screen width per second.
                        Enemy e = new Enemy(Integer.parseInt(values[2]) * screenRatio, Integer.parseInt(values[3]) * screenRatio,
                                screenWidth / 7, id, -screenSpeed, (id == ENEMY_UP_DOWN) ? screenWidth / 4F : 0F);
                        enemies.add(e);
                    } else if ("1".equals(values[0])) { // obstacle
                        obstacles.add(new Obstacle (Integer.parseInt(values[2]) * screenRatio, Integer.parseInt(values[3]) * screenRatio,
                                screenWidth / 7, Integer.parseInt(values[1]), -screenSpeed, 0F));
                    } else if ("2".equals(values[0])) { // hero
                        heroCanFire = true;
                    } else if ("3".equals(values[0])) { // finish line
                        finishLine.x = Integer.parseInt(values[1]) * screenRatio;
                    } else if ("4".equals(values[0])) { // coin
                        // Coins are one tenth of the screen width, smaller than the other items,
                        // which are one seventh.
                        coins.add(new Coin(coinImg, coinRect, Integer.parseInt(values[1]) * screenRatio,
                                Integer.parseInt(values[2]) * screenRatio, screenWidth / 10,
                                -screenSpeed, 0F));
                    } else if ("5".equals(values[0])) { // boss
                        boss = new Boss(Integer.parseInt(values[1]) * screenRatio,
                                Integer.parseInt(values[2]) * screenRatio, screenWidth / 7,
                                -screenSpeed, 0F);
                    }
                }
            }

            ((ArcadeActivity)mContext).setHeroCanFire(heroCanFire);
        }

    }

    /**
     * The player's ship. updatePhysics and the input methods set its speed and position, move
     * integrates them, and draw handles blinking after damage and the dead image.
     */
    private class Hero {
        private static final int BMP_SHIP_ARRAY = 3;
        private int width;
        private int height;
        private float speedX;
        private float speedY;

        // current frame of the animation
        private int currentFrame;

        // frame counter (to count when to switch to next frame)
        private int currentFrameCounter;

        // ship image, in different orientations
        private final Bitmap[] bmpShipNoGun;
        private final Bitmap[] bmpShip;

        // ship coordinates
        private float x, y;
        /**
         * isDying marks the blink period after losing a life. Every damage check skips a hero that
         * is still blinking.
         */
        private boolean caughtByObstacle, isDying, hasIndestructibleBullets;
        private int lives, isDyingCounter;

        // radius of the ship, approximated with a circle
        private final float radius;

        Hero(Bitmap[] bmpShipNoGun, Bitmap[] bmpShip, int width, int height) {
            // intialize bitmap and its bounds
            this.bmpShipNoGun = bmpShipNoGun;
            this.bmpShip = bmpShip;

            // initialize screen properties
            this.width = width;
            this.height = height;
            // The collision circle is a third of the sprite size, smaller than the drawn image, so
            // sprites can overlap slightly before a hit counts.
            radius = height/3F;

            // initialize to 0
            speedX = 0;
            speedY = 0;
        }

        /**
         * Called every running frame and, after a loss, every frame of the fall.
         */
        public void move(double elapsed) {
            double dx = (speedX * elapsed);
            double dy = (speedY * elapsed);
            x += dx;
            y += dy;
            // hero has arrived at the destination set by moveHero
            if (heroDestination != null) {
                // Arrival counts within screenWidth/200 of the tap point, for example 5.4 px at
                // 1080. A looser target keeps a moving ship from overshooting forever between
                // frames.
                if (Math.sqrt(Math.pow((x + width/2F) - heroDestination[0], 2)
                        + Math.pow((y + width/2F) - heroDestination[1], 2)) < screenWidth/200F) {
                    speedX = 0;
                    speedY = 0;
                    heroDestination = null;
                }
            }

            // increment the current frame
            if (gameRunning) {
                currentFrameCounter++;
                // The counter resets every third call, so the animation frame advances every third
                // move and cycles 0, 1, 2.
                if (currentFrameCounter % (BMP_SHIP_ARRAY) == 0) {
                    currentFrameCounter %= (BMP_SHIP_ARRAY);
                    currentFrame = ++currentFrame % BMP_SHIP_ARRAY;
                }
            }
            else if (gameOver) {
                // The gravity for the fall after a loss: speedY grows by 20*screenRatio per call,
                // for example 36 px/s at a width of 1080.
                speedY += 20*screenRatio;
            }
        }

        public void draw(Canvas canvas) {

            if (isDying) {
                isDyingCounter++;
                // The blink lasts 250 drawn frames. Because it counts in draw, it depends on frame
                // count, not elapsed time.
                if (isDyingCounter == 250) {
                    isDying = false;
                    isDyingCounter = 0;
                }
            }

            // Once the game has ended without a pause, only a lost game shows the ship, using the
            // dead image. After a win, the ship is not drawn.
            if (!gameRunning && !gamePaused) {

                if (gameOver) {
                    if (heroCanFire) {
                        Rect src = new Rect(0, 0, shipDeadImg.getWidth(), shipDeadImg.getHeight());
                        Rect dst = new Rect((int) x, (int) y, (int) x + width, (int) y + height);
                        canvas.drawBitmap(shipDeadImg, src, dst, null);
                    } else {
                        Rect src = new Rect(0, 0, shipNoGunDeadImg.getWidth(), shipNoGunDeadImg.getHeight());
                        Rect dst = new Rect((int) x, (int) y, (int) x + width, (int) y + height);
                        canvas.drawBitmap(shipNoGunDeadImg, src, dst, null);
                    }
                }

            } else if (isDyingCounter % 3 == 0) {

                if (heroCanFire) {
                    Rect src = new Rect(0, 0, bmpShip[0].getWidth(), bmpShip[0].getHeight());
                    Rect dst = new Rect((int) x, (int) y, (int) x + width, (int) y + height);
                    canvas.drawBitmap(bmpShip[currentFrame], src, dst, null);
                } else {
                    Rect src = new Rect(0, 0, bmpShipNoGun[0].getWidth(), bmpShipNoGun[0].getHeight());
                    Rect dst = new Rect((int) x, (int) y, (int) x + width, (int) y + height);
                    canvas.drawBitmap(bmpShipNoGun[currentFrame], src, dst, null);
                }

            }
        }

    }


    /**
     * An enemy ship. Its id selects image, lives and behaviour; updatePhysics moves it and checks
     * collisions, and doDraw swaps in explosion images.
     */
    private class Enemy {
        private final int width;
        private final int height;
        private boolean isDying, isUp, isVisible;
        private int isDyingCounter, enemyExplodeCounter, lives;
        private Bitmap image;
        private Rect imageRect;
        private float speedX;
        private float speedY;
        private float x, y, y0;
        private final int id;
        private Bullet bullet;
        private final float radius;

        // constructor
        Enemy(float x, float y, int width, int id, float speedX, float speedY) {
            this.width = width;
            this.height = width;
            this.x = x;
            // A bobbing enemy starts up to 49*screenRatio below its file position. y0 keeps the
            // unshifted value as the centre its reversal limits are measured from.
            if (id == ENEMY_UP_DOWN)
                this.y = (float) random.nextInt(50)*screenRatio + y;
            else
                this.y = y;
            // An enemy of type 4 starts hidden, and the hero and bullet checks that test isVisible
            // ignore it until it appears.
            this.isVisible = (id != ENEMY_SURPRISER);
            this.y0 = y;
            this.radius = this.width / 3F;
            this.id = id;
            this.image = enemyImgs[id];
            this.imageRect = enemyRects[id];
            this.speedX = speedX;
            this.speedY = speedY;
            this.enemyExplodeCounter = 0;
            this.lives = ENEMY_LIVES[id];
        }

        public void move(double elapsedTime) {
            // if enemy gets close to hero
            if ((id == ENEMY_APPROACHER && x - hero.x < screenWidth * 3/7F)
                    || (id == ENEMY_SURPRISER && x - hero.x < -screenWidth/2F)) {
                float dstX = hero.x + hero.width/2F - x - width/2F;
                float dstY = hero.y + hero.height/2F - y - height/2F;
                double dst = Math.sqrt(Math.pow(dstX, 2) + Math.pow(dstY, 2));
                speedX = (float) (dstX/dst*2F*screenSpeed);
                speedY = (float) (dstY/dst*2F*screenSpeed);
                if (id == ENEMY_SURPRISER)
                    isVisible = true;
            }
            float dt = (float) elapsedTime;
            x = x + speedX * dt;
            y += dt * speedY;
        }

        /**
         * Draw the enemy ship
         *
         * @param canvas - the canvas to draw on
         */
        public void draw(Canvas canvas) {

            // The 150-frame blink after a hit also blocks further bullet damage, because the hit
            // checks skip an enemy while it is dying.
            if (isDying) {
                isDyingCounter++;
                if (isDyingCounter == 150) {
                    isDying = false;
                    isDyingCounter = 0;
                }
            }

            if (x <= screenWidth && x + width >= 0 && isDyingCounter % 3 == 0 && isVisible) {
                Rect dst = new Rect((int) x, (int) y, (int) (x + width), (int) (y + height));
                canvas.drawBitmap(image, imageRect, dst, null);
            }

        }

        /**
         * Aims one bullet at the hero's centre at three times the scroll speed, starting from the
         * enemy's centre. The bullet is held both in this enemy's slot and in enemyBullets.
         */
        public void fire() {
            float dstX = hero.x + hero.width/2F - x - width/2F;
            float dstY = hero.y + hero.height/2F - y - height/2F;
            double dst = Math.sqrt(Math.pow(dstX, 2) + Math.pow(dstY, 2));
            float x = (float) (dstX/dst*3F*screenSpeed);
            float y = (float) (dstY/dst*3F*screenSpeed);
            bullet = new Bullet(enemyBulletImg, enemyBulletRect, screenWidth/21, x, y);
            bullet.x = this.x + width/2F;
            bullet.y = this.y + height/2F;
            enemyBullets.add(bullet);
        }

    }

    /**
     * The level's boss. It starts with 10 lives, tracks the hero vertically and shoots at it;
     * while it lives in a level with firing, reaching the finish line does not win.
     */
    private class Boss {
        private final int width;
        private final int height;
        private boolean isDying;
        private int isDyingCounter, bossExplodeCounter, lives;
        private Bitmap image;
        private Rect imageRect;
        private float speedX;
        private float speedY;
        private float x, y;
        private final ArrayList<Bullet> bullets;
        private final float radius;

        Boss(float x, float y, int width, float speedX, float speedY) {
            this.bullets = new ArrayList<>();
            this.width = width;
            this.height = width;
            this.x = x;
            this.y = y;
            this.radius = this.width / 3F;
            this.image = bossImg;
            this.imageRect = bossRect;
            this.speedX = speedX;
            this.speedY = speedY;
            this.bossExplodeCounter = 0;
            this.lives = 10;
        }

        /**
         * Vertical speed is reset only when the gap to the hero reaches two boss widths, so the
         * boss keeps gliding past the hero and turns back in a slow oscillation at 2/3 of
         * heroSpeed.
         */
        public void move(double elapsedTime) {
            float dt = (float) elapsedTime;
            x = x + speedX * dt;
            y += dt * speedY;
            // follow the hero vertically
            if (y < hero.y) {
                if (hero.y - y >= width*2)
                    speedY = heroSpeed*2F/3F;
            }
            else {
                if (y - hero.y >= width*2)
                    speedY = -heroSpeed*2F/3F;
            }
            // stop before the finish line once it is on screen
            if (finishLine.x <= screenWidth-finishLine.width && x < finishLine.x-width)
                speedX = 0;
        }

        /**
         * Draw the boss ship
         *
         * @param canvas - the canvas to draw on
         */
        public void draw(Canvas canvas) {

            if (isDying) {
                isDyingCounter++;
                if (isDyingCounter == 150) {
                    isDying = false;
                    isDyingCounter = 0;
                }
            }

            if (x <= screenWidth && x + width >= 0 && isDyingCounter % 3 == 0) {
                Rect dst = new Rect((int) x, (int) y, (int) (x + width), (int) (y + height));
                canvas.drawBitmap(image, imageRect, dst, null);
            }

        }

        /**
         * Each shot goes into both the boss's own list, used to time the next shot and clean up,
         * and the shared list that hurts the hero.
         */
        public void fire() {
            float dstX = hero.x + hero.width/2F - x - width/2F;
            float dstY = hero.y + hero.height/2F - y - height/2F;
            double dst = Math.sqrt(Math.pow(dstX, 2) + Math.pow(dstY, 2));
            float x = (float) (dstX/dst*3F*screenSpeed);
            float y = (float) (dstY/dst*3F*screenSpeed);
            Bullet bullet = new Bullet(enemyBulletImg, enemyBulletRect, screenWidth/21, x, y);
            bullet.x = this.x + width/2F;
            bullet.y = this.y + height/2F;
            bullets.add(bullet);
            enemyBullets.add(bullet);
        }

    }

    /**
     * A scrolling, slowly spinning obstacle. Unbreakable ones get a random image, and breakable
     * ones show the animation images after being hit.
     */
    private class Obstacle {
        private final int width;
        private final int height;
        private boolean isBroken;
        private int obstExplodeCounter;
        private Bitmap image;
        private Rect imageRect;
        private final float speedX, speedY, radius;
        private float x, y, angle, delta;
        private final int id;

        // constructor
        Obstacle(float x, float y, int width, int id, float speedX, float speedY) {
            this.width = width;
            this.height = width;
            this.x = x;
            this.y = y;
            this.radius = this.width / 3F;
            this.id = id;
            this.isBroken = false;
            if (id == OBSTACLE_UNBREAKABLE) {
                int numImage = random.nextInt(obstacleUnbreakableImgs.length);
                this.image = obstacleUnbreakableImgs[numImage];
                this.imageRect = obstacleUnbreakableRects[numImage];
            }
            else if (id == OBSTACLE_BREAKABLE) {
                this.image = obstacleBreakableImgs[0];
                this.imageRect = obstacleBreakableRects[0];
            }
            this.speedX = speedX;
            this.speedY = speedY;
            // The rotation step is between 0.2 and 1.15 degrees per drawn frame, one of 20 random
            // values.
            this.delta = (float) random.nextInt(20)/20F + 0.2F;
        }

        public void move(double elapsedTime) {
            // move according to the speed
            float dt = (float) elapsedTime;
            x = x + speedX * dt;
            y += dt * speedY;
        }

        /**
         * Draw the obstacle
         *
         * @param canvas - the canvas to draw on
         */
        public void draw(Canvas canvas) {
            if (x <= screenWidth && x + width >= 0) {
                Rect dst = new Rect((int) x, (int) y, (int) (x + width), (int) (y + height));
                canvas.save();
                // The canvas is rotated about the obstacle's centre and restored afterwards, so
                // the rotation affects no other sprite. The angle advances only while the game
                // runs, so paused obstacles stop spinning.
                canvas.rotate(-angle, x+width/2F, y+height/2F); // anti-clockwise
                if (gameRunning)
                    angle = (angle+delta)%360;
                canvas.drawBitmap(image, imageRect, dst, null);
                canvas.restore();
            }
        }
    }

    /**
     * A decorative cloud that drifts left at its own speed and wraps back in from the right.
     */
    private class Cloud {
        private final Bitmap image;
        private final Rect imageRect;
        private float x, y;
        private final float speedX;

        Cloud(Bitmap image, float speedX) {
            this.image = image;
            imageRect = new Rect(0, 0, image.getWidth(), image.getHeight());
            // nextInt needs a positive bound, so clouds can only be created once the surface size
            // is known.
            x = random.nextInt(screenWidth);
            y = random.nextInt(screenHeight);
            this.speedX = speedX;
        }

        public void move(double elapsedTime) {
            // move according to the speed, and wrap around to the right once off screen
            x += (float) elapsedTime * speedX;
            // Once fully off the left edge, the cloud reappears up to 200*screenRatio beyond the
            // right edge at a new random height.
            if (x + image.getWidth() < 0) {
                x = screenWidth + random.nextInt((int)(screenRatio*200f));
                y = random.nextInt(screenHeight);
            }
        }

        /**
         * Draw the cloud
         *
         * @param canvas - the canvas to draw on
         */
        public void draw(Canvas canvas) {
            if (x <= screenWidth && x + image.getWidth() >= 0) {
                Rect dst = new Rect((int) x, (int) y, (int) (x + image.getWidth()), (int) (y + image.getHeight()));
                canvas.drawBitmap(image, imageRect, dst, null);
            }
        }

    }

    /**
     * A coin that scrolls with the level; updatePhysics removes it and adds a point on contact.
     */
    private class Coin {
        private final int width;
        private final int height;
        private final Bitmap image;
        private final Rect imageRect;
        private float x, y;
        private final float speedX, speedY, radius;

        Coin(Bitmap image, Rect imageRect, float x, float y, int width, float speedX, float speedY) {
            this.width = width;
            this.height = width;
            this.x = x;
            this.y = y;
            this.radius = this.width / 3F;
            this.image = image;
            this.imageRect = imageRect;
            this.speedX = speedX;
            this.speedY = speedY;
        }

        public void move(double elapsedTime) {
            // move according to the speed
            float dt = (float) elapsedTime;
            x = x + speedX * dt;
            y += dt * speedY;
        }

        /**
         * Draw the coin
         *
         * @param canvas - the canvas to draw on
         */
        public void draw(Canvas canvas) {
            if (x <= screenWidth && x + width >= 0) {
                Rect dst = new Rect((int) x, (int) y, (int) (x + width), (int) (y + height));
                canvas.drawBitmap(image, imageRect, dst, null);
            }
        }
    }

    /**
     * The goal line. It scrolls left until it sits at the right edge, and reaching its x wins the
     * level.
     */
    private class FinishLine {
        private final int width, height;
        private final Bitmap bmp;
        private final Rect rect;
        private float x;

        /**
         * Constructor
         *
         * @param bmp - the bitmap of the finish line
         * @param rect - the rect of the finish line
         * @param x - the x coordinate of the finish line to draw it
         * @param width - the width of the imageView of the finish line
         * @param height - the height of the imageView of the finish line
         */
        FinishLine(Bitmap bmp, Rect rect, int x, int width, int height) {
            this.bmp = bmp;
            this.rect = rect;
            this.x = x;
            this.width = width;
            this.height = height;
        }

        /**
         * Stops scrolling once its right side reaches the screen's right edge, so it then waits
         * there while the hero flies to it.
         */
        public void move(double elapsedTime) {
            // move until the finish line is fully on screen
            if (finishLine.x > screenWidth-finishLine.width) {
                double dx = (elapsedTime * -screenSpeed);
                x += dx;
            }
        }

        /**
         * Draw the finish line
         *
         * @param canvas - the canvas to draw on
         */
        public void draw(Canvas canvas) {
            if (x <= screenWidth && x + width >= 0) {
                Rect dst = new Rect((int) x, 0, (int) x + width, height);
                canvas.drawBitmap(bmp, rect, dst, null);
            }
        }
    }

    /**
     * A moving projectile for either the hero or enemies. It has a fixed velocity and a collision
     * circle a third of its size.
     */
    private class Bullet {
        private final Bitmap bmp;
        private final Rect rect;
        private final int width, height;
        private float x, y;
        private final float speedX, speedY, radius;

        /**
         * Constructor
         *
         * @param bmp - the bitmap of the bullet
         * @param rect - the rect of the bullet
         * @param width - the width of the imageView of the bullet
         */
        Bullet(Bitmap bmp, Rect rect, int width, float speedX, float speedY) {
            this.bmp = bmp;
            this.rect = rect;
            this.width = width;
            this.height = width;
            this.radius = this.width / 3F;
            this.speedX = speedX;
            this.speedY = speedY;
        }

        public void move(double elapsedTime) {
            // move according to the speed
            double dx = (speedX * elapsedTime);
            double dy = (speedY * elapsedTime);
            x += dx;
            y += dy;
        }

        /**
         * Draw the bullet
         *
         * @param canvas - the canvas to draw on
         */
        public void draw(Canvas canvas) {
            // Bullets are hidden once the game has ended, whether lost or won.
            if (gameRunning || gamePaused) {
                Rect dst = new Rect((int) x, (int) y, (int) x + width, (int) y + height);
                canvas.drawBitmap(bmp, rect, dst, null);
            }
        }
    }

}
