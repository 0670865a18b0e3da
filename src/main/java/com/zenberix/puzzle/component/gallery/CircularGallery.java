/*
 * Draws a circular menu panel on which level sprites slide along an upper half-circle path while a
 * background map turns with them, and the sprite nearest the top is snapped to the centre and
 * drawn largest. create builds the gallery, addLevel must then be called once per expected sprite,
 * and initialAnimation reverses the sprite list and runs a timer that slides the sprites in;
 * touches are ignored until that ends. Scroll and fling gestures on the gallery or on any sprite
 * all end in moveCircular, which advances every sprite's integer path index in lockstep, and each
 * sprite recomputes its scale and colour from its index every frame. update and
 * notifyEntityIfUnlocked refresh each sprite's lock, purchase and score display from the game
 * database, and the latter also builds a banner counting newly unlocked levels.
 */
package com.zenberix.puzzle.component.gallery;

import android.view.GestureDetector;
import android.view.MotionEvent;
import android.widget.Toast;

import com.zenberix.aeexp.opengl.roundrectangle.Circular;
import com.zenberix.aeexp.utils.IToFreeObject;
import com.zenberix.aeexp.utils.IUpdatableObject;
import com.zenberix.puzzle.GameConfig;
import com.zenberix.puzzle.GameContext;
import com.zenberix.puzzle.GameFontsManager;
import com.zenberix.puzzle.GameSoundsManager;
import com.zenberix.puzzle.GameTexturesManager;
import com.zenberix.puzzle.ILockedItemNotifier;
import com.zenberix.puzzle.R;
import com.zenberix.puzzle.activity.PuzzleGameActivity;
import com.zenberix.puzzle.component.box.LevelHint;
import com.zenberix.puzzle.nature.NatureTexturesManager;
import com.zenberix.puzzle.scene.GameScene;

import java.util.LinkedList;
import java.util.List;

import javax.microedition.khronos.opengles.GL10;

import org.anddev.andengine.audio.sound.Sound;
import org.anddev.andengine.engine.camera.Camera;
import org.anddev.andengine.engine.handler.IUpdateHandler;
import org.anddev.andengine.engine.handler.timer.ITimerCallback;
import org.anddev.andengine.engine.handler.timer.TimerHandler;
import org.anddev.andengine.entity.primitive.Rectangle;
import org.anddev.andengine.entity.scene.Scene;
import org.anddev.andengine.entity.shape.RectangularShape;
import org.anddev.andengine.entity.sprite.AnimatedSprite;
import org.anddev.andengine.entity.sprite.TiledSprite;
import org.anddev.andengine.entity.text.ChangeableText;
import org.anddev.andengine.entity.text.Text;
import org.anddev.andengine.input.touch.TouchEvent;
import org.anddev.andengine.opengl.buffer.BufferObjectManager;
import org.anddev.andengine.opengl.font.Font;

public class CircularGallery extends Circular implements IToFreeObject,IUpdatableObject,ILockedItemNotifier{

	//Constantes del circulo: Las "componentes" x e y de diametro de los planetas:
	//Necesarias sabiendo su tamano puro (sin escalado), para saber donde colocarlos
	private static final float sWidth = NatureTexturesManager
			.getDefLibrary().getTiled(NatureTexturesManager.MENU_LEVEL).getTileWidth() / 2;
	private static final float sHeight = NatureTexturesManager
			.getDefLibrary().getTiled(NatureTexturesManager.MENU_LEVEL).getTileHeight() / 2;
	/**
	 * Path radius in pixels; it is static, so every constructor call overwrites it.
	 */
	private static float radius;
	private Scene parentScene=null;
	public LevelHint hint=null;
	private Sound soundTapIn = GameSoundsManager.getDefLibrary().get(GameSoundsManager.SOUND_TAPIN);
	/**
	 * Filled only by initialAnimation, in reverse creation order: index 0 holds the last added
	 * sprite (highest path index) and the last element holds the first added (lowest).
	 * moveCircular's end stops rely on this order.
	 */
	private LinkedList<LevelSprite> levelSprites = new LinkedList<LevelSprite>();
	/**
	 * Sprites in creation order, appended by each LevelSprite constructor.
	 */
	private LinkedList<LevelSprite> invSprites = new LinkedList<LevelSprite>();
	/**
	 * Top-left position for each path index: index 0 is the right end, howManyPoints/2 the top and
	 * the last index the left end.
	 */
	private float[][] cPoints = null;
	/**
	 * Shared by the gallery's and the sprites' touch handlers; while a finger is down, the
	 * per-frame snapping in onManagedUpdate is skipped.
	 */
	private boolean touched=false;
	/**
	 * Stays true until the intro timer has made all its steps; until then touches are ignored and
	 * snapping is off.
	 */
	private boolean animating=true;
	private boolean pointsInitialized=false;
	private PuzzleGameActivity game;
	private Circular showCircular;//el que oculta los planetas para que no se salgan del area
	private TiledSprite puzzlelandMap;
	TimerHandler timer;
	private float mMaxScale;
	/**
	 * Gap, in path indices, between the starting positions of consecutive sprites.
	 */
	private int mDistance;
	private int howManyPoints;
	private final int mCountSprites;
	/**
	 * Counts down with each addLevel and is read by the LevelSprite mPos initializer to choose the
	 * new sprite's starting index.
	 */
	private int mCount;
	/**
	 * Set by a fling and cleared by a new touch down or when the fling handler stops; the fling
	 * handler removes itself once it sees false.
	 */
	public boolean isFling=false;
	private GestureDetector gestureDetector;

	private CircularGallery(PuzzleGameActivity game,float pX, float pY,float diameter, Scene scene, int pCountSprites){
		super(pX,pY,diameter,(int)(Math.PI*diameter));
		this.game=game;
		// Attached to the scene first, because each LevelSprite later registers itself as a touch
		// area on this gallery's parent.
		scene.attachChild(this);
		parentScene=scene;
		this.setColor(16f/255,220f/255,16f/255,98f/255);
		// Concentric inner circle, inset 20 px on every side.
		this.showCircular=new Circular(20,20,diameter-40,(int)(Math.PI*(diameter-40)));
		showCircular.setColor(49f/255,64f/255,46f/255,123f/255);
		this.attachChild(showCircular);
		//El planetario
		this.puzzlelandMap = new TiledSprite(0,0, GameTexturesManager.getDefLibrary().getTiled(GameTexturesManager.PUZZLE_LAND_MAP));
		// Map scale follows the display size, e.g. 480 + 800 gives 1.28.
		puzzlelandMap.setScale((game.getDisplayHeight()+game.getDisplayWidth())/1000f);
		puzzlelandMap.setPosition((getWidth()-puzzlelandMap.getWidth())/2, (getHeight()-puzzlelandMap.getHeight())/2);
		this.attachChild(puzzlelandMap);

		//Escala max de los planetas en el centro
		mMaxScale = (diameter - (puzzlelandMap.getWidth() - 250)*puzzlelandMap.getScaleX()) /2/(2*sWidth);

		//Distancia (en numero de puntos del circulo) entre los planetas
		mDistance = (int)(2*sWidth*mMaxScale + 190*mMaxScale);

		//Radio del circulo por el que se mueve el planeta (diferencia entre la y del centro de la pantalla
		//y la y del mapa -(puzzlelandMap.getY())
		// y la distancia del radio de la parte cuadrada del mapa a la parte circular (para crculos mas pequenios)
		radius = this.getHeight()/2-puzzlelandMap.getY() + ((puzzlelandMap.getWidth()-100)*puzzlelandMap.getScaleX()
				-puzzlelandMap.getWidth())/2;

		//El numero de puntos del camino circular se determina por el radio del camino
		howManyPoints = (int)(Math.PI*4*radius);

		float x2, y2;
		//Creamos el array de puntos que cubren la circunferencia
		if (!pointsInitialized){
			this.cPoints = new float[howManyPoints][2];
			for (int i = 0; i < howManyPoints; i++) {
				//Dividimos el angulo de la circunferencia entre la cantidad de puntos
				float gamma = (float) (Math.PI + i * Math.PI / howManyPoints);
				// Calculamos el angulo a partir del seno de esa fraccion
				float alpha = (float) (Math.PI*3/2-Math.PI/2*Math.sin(gamma-Math.PI/2));
				// Los puntos se guardan en orden inverso (this.howManyPoints-i-1),
				// centrados en el circulo y desplazados por el tamano del planeta
				x2 = (float) (radius * Math.cos(alpha) + getWidth()/2);
				// After the reversal, index 0 sits at the right end and the last index at the left
				// end, so a rising mPos carries a sprite right to left over the top. Subtracting
				// half the tile size puts an unscaled sprite's centre on the path.
				cPoints[(this.howManyPoints-i-1)][0] = x2-sWidth;
				y2 = (float) (radius * Math.sin(alpha) + getHeight() / 2);
				cPoints[(this.howManyPoints-i-1)][1] = y2-sHeight;
			}
			this.pointsInitialized=true;
		}

		this.mCountSprites = pCountSprites;
		this.mCount = mCountSprites;
	}

	/**
	 * The diameter leaves a 20 px margin on each side, e.g. a 480 px wide display gives a 440 px
	 * circle at x = 20, y = 50.
	 */
	public static CircularGallery create(PuzzleGameActivity game, Scene scene, int pCountSprites) {
		float circleDiameter = game.getDisplayWidth()-40;
		float center =(game.getDisplayWidth()-circleDiameter)/2;
		return new CircularGallery(game, center, 50, circleDiameter, scene, pCountSprites);
	}

	public TiledSprite addLevel(float levelPrice, String levelID, String[] priorIDs, List<String> levels){
		// Decremented before the sprite is built, so its mPos initializer sees how many sprites
		// are still to come: with 3 sprites and mDistance 100, the starting indices are -200, -100
		// and 0.
		mCount--;
		return new LevelSprite(levelPrice, levelID, priorIDs, levels);
	}

	@Override
	public void free(){
		if (hint!=null){
			hint.free();
		}
		BufferObjectManager.getActiveInstance().unloadBufferObject(this.getVertexBuffer());
		BufferObjectManager.getActiveInstance().unloadBufferObject(showCircular.getVertexBuffer());
		BufferObjectManager.getActiveInstance().unloadBufferObject(puzzlelandMap.getVertexBuffer());
		for (LevelSprite sprite : levelSprites) {
			BufferObjectManager.getActiveInstance().unloadBufferObject(sprite.getVertexBuffer());
		}
	}

	/**
	 * Re-reads each sprite's lock, purchase and score state.
	 */
	public void update(){
		for (LevelSprite sprite : levelSprites) {
			sprite.update();
		}
	}

	@Override
	protected void onManagedUpdate(float pSecondsElapsed) {
		super.onManagedUpdate(pSecondsElapsed);
		// After the intro the timer is removed; this repeats every frame once animating is false.
		if (!animating) {
			unregisterUpdateHandler(timer);
		}
		if (!touched && !isFling && !animating) {
			// lns starts at half the path as an upper bound and becomes the signed gap of the
			// sprite closest to the top; because the comparison is strict, the earlier sprite in
			// the list wins a tie.
			float initPos=(float)(howManyPoints/2);		
			float lns=(float)(howManyPoints/2);		
			for(LevelSprite sprite : levelSprites) {
				float dif = initPos-sprite.mPos;
				if (Math.abs(dif) < Math.abs(lns)){//Si algun sprite esta recorrido menos espacio va lns=dif
					lns = dif;
				}
			}
			// Speed is proportional to the gap. moveCircular rounds its step count up, so any
			// nonzero gap moves at least one index and the snap settles exactly on the top: a gap
			// of 50 at 16 ms gives 3.2, which becomes 4 steps.
			this.moveCircular(4*lns*pSecondsElapsed);
		}		
	}

	@Override
	public boolean onAreaTouched(final TouchEvent pSceneTouchEvent,
			float pTouchAreaLocalX, float pTouchAreaLocalY) {
		// Touches are refused while the hint or its shop is shown or the intro runs; false then
		// lets the scene offer the event elsewhere.
		if (!hint.isVisible() && !hint.shop.isVisible() && !animating){
			if (pSceneTouchEvent.isActionDown()){
				isFling=false;
			}
			if (pSceneTouchEvent.isActionCancel() && hint!=null){
				touched = false;
				this.detachChild(hint);
			} else {
				if(pSceneTouchEvent.isActionDown()){
					touched = true;
				}
				if(pSceneTouchEvent.isActionUp() || pSceneTouchEvent.isActionCancel()){
					touched = false;
				}
				// The detector is built once and reused. Scroll distances in pixels are used
				// directly as path steps and queued onto the engine's update thread.
				if (gestureDetector == null) {
					gestureDetector = new GestureDetector(new GestureDetector.SimpleOnGestureListener(){
						@Override
						public boolean onScroll(MotionEvent e1, MotionEvent e2,
								final float distanceX, float distanceY) {
							game.runOnUpdateThread(new Runnable() {
								public void run() {
									if (distanceX != 0) {
										moveCircular(distanceX);
									}
								}
							});
							return true;
						}
						@Override
						public boolean onFling(MotionEvent e1, MotionEvent e2,
								float velocityX, float velocityY){
							isFling=true;
							// The velocity is negated so a fling matches a scroll: a finger moving
							// left gives a positive distanceX and a negative velocityX, and both
							// become forward (rising mPos) movement.
							moveFling(-velocityX);
							return true;
						}
					});
				}
				gestureDetector.onTouchEvent(pSceneTouchEvent.getMotionEvent());
				return true;
			}
		}
		return false;

	}

	/**
	 * Must follow exactly mCountSprites addLevel calls, since invSprites is read from index
	 * mCountSprites-1 down to 0 to build levelSprites in reverse.
	 */
	public void initialAnimation(){
		hint = new LevelHint(game,parentScene);
		hint.hintsEnabled = GameConfig.HintsOptions.puzzlelandHintsEnabled;
		hint.setVisible(false);
		for(int i=1;i<=mCountSprites;i++){
			LevelSprite sprite = invSprites.get(mCountSprites-i);
			levelSprites.add(sprite);
		}
		// The step count and interval make the intro last about 0.6 s: with 1000 points and
		// mDistance 300, there are 630 steps, each 0.6/630 s apart.
		timer = new TimerHandler((float)0.6/(howManyPoints/2+mDistance/2-20), true, new ITimerCallback() {
			int counter = 0;
			@Override
			public void onTimePassed(final TimerHandler pTimerHandler) {
				if (animating) {
					counter++;
					moveCircular(1);
				}
				// counter only grows while animating, so the intro ends after exactly that many
				// one-index steps.
				if (counter>=(howManyPoints/2 + mDistance/2 - 20)){
					animating=false;
				}
			}
		});
		this.registerUpdateHandler(timer);		
	}

	// Movimiento con desaceleracion constante tras un fling
	private void moveFling(final float velocityX){
		// A zero velocity starts no fling; otherwise the handler is registered on the update
		// thread like scroll moves.
		final float pDirection = Math.signum(velocityX);
		if (pDirection != 0){
			final IUpdateHandler flingHandler = new IUpdateHandler() {
				float time = 0;
				final float initVel = Math.abs(velocityX);
				final float stopVel = 15f;
				final float accel = -150f;
				float dist = 0;

				@Override
				public void reset() {}

				@Override
				public void onUpdate(float dt) {
					if (!isFling){
						unregisterUpdateHandler(this);
					}
					//distancia recorrida en este paso: v0*dt + a/2*((t+dt)^2 - t^2)
					dist = initVel*dt + accel/2*dt*(2*time+dt);
					time += dt;
					// A false result means an end sprite has reached the top, so the fling stops
					// there.
					if (dist > 0 && !moveCircular(pDirection*dist)){
						unregisterUpdateHandler(this);
						isFling=false;
					}
					// The fling ends once the speed falls to 15: from 600 px/s this takes (600 -
					// 15) / 150 = 3.9 s.
					if (initVel + accel*time <= stopVel){
						unregisterUpdateHandler(this);
						isFling=false;
					}
				}
			};
			game.runOnUpdateThread(new Runnable() {
				public void run() {
					registerUpdateHandler(flingHandler);
				}
			});
		}
	}

	/**
	 * Makes ceil(|distanceX|) one-index steps (2.3 gives 3) and returns false as soon as an end
	 * stop blocks one.
	 */
	private boolean moveCircular(float distanceX){
		int mDirection = (int)Math.signum(distanceX);
		for (int i=0;i<Math.abs(distanceX);i++){
			
			// The first added sprite (last in the list) can't go past the top moving forward, and
			// the last added (first in the list) can't go past it moving back, so the gallery
			// never scrolls beyond an end sprite centred.
			if (levelSprites.get(mCountSprites-1).mPos==(howManyPoints/2) && mDirection==1)
				return false;
			else if (levelSprites.get(0).mPos==(howManyPoints/2) && mDirection==-1)
				return false;
			
			//cada paso gira el mapa 180/howManyPoints grados
			puzzlelandMap.setRotation(puzzlelandMap.getRotation()-(180*(mDirection/(float)howManyPoints)));
			for (LevelSprite sprite : levelSprites){
				//se comprueba primero que la direccion sea posible
				if (isMovementAllowed(sprite,mDirection)){
					sprite.setPosition(cPoints[sprite.mPos + mDirection][0], cPoints[sprite.mPos + mDirection][1]);
					sprite.mPos = sprite.mPos + mDirection;
				}
				else 
					sprite.mPos = sprite.mPos + mDirection;//para conservar numero de puntos se avanza la posicion aunque no se pueda colocar el sprite
			}
		}
		return true;

	}

	/**
	 * True only when the next index is within cPoints.
	 */
	private boolean isMovementAllowed(LevelSprite sprite, int pDirection){
		return ((sprite.mPos + pDirection)>=0 && (sprite.mPos + pDirection)<this.howManyPoints);
	}

	/**
	 * The colour set here includes alpha and replaces the alpha that update sets each frame, so
	 * the transparent flag is what keeps purchase-locked sprites dimmed.
	 */
	protected void onPositionChanged(LevelSprite sprite) {
		if(!sprite.transparent){
			sprite.setColor(fRelation(sprite.mPos),fRelation(sprite.mPos),fRelation(sprite.mPos),fRelation(sprite.mPos));
		}
		else {
			sprite.setColor(fRelation(sprite.mPos),fRelation(sprite.mPos),fRelation(sprite.mPos),(float)(0.4*fRelation(sprite.mPos)));
		}
		sprite.setScale(mMaxScale*fRelation(sprite.mPos));
	}

	// Envia un valor de relacion lineal entre la posicion y la maxima distancia
	private float fRelation(int mPos) {
		if (mPos<(howManyPoints/2))
			return (float)(mPos)/(float)(howManyPoints/2-1);
		else
			return ((float)mPos-howManyPoints/2)/((float)(howManyPoints/2)-howManyPoints)+1;
	}


	private class LevelSprite extends TiledSprite implements IUpdatableObject{
		/**
		 * Runs during construction, after addLevel has already decremented mCount.
		 */
		private int mPos = mCount*-1*mDistance;
		private Font fontPrice = GameFontsManager.getDefLibrary().get(GameFontsManager.FONT_NUMBERS1);
		private String levelID;
		private String[] priorIDs;
		private List<String> levels;
		private float levelPrice;
		private boolean locked;
		private boolean transparent;
		private ChangeableText priceText;
		private Text noPriceText;
		private GestureDetector gestureDetector;

		public LevelSprite(float levelPrice, String levelID, String[] priorIDs, List<String> levels) {
			// Each sprite gets its own copy of the tiled region, on which setCurrentTileIndex
			// acts, so tile changes don't spread to other sprites.
			super(0, 0,NatureTexturesManager.getDefLibrary().getTiled(NatureTexturesManager.MENU_LEVEL).deepCopy());
			// Starts invisible (zero colour and scale) until its index enters the path and
			// onPositionChanged runs.
			super.setPosition(cPoints[0][0], cPoints[0][1]);
			super.setColor(0,0,0,0);
			super.setScale(0);
			this.levelID=levelID;
			this.priorIDs = priorIDs;
			this.levels = levels;
			this.levelPrice=levelPrice;
			CircularGallery.this.attachChild(this);
			invSprites.add(this);
			final float scale=1f;
			this.levelPrice=levelPrice;
			// Capacity of 20 characters leaves room for the best-score text set later.
			priceText = new ChangeableText(0, 0, fontPrice, String.valueOf((int)levelPrice)+"pts", 20);
			priceText.setScaleCenter(0, 0);
			priceText.setScale(scale);
			// Centres the text on local x 75 at y 106.
			priceText.setPosition(75*scale-priceText.getWidthScaled()*0.5f,106*scale);
			priceText.setColor(76/255f, 204/255f, 76/255f);
			this.attachChild(priceText);
			noPriceText = new Text(0, 0, fontPrice, "---");
			noPriceText.setScaleCenter(0, 0);
			noPriceText.setScale(scale);
			noPriceText.setPosition(75*scale-noPriceText.getWidthScaled()*0.5f,106*scale);
			noPriceText.setColor(76/255f, 204/255f, 76/255f);
			noPriceText.setVisible(false);
			this.attachChild(noPriceText);
			((Scene) CircularGallery.this.getParent()).registerTouchArea(this);
			update();
		}

		@Override
		protected void onManagedUpdate(float pSecondsElapsed) {
			super.onManagedUpdate(pSecondsElapsed); 
			// Only sprites on the path get scale and colour updates; the others keep their last
			// values, so sprites not yet entered stay invisible.
			if ((mPos >= 0 && mPos < howManyPoints)) {
				CircularGallery.this.onPositionChanged(this);
			}
		}

		@Override
		public boolean onAreaTouched(final TouchEvent pSceneTouchEvent,
				float pTouchAreaLocalX, float pTouchAreaLocalY) {
			// Sprites scaled to 0.1 or less, near the path ends, ignore touches.
			if (!hint.isVisible() && !hint.shop.isVisible() && !animating && !(Math.abs(this.getScaleX())<=0.1f) 
					&& this.isVisible() && this.getParent().isVisible()){
				if(pSceneTouchEvent.isActionDown()){
					isFling=false;
				}
				if(pSceneTouchEvent.isActionDown()){
					touched = true;
				}
				if(pSceneTouchEvent.isActionUp() || pSceneTouchEvent.isActionCancel()){
					touched = false;
				}
				if (gestureDetector == null) {
					gestureDetector = new GestureDetector(new GestureDetector.SimpleOnGestureListener(){
						@Override
						public boolean onSingleTapConfirmed(MotionEvent e) {
							// Levels locked behind purchase open the buy screen; otherwise the
							// tile set by update picks the action: 0 unpaid, 1
							// prerequisite-locked, 2 available.
							if (!GameConfig.GeneralOptions.fullAppBought && GameContext.lockedLevels.contains(levelID)){
								soundTapIn.play();
								game.showBuy();
							}
							else {
								if (hint.hintsEnabled){
									if (LevelSprite.this.getCurrentTileIndex()==0 || LevelSprite.this.getCurrentTileIndex()==2){
										game.runOnUpdateThread(new Runnable() {
											public void run() {
												soundTapIn.play();
												hint.show(levelID,levels,levelPrice);}
										});
										return false;
									}
									else if (LevelSprite.this.getCurrentTileIndex()==1 && LevelSprite.this.locked){
										Toast.makeText(game, game.getResources().getString(R.string.locked), Toast.LENGTH_SHORT).show();
										return false;
									}
								}
								else{
									// With hints off, the level is played directly whatever its
									// tile.
									hint.play(levelID,levels,levelPrice);
								}
								return true;
							}
							return false;
						}						
						@Override
						public boolean onScroll(MotionEvent e1, MotionEvent e2,
								final float distanceX, float distanceY) {
							game.runOnUpdateThread(new Runnable() {
								public void run() {
									if (distanceX != 0) {
										moveCircular(distanceX);
									}
								}
							});
							return true;
						}
						@Override
						public boolean onFling(MotionEvent e1, MotionEvent e2,
								float velocityX, float velocityY){
							isFling=true;
							moveFling(-velocityX);
							return true;
						}
					});
				}
				gestureDetector.onTouchEvent(pSceneTouchEvent.getMotionEvent());
				return true;
			}
			return false;
		}	

		@Override
		public void update() {
			// Purchase-locked levels get the transparent flag, which onPositionChanged reads each
			// frame.
			if (!GameConfig.GeneralOptions.fullAppBought && GameContext.lockedLevels.contains(levelID)){
				this.setAlpha(0.4f);
				this.transparent=true;
				priceText.setAlpha(0.4f);
				noPriceText.setAlpha(0.4f);
			}else{
				this.setAlpha(1f);
				this.transparent=false;
				priceText.setAlpha(1f);
				noPriceText.setAlpha(1f);
			}

			// Any completed prior level unlocks this one; with null priorIDs, locked keeps its
			// default false.
			if (priorIDs!=null){
				locked = true;
				for(String priorID: priorIDs){//Si una de ellas esta hecha desbloquea
					if (game.getDbAdapter().isLevelDone(priorID)){
						locked = false;
						break;
					}
				}
				if(locked){//bloquea
					this.setCurrentTileIndex(1);
					priceText.setColor(0.2f,0.2f,0.2f);
					noPriceText.setColor(0.2f,0.2f,0.2f);
					// Returns early, so locked levels skip the price and score display below.
					return;
				}
			}			
			
			// Tile 0 shows the price only for unpaid levels with a nonzero price; free or paid
			// levels go to tile 2.
			if (!game.getDbAdapter().isLevelPayed(levelID) && levelPrice!=0){
				priceText.setColor(101/255f, 83/255f, 61/255f);
				priceText.setVisible(true);
				noPriceText.setVisible(false);
				this.setCurrentTileIndex(0);
			} else {
				priceText.setColor(62/255f, 107/255f, 67/255f);
				noPriceText.setColor(62/255f, 107/255f, 67/255f);
				String gameID = game.getDbAdapter().fetchLevelDoneGameID(levelID);
				if (gameID!=null){
					priceText.setVisible(true);
					noPriceText.setVisible(false);
					int bestScore = game.getDbAdapter().fetchGameBestScore(gameID);
					if (bestScore!=0){
						float scale = priceText.getScaleX();
						priceText.setText(String.valueOf(bestScore)+"pts");
						// At scale 1 this reduces to the same centring as the constructor's.
						priceText.setPosition(75*scale-(0.5f)*(priceText.getWidthScaled())/scale,106*scale - (1-scale)*priceText.getHeightScaled());
					}
					else{
						priceText.setVisible(false);
						noPriceText.setVisible(true);
					}
				} else {
					priceText.setVisible(false);
					noPriceText.setVisible(true);
				}
				this.setCurrentTileIndex(2);
			}
		}

	}

	@Override
	public int getPriority() {
		return 0;
	}

	@Override
	public RectangularShape notifyEntityIfUnlocked(GameScene ignoredScene) {
		Rectangle container=null;
		AnimatedSprite mSprite;
		Text text;
		int unlockeds=0;
		for (LevelSprite levelSprite : levelSprites) {
			boolean control = levelSprite.locked;
			levelSprite.update();
			if (control && (!levelSprite.locked))
				unlockeds++;
		}
		if (unlockeds!=0){
			mSprite = new AnimatedSprite(0,0,56,56,GameTexturesManager.getDefLibrary().getTiled(NatureTexturesManager.MENU_LEVEL).deepCopy());
			mSprite.setCurrentTileIndex(2);
			text = new Text(0,0, GameFontsManager.getDefLibrary().get(GameFontsManager.FONT_SCORE_WHITE), (String.valueOf(unlockeds)) + " " + game.getResources().getString(R.string.text_levels_unlocked));
			text.setPosition(mSprite.getWidth(),(mSprite.getHeight()-text.getHeight())/2);
			container = new Rectangle(0,0,mSprite.getWidth()+text.getWidth(),mSprite.getHeight()){
				@Override
				protected void doDraw(GL10 pGL, Camera pCamera) {}
			};
			container.attachChild(mSprite);
			container.attachChild(text);		
		}
		return container;
	}
}
