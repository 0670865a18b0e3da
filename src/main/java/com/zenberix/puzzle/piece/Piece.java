/*
 * Piece is a puzzle-piece sprite that the player drags, taps to turn by quarter turns, double-taps
 * to flip over in fake 3D, and flings across the board. It draws itself with an extra shadow pass
 * and bevel passes. Touches enter through onAreaTouched, which hit-tests the piece outline and
 * feeds a lazily built GestureDetector. Moves, fling steps and modifier registration are
 * marshalled onto the engine's update thread. Position and rotation setters write back into the
 * DNA record, which the DB adapter persists, and can clamp the piece inside the board area. A
 * single static hint bubble is shared by all pieces, and freeing is deferred on a polling thread
 * until animations and joins are over.
 */
package com.zenberix.puzzle.piece;

import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.PointF;
import android.graphics.Rect;
import android.graphics.RectF;
import android.graphics.Region;
import android.view.GestureDetector;
import android.view.MotionEvent;

import com.zenberix.aeexp.modifier.AppearModifier;
import com.zenberix.aeexp.modifier.DisappearModifier;
import com.zenberix.aeexp.modifier.e3d.MoveZModifier;
import com.zenberix.aeexp.modifier.e3d.Rotation3DByModifier;
import com.zenberix.aeexp.opengl.roundrectangle.RoundRectangle;
import com.zenberix.aeexp.utils.IExtension3D;
import com.zenberix.aeexp.utils.IToFreeObject;
import com.zenberix.puzzle.GameConfig;
import com.zenberix.puzzle.GameContext;
import com.zenberix.puzzle.GameFontsManager;
import com.zenberix.puzzle.GameSoundsManager;
import com.zenberix.puzzle.R;
import com.zenberix.puzzle.activity.PuzzleGameActivity;
import com.zenberix.puzzle.component.ImageWrapper;
import com.zenberix.puzzle.component.WrappedSprite;
import com.zenberix.puzzle.gameaware.GameMeasure;
import com.zenberix.puzzle.gameaware.SimpleEffectsGameResolver;
import com.zenberix.puzzle.path.BiggerPath;
import com.zenberix.puzzle.scene.GameScene;
import com.zenberix.puzzle.storage.database.PuzzleDBAdapter;
import com.zenberix.puzzle.storage.database.StorablePiece;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import javax.microedition.khronos.opengles.GL10;

import org.anddev.andengine.audio.sound.Sound;
import org.anddev.andengine.engine.camera.Camera;
import org.anddev.andengine.engine.handler.IUpdateHandler;
import org.anddev.andengine.entity.Entity;
import org.anddev.andengine.entity.IEntity;
import org.anddev.andengine.entity.modifier.AlphaModifier;
import org.anddev.andengine.entity.modifier.DelayModifier;
import org.anddev.andengine.entity.modifier.EntityModifierList;
import org.anddev.andengine.entity.modifier.IEntityModifier;
import org.anddev.andengine.entity.modifier.RotationByModifier;
import org.anddev.andengine.entity.modifier.SequenceEntityModifier;
import org.anddev.andengine.entity.scene.Scene;
import org.anddev.andengine.entity.text.Text;
import org.anddev.andengine.input.touch.TouchEvent;
import org.anddev.andengine.opengl.buffer.BufferObjectManager;
import org.anddev.andengine.opengl.texture.atlas.bitmap.source.BitmapTextureAtlasSource;
import org.anddev.andengine.opengl.util.GLHelper;
import org.anddev.andengine.util.modifier.IModifier;
import org.anddev.andengine.util.modifier.ease.EaseElasticOut;

public class Piece extends WrappedSprite implements StorablePiece, IExtension3D {
  /**
   * Hint bubble: a rounded rectangle holding a text and a border, attached as a child of a piece.
   * Each update it counter-rotates and counter-scales against its parent, so it stays upright,
   * keeps one size and holds a fixed scene offset from the parent's top-left corner. Its own
   * single-thread executor appends the shown hint id to shared preferences.
   */
  protected class PieceHint extends RoundRectangle implements
      IToFreeObject {
    /**
     * Fade time in seconds for showing and hiding; terminate waits three times this, 1.5 s, before
     * detaching and freeing.
     */
    private final float ANIMATION_DURATION = 0.5F;
    private int hintTextId;
    private IEntity prevParent;
    /**
     * Scene position of the bubble, and its offset from the anchor point just above the parent;
     * the offset is recomputed only when offsetDirty is set.
     */
    private float[] onScenePos = new float[2];
    private float[] offsetPos = new float[2];
    /**
     * Set on every attach, so after a hint moves to another piece it keeps its current scene
     * position and measures a new offset against the new parent.
     */
    private boolean offsetDirty;
    private RoundRectangle border;
    private Text text;
    /**
     * Single-thread executor, so preference appends run in order and off the update thread; free
     * shuts it down, after which no more saves can be queued.
     */
    private ExecutorService sharedPrefsSaver = Executors.newSingleThreadExecutor();
    private boolean terminating;

    public PieceHint(int hintTextId) {
      this(hintTextId, Piece.this);
    }

    public PieceHint(int hintTextId, Piece parent) {
      // The bubble, text and border all start with alpha 0 and only become visible through the
      // modifiers started by animateShowHint.
      super(0, 0, 56, 56, 10);
      this.hintTextId = hintTextId;
      setColor(0, 0, 0, 0);
      setRotationCenter(0, 0);
      text = new Text(0, 0, GameFontsManager.getDefLibrary().get(GameFontsManager.FONT_SCORE_WHITE),
          game.getResources().getString(hintTextId));
      text.setColor(0, 0, 0, 0);
      attachChild(text);
      // The bubble is sized from the text plus padding, and the text is centred vertically; for a
      // 100x20 text the bubble is 106x30 and the text sits at (3, 5).
      setWidth(text.getWidth() + 6);
      setHeight(text.getHeight() + 10);
      text.setPosition(3, (getHeight() - text.getHeight()) / 2);

      // The border is built only after the final size is known, so it outlines the whole bubble.
      border = new RoundRectangle(0, 0, getWidth(), getHeight(), 10, true);
      border.setLineWidth(3);
      border.setColor(0, 0, 0, 0);
      attachChild(border);
      // The initial scene target is the parent's origin shifted up by the bubble height, i.e. just
      // above the piece; calculatePosition turns this into an offset after the attach.
      onScenePos[0] = parent.getX();
      onScenePos[1] = parent.getY() - getHeightScaled();
      parent.attachChild(PieceHint.this);
      animateShowHint();
    }

    /**
     * On the first update after an attach, the offset is measured from the anchor (parent X,
     * parent Y minus bubble height). Every frame after that, the scene target is rebuilt from the
     * anchor plus that offset and converted into parent-local coordinates. Example: parent at
     * (200, 300) with a 30-high bubble at (200, 270) gives offset (0, 0); after the parent moves
     * to (250, 300), the target becomes (250, 270).
     */
    private void calculatePosition() {
      if (offsetDirty) {
        offsetDirty = false;
        offsetPos[0] = onScenePos[0] - getParent().getX();
        offsetPos[1] = onScenePos[1] - (getParent().getY() - getHeightScaled());
      }
      onScenePos[0] = getParent().getX() + offsetPos[0];
      onScenePos[1] = getParent().getY() - getHeightScaled() + offsetPos[1];
      float[] herePos = getParent().convertSceneToLocalCoordinates(onScenePos[0], onScenePos[1]).clone();
      setPosition(herePos[0], herePos[1]);
      // Negating the parent's rotation and inverting its X scale keeps the text level and at its
      // own size whatever the piece does.
      setRotation(-getParent().getRotation());
      setScale(1 / getParent().getScaleX());
    }

    @Override
    public void onAttached() {
      super.onAttached();
      offsetDirty = true;
    }

    @Override
    public boolean detachSelf() {
      prevParent = getParent();
      return super.detachSelf();
    }

    @Override
    protected void onManagedUpdate(float pSecondsElapsed) {
      super.onManagedUpdate(pSecondsElapsed);
      calculatePosition();
    }

    @Override
    protected void applyRotation(GL10 pGL) {
      super.applyRotation(pGL);
      if (getParent() instanceof Piece) {
        Piece parent = (Piece) getParent();
        float rotation = -parent.getRotation3D();
        float rotation3DAngle = parent.getRotation3DAngle();
        if (rotation != 0) {
          pGL.glTranslatef(0, 0, 0);
          pGL.glRotatef(rotation, (float) Math.cos(Math.toRadians(rotation3DAngle)),
              (float) Math.sin(Math.toRadians(rotation3DAngle)), 0);
          pGL.glTranslatef(-0, -0, 0);
        }
      }
    }

    /**
     * The background fades to only half opacity, while the text and the border become fully
     * visible; each modifier removes itself when done.
     */
    public void animateShowHint() {
      IEntityModifier appear = new AlphaModifier(ANIMATION_DURATION, 0.0F, 0.5F);
      appear.setRemoveWhenFinished(true);
      registerEntityModifier(appear);
      IEntityModifier appear1 = new AppearModifier(ANIMATION_DURATION);
      appear1.setRemoveWhenFinished(true);
      text.registerEntityModifier(appear1);
      IEntityModifier appear2 = new AlphaModifier(ANIMATION_DURATION, 0.0F, 1.0F);
      appear2.setRemoveWhenFinished(true);
      border.registerEntityModifier(appear2);
    }

    /**
     * Mirror of animateShowHint: half-opaque background, text and border all fade to invisible
     * over the same duration.
     */
    public void animateHideHint() {
      IEntityModifier disappear = new AlphaModifier(ANIMATION_DURATION, 0.5F, 0.0F);
      disappear.setRemoveWhenFinished(true);
      registerEntityModifier(disappear);
      IEntityModifier disappear1 = new DisappearModifier(ANIMATION_DURATION);
      disappear1.setRemoveWhenFinished(true);
      text.registerEntityModifier(disappear1);
      IEntityModifier disappear2 = new AlphaModifier(ANIMATION_DURATION, 1.0F, 0.0F);
      disappear2.setRemoveWhenFinished(true);
      border.registerEntityModifier(disappear2);
    }

    /**
     * Read-modify-write of the comma-separated "shownHints" entry in the "hints" preferences, run
     * on the executor thread. An empty entry becomes ",N" for hint id N, and a later id M gives
     * ",N,M". The static Piece.shownHints cache is not touched here.
     */
    protected void saveHintsInPrefs() {
      sharedPrefsSaver.execute(new Runnable() {

        @Override
        public void run() {
          SharedPreferences prefs = game.getSharedPreferences("hints", 0);
          String shownHints = prefs.getString("shownHints", "");
          shownHints += "," + hintTextId;
          SharedPreferences.Editor editor = prefs.edit();
          editor.putString("shownHints", shownHints);
          editor.commit();
        }
      });
    }

    /**
     * Runs only once per hint, guarded by terminating, which free resets. saveShown decides
     * whether the id is recorded as seen. The fade-out starts at once, and a delay modifier three
     * fade-lengths long then detaches and frees the bubble on the update thread.
     */
    public void terminate(boolean saveShown) {
      if (terminating)
        return;
      terminating = true;
      if (saveShown)
        saveHintsInPrefs();
      animateHideHint();
      IEntityModifier delay = new DelayModifier(ANIMATION_DURATION * 3);
      delay.setRemoveWhenFinished(true);
      delay.addModifierListener(new IModifier.IModifierListener<IEntity>() {

        @Override
        public void onModifierStarted(IModifier<IEntity> pModifier, IEntity pItem) {

        }

        @Override
        public void onModifierFinished(IModifier<IEntity> pModifier, IEntity pItem) {
          game.runOnUpdateThread(new Runnable() {

            @Override
            public void run() {
              if (hasParent())
                detachSelf();
              free();
            }

          });

        }
      });
      registerEntityModifier(delay);
    }

    /**
     * Unloads the vertex buffers of the text, the border and the bubble, and stops the preference
     * executor. It clears the static hint only if it still points here, so showHint can then
     * create a new one.
     */
    @Override
    public void free() {
      BufferObjectManager.getActiveInstance()
          .unloadBufferObject(text.getVertexBuffer());
      BufferObjectManager.getActiveInstance()
          .unloadBufferObject(border.getVertexBuffer());
      BufferObjectManager.getActiveInstance().unloadBufferObject(getVertexBuffer());
      sharedPrefsSaver.shutdown();
      terminating = false;
      if (hint == this)
        hint = null;
    }

    public IEntity getPrevParent() {
      return prevParent;
    }

    public int getHintId() {
      return hintTextId;
    }

  }

  /**
   * At most one hint exists across all pieces: showHint only builds one while this is null, and
   * PieceHint.free clears it.
   */
  private static PieceHint hint;
  public int tag;
  /**
   * Junctions are stored here and also attached as children of the piece; see addJunction.
   */
  private List<Junction> junctions = new ArrayList<Junction>();
  /**
   * Lock flag: while set, setPosition, setRotation and setZIndex return without effect, and
   * touches are consumed but do nothing.
   */
  private boolean no_operation_permitted = false;
  private boolean dragging = false;
  protected PuzzleGameActivity game;
  protected GestureDetector gestureDetector = null;
  private Sound soundRoting;
  private Sound soundClickUp;
  private Sound soundClickDown;
  /**
   * 1-based ordinals of addJunction calls whose junction must be skipped, parsed from the
   * "dead_junctions" creation property; dead_junctions_count counts every addJunction call.
   */
  private List<Integer> dead_junctions = new ArrayList<Integer>();
  private int dead_junctions_count;
  /**
   * Forwards a finished modifier to onAnimationEndListener on the update thread. The listener is
   * read when the runnable runs, not when the modifier finishes.
   */
  private IModifier.IModifierListener<IEntity> callAnimationEndListener =
      new IModifier.IModifierListener<IEntity>() {
        @Override
        public void onModifierStarted(IModifier<IEntity> pModifier, IEntity pItem) {}

        @Override
        public void onModifierFinished(final IModifier<IEntity> pModifier, final IEntity pItem) {
          game.runOnUpdateThread(new Runnable() {
            @Override
            public void run() {
              if (onAnimationEndListener != null)
                onAnimationEndListener.onModifierFinished(pModifier, pItem);
            }
          });
        }

      };
  private IModifier.IModifierListener<IEntity> onAnimationEndListener;
  /**
   * Offset from the piece origin to the touch point at ACTION_DOWN, so the grabbed spot stays
   * under the finger during moves.
   */
  private float dragX, dragY;
  /**
   * Non-null only while a fling is running; isAnimating counts it as an animation, and a new
   * ACTION_DOWN cancels it.
   */
  private IUpdateHandler flingHandler;
  private DNA dna;
  private long pieceID;
  /**
   * Latest touch position in scene coordinates; setPosition shifts it by the same delta while
   * dragging, so it follows programmatic moves too.
   */
  private float lastDragX, lastDragY;
  private PuzzleDBAdapter dbAdapter;
  private Scene.IOnAreaTouchListener onTouchListener;
  private int lastOparationPuntuation;
  /**
   * When true, setPosition and setRotation call restrictMovement to keep the piece inside the
   * board area.
   */
  private boolean cameraRestricted;
  protected boolean mFlipped;
  protected float mZ;
  protected float mRotation3D;
  private float mRotation3DAngle;
  /**
   * Bitmap source built by setEffects; sourceReady becomes true on its first load, and doDraw
   * skips drawing until then.
   */
  private BitmapTextureAtlasSource source;
  private boolean mDrawBevel;
  private boolean mDrawShadow;
  private boolean effectsWhenFlipped;
  protected boolean mFlippedOnDoubleClickEnable;
  protected boolean mRotation3DEnable;
  protected boolean mTranslation3DEnable;
  private boolean doFlip;
  /**
   * Set while a deferred free is waiting, so isFreed already reports true during that time.
   */
  private boolean freedLocally = false;
  private boolean isInitialPiece;
  /**
   * Volatile because background threads poll it: the waiting thread in free and the delegate
   * thread in joinedTo.
   */
  protected volatile boolean joiningPreparing;
  private boolean sourceReady;
  /**
   * Static and shared by every piece; shownHints is read from preferences only by the first
   * constructor that finds it null.
   */
  private static boolean rotateHintShown;
  private static String shownHints;

  /**
   * Marks the rotate hint as already seen when its id's decimal text appears in the stored list;
   * this only ever sets the flag, never clears it.
   */
  public void checkHints(String shownHints) {
    if (shownHints.contains(String.valueOf(R.string.pHint1)))
      rotateHintShown = true;
  }

  public static PieceHint getHint() {
    return hint;
  }

  public int getPriority() {
    return 0;
  }

  public Piece(float pX, float pY, DNA dna, ImageWrapper pImageWrapper, PuzzleGameActivity activity,
      PieceCreationParams creationParams) {
    // The constructor sets 3D flipping, Z lift, bevel, shadow and culling as defaults, then
    // applies the optional creation params. A leftover hint is freed while the activity is still
    // loading, and the stored hint list is read once.
    super(pX, pY, pImageWrapper);
    game = activity;
    this.dna = dna;
    pieceID = dna.pieceID;
    dbAdapter = activity.getDbAdapter();
    soundRoting = GameSoundsManager.getDefLibrary().get(GameSoundsManager.SOUND_ROTING);
    soundClickUp = GameSoundsManager.getDefLibrary().get(GameSoundsManager.SOUND_CLICKUP);
    soundClickDown = GameSoundsManager.getDefLibrary().get(GameSoundsManager.SOUND_CLICKDOWN);
    // An angle of 90 gives the flip axis (cos 90°, sin 90°, 0) = (0, 1, 0) in applyRotation, so
    // flips turn about the piece's vertical axis.
    setRotation3DAngle(90);
    setRotation3DEnable(true);
    setTranslation3DEnable(true);
    setDrawBevel(true);
    setDrawShadow(true);
    setFlippedOnDoubleClickEnable(GameConfig.UserChangeableOptions.flipperPieces);
    setCullingEnabled(true);
    if (creationParams != null)
      applyCreationProperties(creationParams);
    if (!activity.isTotallyLoaded() && getHint() != null)
      getHint().free();
    if (shownHints == null) {
      SharedPreferences prefs = activity.getSharedPreferences("hints", 0);
      shownHints = prefs.getString("shownHints", "");
    }
    checkHints(shownHints);
  }

  /**
   * @return the defaultJoinClass
   */
  public Class getDefaultJoinClass() {
    return Piece.class;
  }

  /**
   * An InitialPieceInfo marks this as an initial piece: free() then ignores it, and lock() saves
   * its junction positions. "dead_junctions" is a comma list of integers; "2,4" skips the second
   * and fourth addJunction calls. A parse error is printed and ends parsing, but the entries added
   * before it stay.
   */
  protected void applyCreationProperties(PieceCreationParams creationParams) {
    if (creationParams instanceof SimpleEffectsGameResolver.InitialPieceInfo) {
      isInitialPiece = true;
    }
    boolean containsKey = creationParams.creationProperties.containsKey("dead_junctions");
    try {
      if (containsKey) {
        String passedDeadJunctions = creationParams.creationProperties.getProperty("dead_junctions");
        String[] deadJunctions = passedDeadJunctions.split(",");
        for (String dead_junction : deadJunctions) {
          dead_junctions.add(Integer.valueOf(dead_junction));
        }
        return;
      }
    } catch (Exception e) {
      e.printStackTrace();
    }
  }

  @Override
  public void registerEntityModifier(final IEntityModifier pEntityModifier) {
    if (!Thread.currentThread().getName().equals("UpdateThread")) {
      game.runOnUpdateThread(new Runnable() {

        @Override
        public void run() {
          Piece.super.registerEntityModifier(pEntityModifier);
        }
      });
    } else
      super.registerEntityModifier(pEntityModifier);
  }

  @Override
  public void registerUpdateHandler(final IUpdateHandler pUpdateHandler) {
    if (!Thread.currentThread().getName().equals("UpdateThread")) {
      game.runOnUpdateThread(new Runnable() {

        @Override
        public void run() {
          Piece.super.registerUpdateHandler(pUpdateHandler);
        }
      });
    } else
      super.registerUpdateHandler(pUpdateHandler);
  }

  /**
   * Shadow pass: the sprite is drawn again in black, with alpha 0.5 - Z/800, shifted by Z/2 on
   * both axes, and squashed by cos(rotation3D) along the flip axis, without the 3D tilt itself. It
   * edits mX, mY, the colours, mRotation3D and mRotation, and relies on onManagedDraw to restore
   * them. Example: Z = 20 gives alpha 0.475 and an offset of (10, 10); Z of 400 or more gives no
   * shadow.
   */
  private void drawShadow(GL10 pGL, Camera pCamera) {
    // Nothing is drawn for a piece that rests flat and untilted.
    if (mZ <= 0 && mRotation3D == 0)
      return;
    float alpha = 0.5f - mZ / 800f;
    if (alpha <= 0)
      return;
    mAlpha = alpha;
    mX += mZ * 0.5f;
    mY += mZ * 0.5f;
    mRed = 0;
    mGreen = 0;
    mBlue = 0;
    double rot3D = Math.toRadians(mRotation3D);

    float scale = (float) Math.cos(rot3D);
    mRotation3D = 0;

    pGL.glPushMatrix();
    pGL.glTranslatef(mX, mY, 0);

    float centerX = mWidth / 2;
    float centerY = mHeight / 2;
    pGL.glTranslatef(centerX, centerY, 0);
    pGL.glRotatef(mRotation3DAngle, 0, 0, 1);
    pGL.glTranslatef(-centerX, -centerY, 0);
    pGL.glTranslatef(centerX, centerY, 0);
    pGL.glScalef(1, scale, 1);

    pGL.glTranslatef(-centerX, -centerY, 0);
    pGL.glTranslatef(-mX, -mY, 0);
    mRotation -= mRotation3DAngle;

    super.onManagedDraw(pGL, pCamera);
    pGL.glPopMatrix();
  }

  @Override
  protected void onDrawChildren(GL10 pGL, Camera pCamera) {
    super.onDrawChildren(pGL, pCamera);
    GLHelper.enableCulling(pGL);
  }

  @Override
  protected void doDraw(GL10 pGL, Camera pCamera) {
    if (sourceReady)
      super.doDraw(pGL, pCamera);
  }

  /**
   * Entity culling is tested once here and then switched off, so the extra passes are not culled
   * one by one at their shifted positions; the caller's setting is restored at the end. Child
   * pieces are never culled on their own and follow their parent. mChildrenVisible stays false
   * during the shadow and bevel passes, so children are drawn only in the final pass.
   */
  @Override
  protected void onManagedDraw(GL10 pGL, Camera pCamera) {
    boolean cullingEnable = isCullingEnabled();
    if (getParent() instanceof Piece) {
      setCullingEnabled(false);
    }

    if (isCullingEnabled() && isCulled(pCamera)) {
      return;
    }
    setCullingEnabled(false);

    // Every field that drawShadow and the bevel loops overwrite is saved here, so the final pass
    // draws the real state.
    float x = mX;
    float y = mY;
    float red = mRed;
    float green = mGreen;
    float blue = mBlue;
    float alpha = mAlpha;
    float scaleX = mScaleX;
    float scaleY = mScaleY;
    float rotation3D = mRotation3D;
    float rotation = mRotation;
    mChildrenVisible = false;
    if (mDrawShadow)
      drawShadow(pGL, pCamera);
    mRotation = rotation;
    mX = x;
    mY = y;
    mScaleX = scaleX;
    mScaleY = scaleY;
    mRotation3D = rotation3D;
    mAlpha = alpha;
    mRed = red;
    mGreen = green;
    mBlue = blue;
    if (mDrawBevel) {
      // Dark bevel: passes shifted by +2 and then +1, in grey values 1 - 2/3 ≈ 0.33 and 1 - 1/3 ≈
      // 0.67.
      for (int i = 2; i >= 1; i--) {
        mX = i + x;
        mY = i + y;
        mRed = 1 - (float) i / 3;
        mGreen = mRed;
        mBlue = mRed;
        super.onManagedDraw(pGL, pCamera);
      }
      mRed = red;
      mGreen = green;
      mBlue = blue;
      // Light bevel: passes shifted by -2 and -1, in the real colour at alpha 2/3 and 1/3.
      for (int i = 2; i >= 1; i--) {
        mX = x - i;
        mY = y - i;
        mAlpha = (float) i / 3;
        super.onManagedDraw(pGL, pCamera);
      }
      mAlpha = alpha;
      mX = x;
      mY = y;
    }
    mChildrenVisible = true;
    super.onManagedDraw(pGL, pCamera);
    setCullingEnabled(cullingEnable);
  }

  @Override
  public boolean isCulled(Camera pCamera) {
    float minX = pCamera.getMinX();
    float minY = pCamera.getMinY();
    float maxX = pCamera.getMaxX();
    float maxY = pCamera.getMaxY();
    if (pCamera.getRotation() != 0) {
      float change = (pCamera.getHeight() - pCamera.getWidth()) / 2;
      minX -= change;
      minY += change;
      maxX += change;
      maxY -= change;
    }
    float maxSize = Math.max(mWidth, mHeight);
    float sizeDiff = Math.abs(mHeight - mWidth) / 2;
    float x = mX;
    float y = mY;
    boolean result =
        ((x - sizeDiff) > maxX) || ((y - sizeDiff) > maxY) || ((x + maxSize) < minX)
            || ((y + maxSize) < minY);
    if (mTranslation3DEnable) {
      // A piece lifted more than 400 along Z also counts as culled; this matches where the shadow
      // alpha reaches zero.
      result = result ? true : mZ > 400;
    }
    return (result);
  }

  @Override
  public float[] convertSceneToLocalCoordinates(float pX, float pY) {
    if (mRotation3DEnable) {
      float centerX = mX + mWidth / 2;
      pX = (pX - centerX) / (float) Math.cos(Math.toRadians(-getRotation3D())) + centerX;
    }
    return super.convertSceneToLocalCoordinates(pX, pY);
  }

  @Override
  public float[] convertLocalToSceneCoordinates(float pX, float pY) {
    float[] pos = super.convertLocalToSceneCoordinates(pX, pY);
    if (mRotation3DEnable) {
      float centerX = mX + mWidth / 2;
      pos[0] =
          (pos[0] - centerX) * (float) Math.cos(Math.toRadians(-getRotation3D())) + centerX;
    }
    return pos;
  }

  /**
   * An invisible piece is not handled, and a docked piece lets the touch pass to whatever lies
   * beneath. A locked piece swallows the touch. Otherwise the event goes through the gesture
   * detector and the raw action switch, then to the external listener, and is reported as handled.
   */
  @Override
  public boolean onAreaTouched(org.anddev.andengine.input.touch.TouchEvent pSceneTouchEvent,
      float pTouchAreaLocalX, float pTouchAreaLocalY) {
    if (!mVisible)
      return false;
    if (isDockedToBackground())
      return false;
    if (isLocked())
      return true;
    if (pSceneTouchEvent.isActionDown()) {
      // On a down event the touch must hit the piece outline, built as a region clipped to the
      // sprite size. Outside it, compound pieces reject the touch, while single pieces still
      // accept it inside their square body rectangle at the path offsets.
      BiggerPath path = getImageWrapper().getPath();
      Region r = new Region(0, 0, (int) mWidth, (int) mHeight);
      r.setPath(path, r);
      if (!r.contains((int) pTouchAreaLocalX, (int) pTouchAreaLocalY)) {
        if (path.isCompoundPath())
          return false;
        // Check if it is not compound Path
        float pieceX = path.getxOffset();
        float pieceY = path.getyOffset();
        RectF squareCropBounds = new RectF(pieceX, pieceY, pieceX + path.getSquarePieceWidth(),
            pieceY + path.getSquarePieceHeight());
        if (!squareCropBounds.contains(pTouchAreaLocalX, pTouchAreaLocalY)) {
          return false;
        }
      }
    }
    // Built lazily on the first touch that reaches this point, then reused for all later events.
    if (gestureDetector == null) {
      gestureDetector = new GestureDetector(new GestureDetector.SimpleOnGestureListener() {
        @Override
        public boolean onDown(MotionEvent e) {
          if (source == null) {
            System.out.println("GAMELOG: Source null " + Piece.this.toString());
          }
          return super.onDown(e);
        }

        // Ends the rotate hint if it sits on this piece and records it as seen. Compound pieces
        // without 3D rotation pivot on the touched point, while all others pivot on their centre.
        // The piece then starts a quarter turn and stores its new position and rotation in the
        // DNA.
        private void rotationResolver(MotionEvent e) {
          PieceHint hint = getHint();
          if (hint != null && hint.getHintId() == R.string.pHint1
              && hint.getParent() == Piece.this) {
            rotateHintShown = true;
            hint.terminate(true);
          }
          float sceneX = pSceneTouchEvent.getX();
          float sceneY = pSceneTouchEvent.getY();
          if (dna.isACompoundedDNA() && !mRotation3DEnable) {
            setRotationCenter(pTouchAreaLocalX, pTouchAreaLocalY);
            float newXPos = sceneX - pTouchAreaLocalX;
            float newYPos = sceneY - pTouchAreaLocalY;
            setPosition(newXPos, newYPos);
          } else {
            setRotationCenter(getWidth() / 2, getHeight() / 2);
          }
          animateRotate();
          updateDNAPosAndRot();
        }

        @Override
        public boolean onFling(MotionEvent e1, MotionEvent e2, float velocityX, float velocityY) {
          Camera gameCamera = game.getEngine().getCamera();
          switch ((int) gameCamera.getRotation()) {
            case 90:
              float velTemp = velocityX;
              velocityX = velocityY;
              velocityY = -velTemp;
              break;
            case -90:
              velTemp = velocityX;
              velocityX = -velocityY;
              velocityY = velTemp;
              break;
          }
          final float flingVelX = velocityX;
          final float flingVelY = velocityY;
          // Constant deceleration opposite the initial velocity v. If the stopping distance
          // v²/(2·maxCelerity) at the strongest deceleration (twice the screen diagonal) is below
          // the shorter screen side, that deceleration is used. Otherwise the deceleration is set
          // so the piece stops after exactly the shorter side. Example on 800x480: maxCelerity ≈
          // 1866; v = 1000 stops after ≈268 px, while v = 2000 gives a deceleration of ≈4167 and
          // stops after 480 px.
          flingHandler = new IUpdateHandler() {

            final float initVelX = flingVelX;
            final float initVelY = flingVelY;
            final float velocity = (float) Math.sqrt(initVelX * initVelX + initVelY * initVelY);
            final float displayLength =
                (float) Math.sqrt(game.getDisplayWidth() * game.getDisplayWidth() +
                    game.getDisplayHeight() * game.getDisplayHeight());
            final float minDisplaySize =
                Math.min(game.getDisplayHeight(), game.getDisplayWidth());
            final float maxCelerity = displayLength * 2;
            final float celerity =
                velocity * velocity / (2 * maxCelerity) < minDisplaySize
                    ? maxCelerity : (velocity * velocity) / (2 * minDisplaySize);
            final float celerityX = -(celerity * initVelX / velocity);
            final float celerityY = -(celerity * initVelY / velocity);
            float time = 0;

            @Override
            public void reset() {}

            @Override
            public void onUpdate(float dt) {
              // s = vt + 1/2at^2
              float dx = initVelX * dt + (celerityX / 2) * dt * (2 * time + dt);
              float dy = initVelY * dt + (celerityY / 2) * dt * (2 * time + dt);
              // Once the deceleration would reverse the direction of the movement,
              // the movement stops on that axis
              if ((initVelX + celerityX * time) * initVelX < 0)
                dx = 0;
              if ((initVelY + celerityY * time) * initVelY < 0)
                dy = 0;
              // Once both axes have stopped, the handler removes itself, reports the end to the
              // animation listener and clears flingHandler, so isAnimating turns false.
              setPosition(mX + dx, mY + dy);
              time += dt;
              if (dx == 0 && dy == 0) {
                unregisterUpdateHandler(this);
                if (onAnimationEndListener != null)
                  callAnimationEndListener.onModifierFinished(null, Piece.this);
                flingHandler = null;
              }
            }
          };
          registerUpdateHandler(flingHandler);
          return super.onFling(e1, e2, velocityX, velocityY);
        }

        @Override
        public boolean onDoubleTap(MotionEvent e) {
          if (mFlippedOnDoubleClickEnable) {
            doFlip = true;
          }
          return super.onSingleTapConfirmed(e);
        }

        @Override
        public void onShowPress(MotionEvent e) {
          if (!isDragging()) {
            setDragging(true);
            soundClickDown.play();
          }
          super.onShowPress(e);
        }

        @Override
        public boolean onSingleTapConfirmed(MotionEvent e) {
          GameScene gameScene = (GameScene) game.getEngine().getScene();
          if (gameScene.getSelectedPiece() == Piece.this) {
            rotationResolver(e);
          }
          return super.onSingleTapConfirmed(e);
        }
      });
    }
    // Every event goes to the detector before the raw action switch, so gesture callbacks run
    // first.
    gestureDetector.onTouchEvent(pSceneTouchEvent.getMotionEvent());
    switch (pSceneTouchEvent.getAction()) {
      case TouchEvent.ACTION_DOWN:
        // A new touch stops a running fling. The check is repeated inside the runnable because the
        // fling may end by itself before the runnable runs.
        if (flingHandler != null) {
          game.runOnUpdateThread(new Runnable() {
            @Override
            public void run() {
              if (flingHandler != null) {
                unregisterUpdateHandler(flingHandler);
                flingHandler = null;
              }
            }
          });
        }
        lastDragX = pSceneTouchEvent.getX();
        lastDragY = pSceneTouchEvent.getY();
        dragX = pSceneTouchEvent.getX() - mX;
        dragY = pSceneTouchEvent.getY() - mY;
        break;
      case TouchEvent.ACTION_UP:
        // The position is saved on up; the code then falls through to the shared end-of-drag
        // handling.
        quickUpdate();
        // falls through: an up event also ends the dragging like a cancel
      case TouchEvent.ACTION_CANCEL:
        if (isDragging()) {
          setDragging(false);
          soundClickUp.play();
        }
        if (doFlip) {
          animateFlip();
          doFlip = false;
        }
        break;
      case TouchEvent.ACTION_MOVE:
        if (!isDragging()) {
          setDragging(true);
          soundClickDown.play();
        }
        lastDragX = pSceneTouchEvent.getX();
        lastDragY = pSceneTouchEvent.getY();
        // The event coordinates are copied into the runnable when it is created. On the update
        // thread, the new origin is the event point minus the grab offset; grabbed 30,40 from the
        // origin with the finger at (230, 340) puts the origin at (200, 300).
        game.runOnUpdateThread(new Runnable() {
          float eventX = pSceneTouchEvent.getX();
          float eventY = pSceneTouchEvent.getY();

          @Override
          public void run() {
            float dx = eventX - dragX - mX;
            float dy = eventY - dragY - mY;
            setPosition(mX + dx, Piece.this.mY + dy);
            updateDNAPosAndRot();
          }
        });
        break;
      default:
        break;
    }
    // The external listener sees every event that reaches this point, after the piece's own
    // handling.
    if (onTouchListener != null) {
      onTouchListener.onAreaTouched(pSceneTouchEvent, Piece.this, pTouchAreaLocalX,
          pTouchAreaLocalY);
    }
    return true;
  }

  @Override
  protected void applyRotation(GL10 pGL) {
    GLHelper.disableCulling(pGL);
    float rotation = mRotation3D;
    if (mRotation3DEnable && rotation != 0 && !(getParent() instanceof Piece)) {
      float rotationCenterX = mWidth / 2;
      float rotationCenterY = mHeight / 2;
      pGL.glTranslatef(rotationCenterX, rotationCenterY, 0);
      pGL.glRotatef(rotation, (float) Math.cos(Math.toRadians(mRotation3DAngle)),
          (float) Math.sin(Math.toRadians(mRotation3DAngle)), 0);
      pGL.glTranslatef(-rotationCenterX, -rotationCenterY, 0);
    }
    super.applyRotation(pGL);
  }

  @Override
  protected void applyTranslation(GL10 pGL) {
    if (mTranslation3DEnable && mZ != 0) {
      pGL.glTranslatef(0, 0, mZ);
    }
    super.applyTranslation(pGL);
  }

  @Override
  protected void drawVertices(GL10 pGL, Camera pCamera) {
    // Requests the best perspective correction for the texture, which matters while the piece is
    // tilted.
    pGL.glHint(GL10.GL_PERSPECTIVE_CORRECTION_HINT, GL10.GL_NICEST);
    super.drawVertices(pGL, pCamera);
  }

  @Override
  public void setZIndex(int pZIndex) {
    if (isLocked()) {
      return;
    }
    super.setZIndex(pZIndex);
  }

  public void setZIndexDirect(int pZIndex) {
    super.setZIndex(pZIndex);
  }

  /**
   * The allowed area runs from minus the margins to twice the padding plus the picture size plus
   * the margin, on both axes. The restricted flag is cleared during the loop so this method's own
   * setPosition calls do not recurse. Each pass moves the piece one unit, fixing left before right
   * and x before y. Once all four rotated corners of the path bounds are inside, the flag is
   * restored.
   */
  private void restrictMovement() {
    GameMeasure gameMeasure = game.getGameAware().getGameMeasure();
    RectF rect = new RectF();
    getImageWrapper().getPath().computeBounds(rect, true);
    Rect regBounds = new Rect(-gameMeasure.marginWidth, -gameMeasure.marginHeight,
        (int) (gameMeasure.paddingWidth + gameMeasure.picBackgroundWidth + gameMeasure.paddingWidth + gameMeasure.marginWidth),
        (int) (gameMeasure.paddingHeight + gameMeasure.picBackgroundHeight + gameMeasure.paddingHeight + gameMeasure.marginHeight));
    setCameraRestricted(false);
    // Nudge the piece one unit at a time until all its corners are inside the bounds
    for (;;) {
      float movX = 0;
      float movY = 0;
      float[] topLeftBorders = convertLocalToSceneCoordinates(rect.left, rect.top).clone();
      float[] topRightBorders = convertLocalToSceneCoordinates(rect.right, rect.top).clone();
      float[] bottomLeftBorders = convertLocalToSceneCoordinates(rect.left, rect.bottom).clone();
      float[] bottomRightBorders = convertLocalToSceneCoordinates(rect.right, rect.bottom).clone();
      if (topLeftBorders[0] < regBounds.left || topRightBorders[0] < regBounds.left
          || bottomLeftBorders[0] < regBounds.left || bottomRightBorders[0] < regBounds.left) {
        movX = 1;
      } else if (topLeftBorders[0] > regBounds.right || topRightBorders[0] > regBounds.right
          || bottomLeftBorders[0] > regBounds.right || bottomRightBorders[0] > regBounds.right) {
        movX = -1;
      } else if (topLeftBorders[1] < regBounds.top || topRightBorders[1] < regBounds.top
          || bottomLeftBorders[1] < regBounds.top || bottomRightBorders[1] < regBounds.top) {
        movY = 1;
      } else if (topLeftBorders[1] > regBounds.bottom || topRightBorders[1] > regBounds.bottom
          || bottomLeftBorders[1] > regBounds.bottom || bottomRightBorders[1] > regBounds.bottom) {
        movY = -1;
      } else {
        setCameraRestricted(true);
        return;
      }
      setPosition(mX + movX, mY + movY);
    }
  }

  @Override
  public void setPosition(float pX, float pY) {
    if (isLocked()) {
      return;
    }
    float dx = pX - mX;
    float dy = pY - mY;
    super.setPosition(mX + dx, mY + dy);
    updateDNAPos();
    if (isCameraRestricted())
      restrictMovement();
    if (isDragging()) {
      lastDragX += dx;
      lastDragY += dy;
    }
  }

  public void setPositionDirect(float pX, float pY) {
    // Skips the lock, the DNA update and the clamping.
    super.setPosition(pX, pY);
  }

  @Override
  public void setRotation(float pRotation) {
    if (isLocked()) {
      return;
    }
    if (!isAnimating()) {
      pRotation %= 360;
      if (pRotation < 0)
        pRotation += 360;
      float nearestRot = 0;
      float nearestDiff = 360;
      if (Math.abs(pRotation - 360) < nearestDiff) {
        nearestDiff = Math.abs(pRotation - 360);
        nearestRot = 0;
      }
      if (Math.abs(pRotation - 270) < nearestDiff) {
        nearestDiff = Math.abs(pRotation - 270);
        nearestRot = 270;
      }
      if (Math.abs(pRotation - 180) < nearestDiff) {
        nearestDiff = Math.abs(pRotation - 180);
        nearestRot = 180;
      }
      if (Math.abs(pRotation - 90) < nearestDiff) {
        nearestDiff = Math.abs(pRotation - 90);
        nearestRot = 90;
      }
      if (Math.abs(pRotation - 0) < nearestDiff) {
        nearestDiff = Math.abs(pRotation - 0);
        nearestRot = 0;
      }
      pRotation = nearestRot;
    }
    super.setRotation(pRotation);
    updateDNARot();
    if (isCameraRestricted())
      restrictMovement();
  }

  public void setRotationDirect(float rotation) {
    // Skips the lock, the snapping, the DNA update and the clamping.
    super.setRotation(rotation);
  }

  @Override
  public void setRotationCenter(float pRotationCenterX, float pRotationCenterY) {
    if (isRotation3DEnable())
      super.setRotationCenter(getWidth() / 2, getHeight() / 2);
    else
      super.setRotationCenter(pRotationCenterX, pRotationCenterY);
  }

  @Override
  public void setRotationCenterX(float pRotationCenterX) {
    if (isRotation3DEnable())
      super.setRotationCenter(getWidth() / 2, getHeight() / 2);
    else
      super.setRotationCenterX(pRotationCenterX);
  }

  @Override
  public void setRotationCenterY(float pRotationCenterY) {
    if (isRotation3DEnable())
      super.setRotationCenter(getWidth() / 2, getHeight() / 2);
    else
      super.setRotationCenterY(pRotationCenterY);
  }

  @Override
  public void quickUpdate() {
    getDbAdapter().quickUpdate(this);
  }

  @Override
  public void update() {
    getDbAdapter().update(this);
  }

  @Override
  public void delete() {
    getDbAdapter().delete(pieceID);
  }

  @Override
  public void onAttached() {
    super.onAttached();
    if (!(getParent() instanceof Piece)) {
      for (final Junction junction : getJunctions()) {
        if (junction.wasSavedBy(this)) {
          junction.restorePositions();
          if (junction.getParent() != this) {
            if (junction.hasParent()) {
              junction.detachSelf();
            }
            this.attachChild(junction);
          }
        }

      }
    }

  }

  public void showHint(int id) {
    // The hint is created only when no hint exists; its constructor attaches it to this piece and
    // fades it in.
    if (getHint() == null)
      hint = new PieceHint(id);
  }

  public void inheritedHint(PieceHint hint) {
    // The rotate hint is attached to the new piece and kept, and the following hasParent check
    // then returns. Any other hint is attached and ended without being recorded as seen.
    if (hint.getHintId() == R.string.pHint1) {
      attachChild(hint);
    }
    if (hint.hasParent())
      return;
    attachChild(hint);
    hint.terminate(false);
  }


  public void createdFrom(final Piece joinPiece, final Piece oppositePiece) {
    // When two pieces join into this one, the hint of either source piece is detached and handed
    // to this piece.
    PieceHint hint = getHint();
    if (hint != null && (hint.getParent() == joinPiece || hint.getParent() == oppositePiece)) {
      hint.detachSelf();
      inheritedHint(hint);
    }
  }

  protected void onFreeDone() {
    // Called after a successful free, so a hint still on this piece is freed with it.
    PieceHint hint = getHint();
    if (hint != null && hint.getParent() == this) {
      hint.free();
    }
  }

  /**
   * Frees the piece at once, without waiting for animations or joins.
   */
  public void freeResourcesDirect() {
    // Frees a hint sitting on this piece, then locks the piece and frees it at once, skipping the
    // animation and join checks done by free().
    PieceHint hint = getHint();
    if (hint != null && hint.getParent() == this) {
      hint.free();
    }    
    lock();
    super.free();
  }

  @Override
  public void free() {
    if(isInitialPiece)
      return;
    if (!isAnimating() && !hasParent() && !isJoining() && !isJoiningPreparing()) {
      lock();
      super.free();
      onFreeDone();
    } else {
      freedLocally = true;
      Thread waitingThread = new Thread() {
        @Override
        public void run() {
          while (isAnimating() || hasParent() || isJoiningPreparing()) {
            try {
              Thread.sleep(10);
            } catch (Exception e) {
            }
          }
          game.runOnUpdateThread(new Runnable() {

            @Override
            public void run() {
              detachChildren();
              freedLocally = false;
              free();
            }
          });

        }
      };
      waitingThread.start();
    }
  }

  public void copyPieceProperties(Piece fromPiece) {
    // Uses the normal setters, so a locked piece ignores them and the rotation is snapped. Docking
    // also locks the piece, saves it and notifies the game aware. Re-added junctions count toward
    // the dead_junctions ordinals.
    setPosition(fromPiece.getX(), fromPiece.getY());
    setRotation(fromPiece.getRotation());
    if (fromPiece.isDockedToBackground())
      dockToBackground();
    if (fromPiece.isCameraRestricted())
      setCameraRestricted(true);
    for (final Junction junction : fromPiece.getJunctions()) {
      addJunction(junction);
    }
  }

  public void createdFrom(final Piece fromPiece) {
    if (fromPiece != null)
      copyPieceProperties(fromPiece);
  }

  /**
   * Draws the shared picture clipped to the piece outline, then strokes the outline 2 px dark grey
   * with antialiasing. The drawable bounds are shifted by minus the piece rect origin, so the
   * piece's part of the picture lands at the bitmap origin; a rect at (120, 80) on an 800x600
   * picture gives bounds (-120, -80, 680, 520).
   */
  protected void setEffects(Canvas canvas, Bitmap btm) {
    BiggerPath path = getImageWrapper().getPath();
    GameMeasure gameMeasure = game.getGameAware().getGameMeasure();
    canvas.save();
    canvas.clipPath(path);
    GameContext.currentDrawable.setBounds((int) -path.getPieceRect().left,
        (int) -path.getPieceRect().top, (int) (gameMeasure.picBackgroundWidth - path.getPieceRect().left),
        (int) (gameMeasure.picBackgroundHeight - path.getPieceRect().top));

    GameContext.currentDrawable.draw(canvas);
    canvas.restore();
    Paint p = new Paint();
    p.setStyle(Paint.Style.STROKE);
    p.setStrokeWidth(2);
    p.setColor(Color.DKGRAY);
    p.setAntiAlias(true);
    canvas.drawPath(path, p);


  }

  /**
   * The first call builds a bitmap source one pixel larger than the piece in each dimension,
   * renders it in the initializer and installs it on the update thread. Later calls only mark the
   * atlas for reupload. onLoadBitmap redraws the bitmap only if it was recycled.
   */
  public void setEffects() {
    if (source == null) {
      source = new BitmapTextureAtlasSource((int) getWidth() + 1, (int) getHeight() + 1) {
        private Bitmap bm;
        {
          refreshBitmap();
        }

        private void refreshBitmap() {
          bm = Bitmap.createBitmap(getWidth(), getHeight(), Bitmap.Config.ARGB_8888);
          Canvas canvas = new Canvas(bm);
          // Rendering also sets bevel and shadow from the docking state: docked pieces lie flat
          // without either.
          if (!isFreed()) {
            if (isDockedToBackground()) {
              setDrawBevel(false);
              setDrawShadow(false);
            } else {
              setDrawBevel(true);
              setDrawShadow(true);
            }
            setEffects(canvas, bm);
          }
        }

        @Override
        public Bitmap onLoadBitmap(Bitmap.Config pBitmapConfig) {
          // The first load enables drawing in doDraw.
          sourceReady = true;
          if (bm.isRecycled())
            refreshBitmap();
          return bm;
        }
      };
      game.runOnUpdateThread(new Runnable() {

        @Override
        public void run() {
          try {
            getImageWrapper().setAtlasSource(source);
          } catch (Exception e) {
            e.printStackTrace();
          }
        }
      });
    } else
      getImageWrapper().getAtlas().setUpdateOnHardwareNeeded(true);

  }

  public void setPosAndRotByDNA() {
    // Runs the stored values through the normal setters, so the lock, the snapping and the
    // clamping apply, and the DNA may be rewritten with the snapped values.
    setPosition(dna.x, dna.y);
    setRotation(dna.rot);
  }

  public void setPosAndRotByData(float x, float y, float rot) {
    dna.x = x;
    dna.y = y;
    dna.rot = rot;
    setPosition(x, y);
    setRotation(rot);
  }

  public void updateDNAPosAndRot() {
    // These helpers copy the current origin and rotation into the DNA without persisting;
    // persisting is left to quickUpdate or update.
    dna.x = mX;
    dna.y = mY;
    dna.rot = getRotation();
  }

  public void updateDNAPos() {
    dna.x = mX;
    dna.y = mY;
  }

  public void updateDNARot() {
    dna.rot = getRotation();
  }

  public void animateDragging() {
    // Lifting raises Z from 0 to 20 over one second with an elastic ease, and the modifier ends
    // early as soon as dragging stops. Dropping lowers Z from 20 to 0 in 0.15 s and then reports
    // to the animation-end listener.
    IEntityModifier dragModifier;
    if (isDragging()) {
      dragModifier = new MoveZModifier(1f, 0, 20, EaseElasticOut.getInstance()) {
        @Override
        protected void onManagedUpdate(float pSecondsElapsed, IEntity pItem) {
          if (!isDragging()) {
            mFinished = true;
            onModifierFinished(pItem);
          } else
            super.onManagedUpdate(pSecondsElapsed, pItem);
        }
      };
    } else {
      dragModifier = new MoveZModifier(0.15f, 20, 0);
      if (onAnimationEndListener != null)
        dragModifier.addModifierListener(callAnimationEndListener);
    }
    dragModifier.setRemoveWhenFinished(true);
    registerEntityModifier(dragModifier);
  }

  public void animateFlip() {
    // Without 3D, only the flag toggles. With 3D, two 0.3 s half-flips run in sequence, and the
    // flag toggles between them while the piece is edge-on, which setFlippedDirect accepts.
    // Unflipped: 0 to -90, set flipped, then -180. Flipped: -180 to -90, set unflipped, then 0.
    float angle = -90;
    if (isFlipped())
      angle = 90;
    if (!isRotation3DEnable()) {
      setFlipped(isFlipped() ? false : true);
    } else {
      IEntityModifier flipModifier =
          new SequenceEntityModifier(new Rotation3DForPiece(0.3f, angle) {

            @Override
            protected void onModifierFinished(IEntity pItem) {
              if (isFlipped())
                setFlipped(false);
              else
                setFlipped(true);
              super.onModifierFinished(pItem);
            }
          }, new Rotation3DForPiece(0.3f, angle));
      if (onAnimationEndListener != null)
        flipModifier.addModifierListener(callAnimationEndListener);
      flipModifier.setRemoveWhenFinished(true);
      registerEntityModifier(flipModifier);
    }
  }

  public void animateRotate() {
    // A quarter turn over 0.3 s; a flipped piece turns the other way. When it finishes, angles
    // above 360 are reduced by 360, dragging stops and the position is saved.
    soundRoting.play();
    float angle = 90;
    if (isFlipped())
      angle = -90;
    IEntityModifier movement = new RotationByModifier(0.3f, angle);
    movement.addModifierListener(new IModifier.IModifierListener<IEntity>() {

      @Override
      public void onModifierFinished(IModifier<IEntity> modifier, IEntity piece) {
        if (getRotation() > 360)
          setRotation(getRotation() - 360);
        setDragging(false);
        quickUpdate();
      }

      @Override
      public void onModifierStarted(IModifier<IEntity> modifier, IEntity piece) {}
    });
    if (onAnimationEndListener != null)
      movement.addModifierListener(callAnimationEndListener);
    movement.setRemoveWhenFinished(true);
    registerEntityModifier(movement);
  }

  public void addJunction(Junction newJunction) {
    // The counter grows on every call, including skipped ones. A junction whose ordinal is listed
    // in dead_junctions is neither attached nor stored; any other is moved under this piece and
    // listed once.
    dead_junctions_count++;
    if (!dead_junctions.contains(dead_junctions_count)) {
      if (newJunction.hasParent())
        newJunction.detachSelf();
      attachChild(newJunction);
      if (!junctions.contains(newJunction))
        junctions.add(newJunction);
    }
  }

  @Override
  public boolean isFreed() {
    // Reports freed while a deferred free is still waiting.
    if (freedLocally)
      return freedLocally;
    else
      return super.isFreed();
  }


  /**
   * Marks the join as being prepared. With child pieces, the piece takes the highest child z-index
   * (at least 0) through the direct setter. A thread then polls every 10 ms until no child is
   * still preparing, logging every 100 checks, about once per second. Without child pieces, the
   * z-index becomes -10 and preparation ends at once.
   */
  public void joinedTo(Piece piece) {
    joiningPreparing = true;
    final List<Piece> childPieces = new ArrayList<Piece>();
    for (int i = 0; i < this.getChildCount(); i++) {
      if (getChild(i) instanceof Piece)
        childPieces.add((Piece) getChild(i));
    }
    if (!childPieces.isEmpty()) {
      int maxZIndex = 0;
      for (Piece childPiece : childPieces) {
        if (childPiece.getZIndex() > maxZIndex)
          maxZIndex = childPiece.getZIndex();
      }
      setZIndexDirect(maxZIndex);
      Thread delegateThread = new Thread() {
        @Override
        public void run() {
          boolean joinNotReady = true;
          long i = 0;
          while (joinNotReady) {
            try {
              Thread.sleep(10);
            } catch (InterruptedException e) {
              e.printStackTrace();
            }
            joinNotReady = false;
            for (Piece childPiece : childPieces) {
              if (childPiece.isJoiningPreparing()) {
                if(i++ % 100 == 0)
                  System.out.println("Waiting for child " + childPiece.getClass().getName());
                joinNotReady = true;
                break;
              }
            }

          }
          joiningPreparing = false;
        }

      };
      delegateThread.start();
    } else {
      setZIndexDirect(-10);
      joiningPreparing = false;
    }
  }

  /**
   * Turns a scene point about the rotation centre by the piece rotation in quarter-turn steps,
   * normalised to 0..3; -90 gives three steps. Math.round(rotation) / 90 uses integer division, so
   * 179 gives one step. Example: centre (100, 100) and point (150, 100) at 90° give (100, 150).
   */
  public PointF rotatedPoint(PointF initPoint) {
    PointF outPoint = new PointF(initPoint.x, initPoint.y);
    float centerX = getRotationCenterX() + mX;
    float centerY = getRotationCenterY() + mY;
    int rounds;
    float rotatedAngle = getRotation();
    rounds = Math.round(rotatedAngle) / 90;
    rounds = (rounds % 4 + 4) % 4;
    for (int i = 1; i <= rounds; i++) {
      float dx = outPoint.x - centerX;
      float dy = -(outPoint.y - centerY);
      outPoint.set(dy + centerX, dx + centerY);
    }
    return outPoint;
  }

  public boolean isAnimating() {
    // Reads Entity's private modifier list by reflection; a non-empty list or a running fling
    // counts as animating. If reflection fails, the error is printed and the result is false.
    try {
      Class entityClass = Entity.class;
      Field mEntityModifiersField = entityClass.getDeclaredField("mEntityModifiers");
      mEntityModifiersField.setAccessible(true);
      EntityModifierList mEntityModifiers =
          (EntityModifierList) mEntityModifiersField.get(this);
      return (mEntityModifiers != null && mEntityModifiers.size() != 0) || flingHandler != null;
    } catch (Exception e) {
      e.printStackTrace();
    }
    return false;
  }

  public boolean isJoining() {
    // A piece that has any Piece child is treated as still joining.
    for (int i = 0; i < this.getChildCount(); i++) {
      IEntity child = getChild(i);
      if (child instanceof Piece)
        return true;
    }
    return false;
  }

  public boolean isLocked() {
    return no_operation_permitted;
  }

  public void lock() {
    // Initial pieces save their junction positions here, so onAttached can restore them later.
    no_operation_permitted = true;
    if (isInitialPiece)
      for (Junction junction : getJunctions()) {
        junction.savePositions(this);
      }
  }

  public void unlock() {
    no_operation_permitted = false;
  }

  public void prepareDockToBackground() {
    dna.dock = true;
  }

  public boolean isDockedToBackground() {
    return dna.dock;
  }

  public void dockToBackground() {
    // The z-index is set before the lock because setZIndex is ignored once locked. The docked
    // state is then saved, the effects are dropped and the game aware is notified.
    setZIndex(0);
    no_operation_permitted = true;
    dna.dock = true;
    quickUpdate();
    setDrawBevel(false);
    setDrawShadow(false);
    game.getGameAware().onPieceDocked(this);
  }

  public void undockFromBackground() {
    // Unlocks the piece, restores bevel and shadow, and saves the undocked state.
    no_operation_permitted = false;
    dna.dock = false;
    setDrawBevel(true);
    setDrawShadow(true);
    quickUpdate();
  }

  public Scene.IOnAreaTouchListener getOnTouchListener() {
    return onTouchListener;
  }

  public List<Junction> getJunctions() {
    return junctions;
  }

  public void setOnTouchListener(Scene.IOnAreaTouchListener onTouchListener) {
    this.onTouchListener = onTouchListener;
  }

  public DNA getDNA() {
    return dna;
  }

  public void setDNA(DNA dna) {
    this.dna = dna;
  }

  public long getPieceID() {
    return pieceID;
  }

  public void setPieceID(long pieceID) {
    this.pieceID = pieceID;
  }

  public int getPieceEnum() {
    return dna.getPieceEnum();
  }

  public List getCompound() {
    return dna.getCompound();
  }


  public void setPosition(PointF pointf) {
  this.setPosition(pointf.x, pointf.y);
  }

  public void setOnAnimationEndListener(IModifier.IModifierListener<IEntity> onAnimationEnd) {
    this.onAnimationEndListener = onAnimationEnd;
  }

  public PuzzleDBAdapter getDbAdapter() {
    return dbAdapter;
  }

  public void setDragging(boolean dragging) {
    // The rotate hint appears when it was never shown, no other hint exists and the piece is off a
    // whole turn by more than 0.1°. The lift or drop animation starts only when the state really
    // changes.
    if (!rotateHintShown && getHint() == null
        && Math.abs(getRotation() % 360) > 0.1)
      showHint(R.string.pHint1);
    if (this.dragging != dragging) {
      this.dragging = dragging;
      animateDragging();
    }
  }

  public boolean isDragging() {
    return dragging;
  }

  public float getLastDragX() {
    return lastDragX;
  }

  public float getLastDragY() {
    return lastDragY;
  }

  public void setCameraRestricted(boolean cameraBounded) {
    this.cameraRestricted = cameraBounded;
  }

  public boolean isCameraRestricted() {
    return cameraRestricted;
  }

  public int getLastOparationPuntuation() {
    return lastOparationPuntuation;
  }

  public void setFlipped(boolean flipped) {
    // When flip effects are enabled, flipping hides and ends a rotate hint on this piece without
    // saving it, and an actual change of side rebuilds the texture.
    boolean update = false;
    PieceHint hint = getHint();
    if (isEffectsWhenFlipped() && flipped && hint != null
        && hint.getHintId() == R.string.pHint1 && hint.getParent() == Piece.this) {
      hint.setVisible(false);
      hint.terminate(false);
    }
    if (flipped != mFlipped && isEffectsWhenFlipped())
      update = true;
    setFlippedDirect(flipped);
    if (update) {
      setEffects();
    }
  }

  public boolean isFlipped() {
    return mFlipped;
  }

  public void setFlippedDirect(boolean flipped) {
    // The 3D angle must match the side: flipped needs at most -80°, unflipped at least -100°. Only
    // the edge-on band from -100 to -80 accepts both, and anything else throws
    // IllegalStateException.
    if (flipped && mRotation3D > -80)
      throw new IllegalStateException("Flipped Error");
    if (!flipped && mRotation3D < -100)
      throw new IllegalStateException("Flipped Error");
    mFlipped = flipped;
  }

  public void setRotation3DEnable(boolean mRotation3DEnable) {
    this.mRotation3DEnable = mRotation3DEnable;
  }

  public boolean isRotation3DEnable() {
    return mRotation3DEnable;
  }

  @Override
  public void setRotation3D(float mRotation3D) {
    this.mRotation3D = mRotation3D;
  }

  @Override
  public float getRotation3D() {
    return mRotation3D;
  }

  @Override
  public void setRotation3DAngle(float rotation3DAngle) {
    this.mRotation3DAngle = rotation3DAngle;
  }

  @Override
  public float getRotation3DAngle() {
    return mRotation3DAngle;
  }

  @Override
  public void setZ(float pZ) {
    this.mZ = pZ;
  }

  @Override
  public float getZ() {
    return mZ;
  }

  public void setDrawBevel(boolean drawBevel) {
    this.mDrawBevel = drawBevel;
  }

  public boolean isDrawBevel() {
    return mDrawBevel;
  }

  public void setDrawShadow(boolean drawShadow) {
    this.mDrawShadow = drawShadow;
  }

  public boolean isDrawShadow() {
    return mDrawShadow;
  }

  public void setFlippedOnDoubleClickEnable(boolean activate) {
    this.mFlippedOnDoubleClickEnable = activate;
  }

  public boolean isFlippedOnDoubleClickEnable() {
    return mFlippedOnDoubleClickEnable;
  }

  private boolean isEffectsWhenFlipped() {
    return effectsWhenFlipped;
  }

  public void setEffectsWhenFlipped(boolean setEffectsWhenFlipped) {
    this.effectsWhenFlipped = setEffectsWhenFlipped;
  }

  /**
   * While the 3D flip runs, the piece also lifts along Z by sin(-rotation3D) times the half-extent
   * of the piece rect across the flip, taken at the current 2D rotation. A 100x60 rect at rotation
   * 0 lifts by up to 50, and at 90° by up to 30. The lift peaks edge-on and returns to about 0 at
   * ±180. A Z above 0 also brings in the shadow pass.
   */
  public class Rotation3DForPiece extends Rotation3DByModifier {
    public Rotation3DForPiece(float pDuration, float pRotation) {
      super(pDuration, pRotation);
    }

    @Override
    protected void onChangeValue(float pSecondsElapsed, IEntity pEntity, float pRotation) {
      super.onChangeValue(pSecondsElapsed, pEntity, pRotation);
      Piece piece = (Piece) pEntity;
      float width = piece.getImageWrapper().getPath().getPieceRect().width() / 2;
      float height = piece.getImageWrapper().getPath().getPieceRect().height() / 2;
      float rot = piece.getRotation();
      float maxTranslation =
          (float) Math.abs(height * Math.sin(Math.toRadians(rot)) + width
              * Math.cos(Math.toRadians(rot)));
      piece.setZ((float) Math.sin(Math.toRadians(-piece.getRotation3D())) * maxTranslation);
    }
  }

  public void setTranslation3DEnable(boolean translation3DEnable) {
    this.mTranslation3DEnable = translation3DEnable;
  }

  public boolean isTranslation3DEnable() {
    return mTranslation3DEnable;
  }

  public boolean isInitialPiece() {
    return isInitialPiece;
  }

  public boolean isJoiningPreparing() {
    return joiningPreparing;
  }

}
