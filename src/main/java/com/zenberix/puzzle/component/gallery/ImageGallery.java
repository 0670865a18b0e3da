/*
 * Builds a horizontally drifting, looping strip of puzzle thumbnails inside an AndEngine scene and
 * reports which image the user picks. The constructor fills the shared
 * GameContext.classicPlayableList with built-in drawable ids, finished levels and files from an
 * external-storage folder, and deletes cached thumbnail files that match none of them. It then
 * wraps that list in a ThumbnailsQueue, whose LoadedDescriptor elements each build a framed
 * thumbnail texture and a GallerySprite. A window of attached sprites, bounded by initSprite and
 * finalSprite, is moved by update handlers, and sprites crossing one edge are recycled to the
 * other through passFinalToInitialPos and passInitialToFinalPos. Touches pass through
 * GallerySprite gesture handling to scroll, fling, select, deselect or delete a thumbnail, and
 * selection changes go to an optional IOnGalleryItemListener.
 */
package com.zenberix.puzzle.component.gallery;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.RectF;
import android.graphics.Typeface;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.media.ThumbnailUtils;
import android.net.Uri;
import android.os.Environment;
import android.view.GestureDetector;
import android.view.MotionEvent;

import com.zenberix.aeexp.modifier.DisappearModifier;
import com.zenberix.aeexp.opengl.roundrectangle.BottomRoundRectangle;
import com.zenberix.aeexp.opengl.roundrectangle.RoundRectangle;
import com.zenberix.aeexp.utils.EntityUtils;
import com.zenberix.aeexp.utils.IToFreeObject;
import com.zenberix.aeexp.utils.IUpdatableObject;
import com.zenberix.puzzle.GameConfig;
import com.zenberix.puzzle.GameContext;
import com.zenberix.puzzle.GameFeatures;
import com.zenberix.puzzle.GameFontsManager;
import com.zenberix.puzzle.GameTexturesManager;
import com.zenberix.puzzle.R;
import com.zenberix.puzzle.activity.PuzzleGameActivity;
import com.zenberix.puzzle.component.ImageWrapper;
import com.zenberix.puzzle.component.WrappedSprite;
import com.zenberix.utils.CircularQueue;
import com.zenberix.utils.Score;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import org.anddev.andengine.engine.camera.Camera;
import org.anddev.andengine.engine.handler.IUpdateHandler;
import org.anddev.andengine.entity.Entity;
import org.anddev.andengine.entity.IEntity;
import org.anddev.andengine.entity.modifier.AlphaModifier;
import org.anddev.andengine.entity.modifier.DelayModifier;
import org.anddev.andengine.entity.modifier.IEntityModifier;
import org.anddev.andengine.entity.modifier.LoopEntityModifier;
import org.anddev.andengine.entity.modifier.MoveByModifier;
import org.anddev.andengine.entity.modifier.MoveModifier;
import org.anddev.andengine.entity.modifier.ParallelEntityModifier;
import org.anddev.andengine.entity.modifier.ScaleAtModifier;
import org.anddev.andengine.entity.modifier.SequenceEntityModifier;
import org.anddev.andengine.entity.scene.Scene;
import org.anddev.andengine.entity.sprite.AnimatedSprite;
import org.anddev.andengine.entity.sprite.Sprite;
import org.anddev.andengine.entity.text.Text;
import org.anddev.andengine.input.touch.TouchEvent;
import org.anddev.andengine.opengl.buffer.BufferObjectManager;
import org.anddev.andengine.opengl.font.Font;
import org.anddev.andengine.opengl.texture.TextureOptions;
import org.anddev.andengine.opengl.texture.atlas.bitmap.BitmapTextureAtlas;
import org.anddev.andengine.opengl.texture.atlas.bitmap.source.BitmapTextureAtlasSource;
import org.anddev.andengine.opengl.texture.region.TextureRegion;
import org.anddev.andengine.opengl.texture.region.TiledTextureRegion;
import org.anddev.andengine.util.MathUtils;
import org.anddev.andengine.util.modifier.IModifier;

/**
 * Implements Scene.ITouchArea so the scene routes touches through contains and onAreaTouched,
 * IUpdatableObject so update can refresh every descriptor from the database, and IToFreeObject so
 * free releases the queue sprites, the worker thread, the border buffer and the font atlas.
 */
public class ImageGallery extends Entity implements Scene.ITouchArea, IUpdatableObject, IToFreeObject {
	//offset between image and preview
	final private static float imgPadding = 0;

	/**
	 * Attached sprites treated as a circular list: initSprite is the leftmost on screen and
	 * finalSprite the rightmost. After recycling they need not sit at index 0 and size-1, so code
	 * walks from one to the other with wrap-around.
	 */
	private List<GallerySprite> sprites = new ArrayList<GallerySprite>();
	/**
	 * Number of slots in a full window: sprites that fit the display width plus four spares. For
	 * example, a width of 480 and an imgSize of 100 give 4 + 4 = 8.
	 */
	final int spritesCount;
	/**
	 * Sprite enlarged by a tap. While it is set, touches outside it deselect it and scrolling is
	 * ignored.
	 */
	private GallerySprite selectedSprite = null;
	/**
	 * Sprite that got ACTION_DOWN while nothing was selected. It receives every touch until
	 * ACTION_UP or ACTION_CANCEL, even if the finger leaves it.
	 */
	private GallerySprite bindedSprite = null;
	/**
	 * Sign of the current motion, +1 or -1. Set by offsets and flings, and read when a new drift
	 * or fling handler is created.
	 */
	private float aniDirection = 1;
	/**
	 * Slot width in pixels. Thumbnail textures are 2*imgSize square and each sprite is sized to
	 * half its texture.
	 */
	private float imgSize; 
	private PuzzleGameActivity game;
	private GallerySprite initSprite;
	private GallerySprite finalSprite;
	private BottomRoundRectangle border;
	private boolean cancelMovement;
	private BitmapTextureAtlas fontTimeTexture;
	private Font fontTime;
	private IOnGalleryItemListener onGalleryItemListener;
	/**
	 * Single worker thread on which update runs database queries away from the engine thread. It
	 * is shut down in free.
	 */
	private ExecutorService optimicerService = Executors.newSingleThreadExecutor();
	/**
	 * Set only while the constructor builds thumbnails, so the loading panel never appears for
	 * images inserted later.
	 */
	private boolean addingImages;
	private Font font = GameFontsManager.getDefLibrary().get(GameFontsManager.FONT_DEFAULT_10_WHITE);
	private RoundRectangle rectLoading;
	private Text textLoading;
	/**
	 * Resource id or file path last resolved by getSelectedDrawable or getLastPlayedDrawable, and
	 * returned by getSelectedIdentifier.
	 */
	private String selectedSpriteID;
	public ThumbnailsQueue descriptors;

	public ImageGallery(float pX, float pY, PuzzleGameActivity game, float imgSize) {
		super(pX, pY);
		this.game = game;
		// Uses the parameter, because the imgSize field is not assigned yet. The spare slots cover
		// the two positions left of the screen where createImagesSprites starts placing sprites.
		spritesCount = (int)(getGalleryWidth()/imgSize)+4;
		this.imgSize = imgSize;
		createBorder();
		// Order matters here. addImagesToGallery must run while descriptors is still null, so the
		// overridden add appends normally. The queue is then sized from the finished list, and
		// createImagesSprites needs that queue.
		addingImages = true;
		addImagesToGallery();		
		// Window and queue sizes are both taken from the list as it stands after
		// addImagesToGallery.
		descriptors = new ThumbnailsQueue(GameContext.classicPlayableList.size(), GameContext.classicPlayableList.size());
		createFonts();
		createImagesSprites();
		giveMovementToSprites();
		addingImages = false;
		// Removes the loading panel that thumbnail creation may have shown. It is posted to the
		// update thread after the runnable that attached the panel.
		game.runOnUpdateThread(new Runnable() {
			
			@Override
			public void run() {
				if(textLoading!=null) {
					textLoading.detachSelf();
					BufferObjectManager.getActiveInstance().unloadBufferObject(textLoading.getVertexBuffer());
				}
				if(rectLoading!=null) {
					rectLoading.detachSelf();
					BufferObjectManager.getActiveInstance().unloadBufferObject(rectLoading.getVertexBuffer());
				}
			}
		});

	}

	private void addImagesToGallery() {		
		// Replaces the shared list with one whose add(String) changes behaviour once descriptors
		// exists. It then inserts the resource after the last visible thumbnail through
		// insertTumbnailOnGallery, and returns true instead of appending. remove(int) also drops
		// the queue element at the same index, which keeps list and queue aligned.
		GameContext.classicPlayableList = new ArrayList<String>() {
			@Override
			public boolean add(String object) {
				boolean added = false;
				if(descriptors!=null) {
					insertTumbnailOnGallery(object);
					added = true;
				}
				else
					added=super.add(object);
				return added;
			}
			@Override
			public String remove(int index) {
				descriptors.remove(index);
				return super.remove(index);
			}
		};
		// Built-in entries are drawable resource ids stored as decimal strings. Later code tells
		// them apart from file paths by the absence of "ext_" and turns them back into ids with
		// Integer.parseInt.
		GameContext.classicPlayableList.add(String.valueOf(R.drawable.puzzle1));
		GameContext.classicPlayableList.add(String.valueOf(R.drawable.puzzle2));
		GameContext.classicPlayableList.add(String.valueOf(R.drawable.puzzle3));
		GameContext.classicPlayableList.add(String.valueOf(R.drawable.puzzle4));
		GameContext.classicPlayableList.add(String.valueOf(R.drawable.puzzle5));
		GameContext.classicPlayableList.add(String.valueOf(R.drawable.puzzle6));
		GameContext.classicPlayableList.add(String.valueOf(R.drawable.puzzle7));
		GameContext.classicPlayableList.add(String.valueOf(R.drawable.puzzle8));
		GameContext.classicPlayableList.add(String.valueOf(R.drawable.puzzle9));
		GameContext.classicPlayableList.add(String.valueOf(R.drawable.puzzle10));
		GameContext.classicPlayableList.add(String.valueOf(R.drawable.puzzle11));
		GameContext.classicPlayableList.add(String.valueOf(R.drawable.puzzle12));
		GameContext.classicPlayableList.add(String.valueOf(R.drawable.puzzle13));
		GameContext.classicPlayableList.add(String.valueOf(R.drawable.puzzle14));
		GameContext.classicPlayableList.add(String.valueOf(R.drawable.puzzle15));
		GameContext.classicPlayableList.add(String.valueOf(R.drawable.puzzle16));
		GameContext.classicPlayableList.add(String.valueOf(R.drawable.puzzle17));
		GameContext.classicPlayableList.add(String.valueOf(R.drawable.puzzle18));
		GameContext.classicPlayableList.add(String.valueOf(R.drawable.puzzle19));
		GameContext.classicPlayableList.add(String.valueOf(R.drawable.puzzle20));
		GameContext.classicPlayableList.add(String.valueOf(R.drawable.puzzle21));
		GameContext.classicPlayableList.add(String.valueOf(R.drawable.puzzle22));
		GameContext.classicPlayableList.add(String.valueOf(R.drawable.puzzle23));
		GameContext.classicPlayableList.add(String.valueOf(R.drawable.puzzle24));
		GameContext.classicPlayableList.add(String.valueOf(R.drawable.puzzle25));
		GameContext.classicPlayableList.add(String.valueOf(R.drawable.puzzle26));
		GameContext.classicPlayableList.add(String.valueOf(R.drawable.puzzle27));
		GameContext.classicPlayableList.add(String.valueOf(R.drawable.puzzle28));
		GameContext.classicPlayableList.add(String.valueOf(R.drawable.puzzle29));
		GameContext.classicPlayableList.add(String.valueOf(R.drawable.puzzle30));
		// Only finished-level names containing "_level" are added, with that suffix stripped.
		// Other names are skipped.
		List<String> levelDoneList = game.getDbAdapter().fetchLevelDone();
		for (String string : levelDoneList) {
			if(string.contains("_level")){
				string = string.replace("_level", "");
				GameContext.classicPlayableList.add(string);
			}
		}
		// Each file in the external-storage folder named by R.string.puzzle is added as a full
		// path. File.list returns null when the path is not a readable directory, hence the check.
		File fDirectory = new File(Environment.getExternalStorageDirectory().getAbsolutePath()+"/"+game.getResources().getString(R.string.puzzle)+"/");
		if(!fDirectory.exists())  fDirectory.mkdir(); // create the directory if it doesn't exist
		if(fDirectory.list()!=null)
			for(String file : fDirectory.list()){
				GameContext.classicPlayableList.add(Environment.getExternalStorageDirectory().getAbsolutePath()+"/"+game.getResources().getString(R.string.puzzle)+"/"+file);			
			}
		// delete cached thumbnails that no longer belong to any gallery image
		String[] files = game.fileList();
		// For every private app file, the loop rebuilds each list entry's thumbnail name exactly
		// as loadElement does. A resource id gets gallery_version appended, an "ext_" path is used
		// as is, and only the part after the last '/' is kept. For example, a path ending in
		// "/ext_a.jpg" maps to "ext_a.jpg". A private file that matches no entry is deleted.
		for (String cacheFile : files) {
			boolean found=false;
			for (String fullFile : GameContext.classicPlayableList) {
				String fullFileName = new String();
				if(!fullFile.contains("ext_")){
					fullFileName = fullFile + GameFeatures.Versioning.gallery_version;
				}
				else{
					fullFileName = fullFile;
				}
				fullFileName = fullFileName.substring(fullFileName.lastIndexOf("/")+1);
				if(cacheFile.equals(fullFileName))
					found=true;
			}
			if(!found){
				game.deleteFile(cacheFile);
			}
		}

	}

	/**
	 * Registers a handler that moves the strip by vel*dt each frame. vel is fixed at registration
	 * to one fifth of a slot per second in aniDirection, so an imgSize of 100 drifts at 20 px/s.
	 * offsetSpritesPosition can refuse a move only when the window is not full, and the velocity
	 * then flips so a short strip bounces between the edges.
	 */
	private void giveMovementToSprites() {
		// Re-arms cancelMovementToSprites, which acts only when this flag is false.
		cancelMovement = false;
		IUpdateHandler movingHandler = new IUpdateHandler() {
			float vel = aniDirection * (imgSize+imgPadding) / 5;
			@Override
			public void reset() {
			}

			@Override
			public void onUpdate(float dt) {
				if(!offsetSpritesPosition(vel*dt))
					vel=-vel;
			}
		};
		registerUpdateHandler(movingHandler);

	}

	/**
	 * Closes the gap left by a deleted sprite. The sprite's index is removed from the playable
	 * list, which through the list override also removes its queue element. The descriptor before
	 * initSprite is pulled in at the left edge if its sprite is not attached. The sprites between
	 * the new initial sprite and the gap then each slide one slot right over 0.3 s.
	 */
	private void displaceSpritesForDelete(GallerySprite fromSprite) {
		//Position of descriptor
		CircularQueue.Position position = descriptors.getWindow().getPosition((LoadedDescriptor)fromSprite.getUserData());		
		//Delete from arraylist
		GameContext.classicPlayableList.remove(position.getIndex());
		//Get 'from' position
		int indFrom = sprites.indexOf(fromSprite)+1;
		sprites.remove(fromSprite);
		//Get 'to' position, that where the new sprite must be placed 
		LoadedDescriptor descriptor = descriptors.getWindow().getPosition((LoadedDescriptor)initSprite.getUserData()).getPrev().getElement();
		int indTo = sprites.indexOf(initSprite);		
		if(!descriptor.sprite.hasParent()){
			//Place the new sprite on the 'to' position 
			sprites.add(indTo, descriptor.sprite);
			//Set new sprite position consistent with the 'to' position
			descriptor.sprite.setSuperPosition(initSprite.getX()-descriptor.sprite.getWidth()-imgPadding, 0);
			//Make it the new initial sprite and attach it
			initSprite = descriptor.sprite;		
			attachChild(initSprite);
		}
		else if(indTo < indFrom) 
			//If the initial position was before the 'from' sprite, reset the indFrom to 
			// continue displacing one more time (that of the new sprite that falls within the screen)
			indFrom --; 
		//Discount one if the 'to' position is after the 'from' position
		if(indTo > indFrom)
			indFrom--;

		// Walks backwards through the list with wrap-around, stopping after the sprite at indTo
		// has been given its move.
		do{
			//decrement to the next sprite to be displaced
			//if the counter is lesser zero, reset it to gallery size
			if (--indFrom < 0) indFrom = sprites.size()-1;
			// displace the sprite, looping until the 'to' position
			IEntityModifier displace = new MoveByModifier(0.3f, imgSize+imgPadding, 0);
			displace.setRemoveWhenFinished(true);
			sprites.get(indFrom).registerEntityModifier(displace);
		}while(indFrom!=indTo);
	}

	/**
	 * Stops the drift and fling handlers, the gallery's modifiers and each sprite's modifiers,
	 * scale and z-order. The flag makes repeated calls, such as ACTION_DOWN followed by a
	 * selection, act once until giveMovementToSprites runs again.
	 */
	private void cancelMovementToSprites() {
		if(!cancelMovement){
			cancelMovement = true;		
			clearEntityModifiers();
			clearUpdateHandlers();
			for(GallerySprite sprite : sprites)
				sprite.cancelMovement();
		}
	}


	private boolean offsetSpritesPosition(float offset){
		return offsetSpritesPosition(offset,true, false);
	}

	/**
	 * Moves every attached sprite by offset and returns whether it moved them. With a full window
	 * the move is always allowed, because recycling keeps the slots filled. Otherwise
	 * finalSprite's x must stay >= 0 and initSprite's right edge must stay <= the gallery width.
	 * positionDirect uses setSuperPosition, which skips the recycling in
	 * GallerySprite.setPosition.
	 */
	private boolean offsetSpritesPosition(float offset, boolean restrictMovement, boolean positionDirect){
		if(!restrictMovement || sprites.size()>=spritesCount 
				|| (finalSprite.getX() + offset >= 0 && initSprite.getX() + initSprite.getWidth() + offset <= getGalleryWidth())){
			// A zero offset counts as direction +1.
			aniDirection = Math.signum(offset);
			if(aniDirection==0)
				aniDirection++;
			// Moving left walks from initSprite to finalSprite, and moving right walks the other
			// way. The stop test calls indexOf again at each step, because setPosition may recycle
			// a sprite and change which object holds the final or initial role.
			if(aniDirection<0){
				for(int i = sprites.indexOf(initSprite)-1;;){
					//Increment one image
					i++;
					//If the index came to the end, come back to the beginning
					if(i>=sprites.size()) i = 0;				
					GallerySprite sprite = sprites.get(i);
					if(positionDirect)
						sprite.setSuperPosition(sprite.getX() + offset, sprite.getY());
					else
						sprite.setPosition(sprite.getX() + offset, sprite.getY());
					//If the image came to final position, exit the loop
					if(i==sprites.indexOf(finalSprite)) break;
				}
			}else{
				for(int i = sprites.indexOf(finalSprite)+1;;){
					//Decrement one image
					i--;
					//If the index came before the beginning, go to the end
					if(i<0) i = sprites.size()-1;				
					GallerySprite sprite = sprites.get(i);
					if(positionDirect)
						sprite.setSuperPosition(sprite.getX() + offset, sprite.getY());
					else
						sprite.setPosition(sprite.getX() + offset, sprite.getY());				
					//If the image came to initial position, exit the loop
					if(i==sprites.indexOf(initSprite)) break;
				}
			}
			return true;
		}
		return false;
	}

	/**
	 * Decelerates a fling down to the normal drift speed. celerity is a constant acceleration of
	 * 1.5 gallery widths per second squared against the motion. dx is the exact distance covered
	 * in one frame under it: v0*dt + a/2*((t+dt)^2 - t^2). For example, a width of 480 gives -720
	 * px/s^2, and a 1500 px/s fling with imgSize 100 reaches 20 px/s after (1500-20)/720, about
	 * 2.06 s. A zero velocity registers nothing.
	 */
	private void flingSprites(final float velocityX){
		final float tempDirection = Math.signum(velocityX);
		if(tempDirection!=0){
			aniDirection=tempDirection;
			IUpdateHandler flingHandler = new IUpdateHandler() {
				final float initVel = velocityX;
				final float finalVel = aniDirection * (imgSize+imgPadding) / 5;
				final float celerity = -1.5f * getGalleryWidth() * aniDirection;
				float time = 0;
				@Override
				public void reset() {
				}
				@Override
				public void onUpdate(float dt) {				
					float dx = initVel*dt + (celerity/2)*dt*(time*2+dt);					
					offsetSpritesPosition(dx);
					time+=dt;
					if(aniDirection>0){
						// Once the current velocity initVel + celerity*time falls past the drift
						// speed, the handler removes itself and the drift takes over in the same
						// direction.
						if(initVel + celerity*time < finalVel){
							unregisterUpdateHandler(this);
							giveMovementToSprites();
						}
					}
					else{
						if(initVel + celerity*time > finalVel){
							unregisterUpdateHandler(this);
							giveMovementToSprites();
						}
					}
				}};
				registerUpdateHandler(flingHandler);
		}
	}

	private void createBorder() {
		// Translucent grey panel behind the thumbnails: full display width, 10 px taller than a
		// slot, with corner radius 10.
		border = new BottomRoundRectangle(0, 0, getGalleryWidth(), imgSize+10, 10f);		
		border.setColor(0.3f, 0.3f, 0.3f, 0.6f);
		attachChild(border);
	}
	
	private void createFonts() {
		// Private atlas and bold-italic black font for the best-time text on each thumbnail. The
		// atlas is unloaded in free.
		fontTimeTexture = 
				new BitmapTextureAtlas(256, 256, TextureOptions.BILINEAR_PREMULTIPLYALPHA);
		fontTime = 
				new Font(fontTimeTexture, Typeface.create(Typeface.DEFAULT, Typeface.BOLD_ITALIC), 20, true, Color.BLACK);
		game.getEngine().getTextureManager().loadTextures(fontTimeTexture);
		game.getEngine().getFontManager().loadFont(fontTime);
	}

	/**
	 * Places up to spritesCount sprites left to right, starting with the element after the
	 * window's initial position, two slots left of the screen. The loop stops early if the queue
	 * wraps back to a sprite that is already attached. At least one sprite must be placed, since
	 * get(0) follows.
	 */
	private void createImagesSprites() {
		CircularQueue.Position pos = descriptors.getWindow().getInitPosition();
		float spritePos = -2*(imgSize+imgPadding);
		for(int count = spritesCount; count > 0; count--){
			pos = pos.getNext();
			LoadedDescriptor descriptor = (LoadedDescriptor)pos.getElement();
			//Stop when the queue wraps around to an already placed sprite
			if(descriptor.sprite.hasParent()) break;
			descriptor.sprite.setPosition(spritePos, 0);
			spritePos += descriptor.sprite.getWidth()+imgPadding;
			attachChild(descriptor.sprite);
			sprites.add(descriptor.sprite);
		}
		initSprite = sprites.get(0);
		finalSprite = sprites.get(sprites.size()-1);
		//Center the sprites when they don't fill the gallery
		if(sprites.size()<spritesCount){
			// Centers a short strip. For example, a width of 480, an imgSize of 100 and 3 sprites
			// give (480-300)/2 - (-200) = 290, so the first sprite moves from -200 to 90.
			float offset = (getGalleryWidth()-sprites.size()*imgSize)/2 - initSprite.getX();
			offsetSpritesPosition(offset, false, true);
		}
	}

	public float getGalleryWidth() {
		return game.getDisplayWidth();
	}

	@Override
	public void free() {
		descriptors.freeResources();
		optimicerService.shutdown();
		BufferObjectManager.getActiveInstance().unloadBufferObject(border.getVertexBuffer());
		game.getEngine().getTextureManager().unloadTexture(fontTimeTexture);
	}

	@Override
	public boolean contains(float pX, float pY) {
		float x = pX - getX();
		float y = pY - getY();
		RectF rect = 
				new RectF(-2*imgSize+getX(), 0, getGalleryWidth()+2*imgSize+getX(), game.getDisplayHeight());
		return rect.contains(x, y);			
	}

	@Override
	public boolean onAreaTouched(TouchEvent event, float pX, float pY) {
		// Touches are consumed but ignored while the gallery itself has running animations.
		if(isAnimating()) return true;		
		float x = event.getX();
		float y = event.getY();       

		// Routing order: the selected sprite gets touches on itself, and a touch elsewhere
		// deselects it. Otherwise the bound sprite gets every touch of its gesture. Otherwise the
		// first sprite containing the point gets it.
		if(selectedSprite != null){
			if(selectedSprite.contains(x,y))
				return selectedSprite.onAreaTouched(event, pX, pY);			
			else {
				deselectSprite();
				return true;
			}
		}else if(bindedSprite!=null){
			return bindedSprite.onAreaTouched(event, pX, pY);			
		}
		else if(bindedSprite==null) {
			for(GallerySprite sprite : sprites)
				if(sprite.contains(x,y))										
					return sprite.onAreaTouched(event, pX, pY);			
		}

		return false;	
	}

	/**
	 * Acts only while a sprite is selected. The sprite's touchAnimating guard ignores the call
	 * while another of its animations runs.
	 */
	public void deselectSprite(){
		if(selectedSprite!=null){
			selectedSprite.aniDeselectThisSprite();
		}
	}
	
	/**
	 * Acts only while a sprite is selected, and starts the delete animation that also removes the
	 * entry from the playable list.
	 */
	public void deleteSelected(){
		if(selectedSprite!=null){
			selectedSprite.aniDeleteThisSprite();
		}
	}

	public boolean isAnimating(){
		return EntityUtils.isBeingAnimated(this);
	}

	/**
	 * Shown at most once, and only during construction. The panel's alpha pulses between 0.7 and
	 * 0.2, one second each way. It is attached to the scene on the update thread.
	 */
	public void showCreatingTexturesPanel(){		
		if(addingImages && textLoading == null){
			textLoading = new Text(0, 0, font, game.getResources().getString(R.string.creatingThumnails));
			textLoading.setPosition((game.getDisplayWidth()-textLoading.getWidth())/2, textLoading.getHeight()+25);
			rectLoading = new RoundRectangle(
					textLoading.getX() - 10, textLoading.getY() - 10, 
					textLoading.getWidth() + 20, textLoading.getHeight() + 20, 10);
			rectLoading.setAlpha(0.7f);
			rectLoading.setColor(0,0,0);
			IEntityModifier loop = new LoopEntityModifier(
					new SequenceEntityModifier(
							new AlphaModifier(1f, 0.7f, 0.2f),
							new AlphaModifier(1f, 0.2f, 0.7f)));
			rectLoading.registerEntityModifier(loop);
			game.runOnUpdateThread(new Runnable() {									
				@Override
				public void run() {
					game.getEngine().getScene().attachChild(rectLoading);
					game.getEngine().getScene().attachChild(textLoading);
				}
			});
		}
	}

	/**
	 * Inserts the resource right after the descriptor of the final visible sprite, in both the
	 * list and the queue. The two-argument add is not overridden, so this does not re-enter the
	 * list override. When the window is not full, the new sprite is attached right of finalSprite
	 * and becomes the new finalSprite.
	 */
	private void insertTumbnailOnGallery(String resource) {		
		int index = descriptors.getWindow().getPosition(
				(LoadedDescriptor)finalSprite.getUserData()).getIndex()+1;
		GameContext.classicPlayableList.add(index,resource);			
		descriptors.insert(index);

		if(sprites.size()<spritesCount) {
			LoadedDescriptor descriptor  = descriptors.getWindow().getPosition(
					(LoadedDescriptor)finalSprite.getUserData()).getNext().getElement();
			descriptor.sprite.setSuperPosition(finalSprite.getX()+finalSprite.getWidth()+imgPadding, 0);
			sprites.add(sprites.indexOf(finalSprite)+1,descriptor.sprite);
			finalSprite = descriptor.sprite;
			attachChild(finalSprite);
		}		

	}

	/**
	 * Delegates to the queue, which unloads only atlases currently in hardware for descriptors in
	 * its window.
	 */
	public void unloadResources() {
		descriptors.unloadResources();
	}

	/**
	 * Delegates to the queue, which loads only atlases not yet in hardware for descriptors in its
	 * window.
	 */
	public void loadResources() {
		descriptors.loadResources();
	}

	/**
	 * Thumbnail sprite with difficulty, played and best-time overlays. It turns gestures into
	 * gallery scrolling, flinging and select, deselect or delete animations.
	 */
	public class GallerySprite extends WrappedSprite {
		/**
		 * Strip position saved before selection, which the deselect and delete animations return
		 * to.
		 */
		private float savedX;
		private float savedY;
		/**
		 * Set while a select, deselect or delete animation runs. It blocks new ones and stops
		 * gestures from being fed to the detector.
		 */
		private boolean touchAnimating = false;
		private GestureDetector gestureDetector = null;
		private AnimatedSprite difficultySprite;
		private Sprite playedSprite;
		private Sprite bestSprite;		
		private Text timeText;

		public GallerySprite(float pX, float pY, ImageWrapper imgWrapper) {
			super(pX, pY, imgWrapper);
			
			// A deep copy gives each sprite its own tiled region, so setCurrentTileIndex on one
			// sprite does not change the tile another sprite shows.
			TiledTextureRegion difficultyRegion = 
					GameTexturesManager.getDefLibrary().getTiled(GameTexturesManager.ICON_LEVEL_TILED).deepCopy();
			difficultySprite =  new AnimatedSprite(2, 2, 0.5f*difficultyRegion.getTileWidth(), 
					0.5f*difficultyRegion.getTileHeight(), 
					difficultyRegion);
			difficultySprite.setScale(0.5f);
			difficultySprite.setScaleCenter(0, 0);
			attachChild(difficultySprite);

			TextureRegion playedRegion = GameTexturesManager.getDefLibrary().get(GameTexturesManager.ICON_PAUSED);
			playedSprite = 
					new Sprite(8,8,0.6f*playedRegion.getWidth(),0.6f*playedRegion.getWidth(),playedRegion);
			playedSprite.setScale(0.5f);
			playedSprite.setScaleCenter(0, 0);
			attachChild(playedSprite);

			TextureRegion bestRegion = GameTexturesManager.getDefLibrary().get(GameTexturesManager.ICON_BEST);
			bestSprite = 
					new Sprite((getWidth()-0.5f*bestRegion.getWidth())/2-2,2,0.5f*bestRegion.getWidth(),0.5f*bestRegion.getHeight(),bestRegion);						
			bestSprite.setScaleCenter(0, 0);
			bestSprite.setScale(0.5f);
			attachChild(bestSprite);

			setCullingEnabled(true);
		}

		@Override
		public void free() {
			detachChildren();
			BufferObjectManager.getActiveInstance().unloadBufferObject(playedSprite.getVertexBuffer());
			BufferObjectManager.getActiveInstance().unloadBufferObject(bestSprite.getVertexBuffer());
			if(timeText!=null)
				BufferObjectManager.getActiveInstance().unloadBufferObject(timeText.getVertexBuffer());
			super.free();
		}

		/**
		 * Ends any running animation and resets the scale and z-order, so a recycled or stopped
		 * sprite is back at its plain state.
		 */
		public void cancelMovement() {
			clearEntityModifiers();
			setScale(1);
			setZIndex(0);		
		}

		/**
		 * Rebuilds the overlays from a descriptor. The old time text is detached and unloaded
		 * first. A bestTime of 0 means no score, which hides the badge. The difficulty tile index
		 * is the enum ordinal, shown only when a saved game exists.
		 */
		public void updateFromDescriptor(LoadedDescriptor descriptor) {
			if(timeText!=null) {
				bestSprite.detachChild(timeText);
				BufferObjectManager.getActiveInstance().unloadBufferObject(timeText.getVertexBuffer());
			}
			if(descriptor.bestTime != 0) {				
				timeText = new Text(12,19,fontTime,Score.convertTimeToString(descriptor.bestTime));
				bestSprite.attachChild(timeText);
				bestSprite.setVisible(true);
			}
			else
				bestSprite.setVisible(false);

			if(descriptor.gameExists) {				
				difficultySprite.setCurrentTileIndex(descriptor.difficulty.ordinal());
				difficultySprite.setVisible(true);
				playedSprite.setVisible(true);
			}
			else {
				difficultySprite.setVisible(false);
				playedSprite.setVisible(false);
			}			

		}

		/**
		 * Posted to the update thread. It notifies the listener, then after 0.1 s scales 2 to 1
		 * around the center over 0.3 s while moving from the enlarged spot back to savedX and
		 * savedY. Only when that finishes are the selection and binding cleared and the drift
		 * restarted.
		 */
		private void aniDeselectThisSprite(){
			if(!touchAnimating) {
				touchAnimating = true;
				game.runOnUpdateThread(new Runnable() {

					@Override
					public void run() {
						// selectedSprite is still set here, because it is cleared only when the
						// animation finishes.
						if(onGalleryItemListener!=null)
							onGalleryItemListener.onGalleryItemDeselected(
									GallerySprite.this, ((LoadedDescriptor)selectedSprite.getUserData()).resource);
						setZIndex(0);
						IEntityModifier deselect = 
								new SequenceEntityModifier(
										new DelayModifier(0.1f),	
										new ParallelEntityModifier(
												new ScaleAtModifier(0.3f, 2f, 1f, getWidth()/2, getHeight()/2),
												new MoveModifier(0.3f, getWidth() * 0.7f, savedX, getHeight()/2, savedY)));
						deselect.addModifierListener(new IModifier.IModifierListener<IEntity>() {
							@Override
							public void onModifierStarted(IModifier<IEntity> arg0, IEntity arg1) {
							}

							@Override
							public void onModifierFinished(IModifier<IEntity> arg0, IEntity arg1) {
								selectedSprite = null;
								bindedSprite = null;
								touchAnimating = false;
								giveMovementToSprites();
							}
						});
						deselect.setRemoveWhenFinished(true);
						GallerySprite.this.registerEntityModifier(deselect);	
					}
				});

			}
		}

		/**
		 * selectedSprite is set at once, so the next touches route here before the animation
		 * starts. On the update thread the sprite saves its place, stops all motion, moves to z 10
		 * and re-sorts to draw above its neighbours. It then scales 1 to 2 over 0.5 s while moving
		 * to (0.7 of its width, half its height).
		 */
		private void aniSelectThisSprite() {
			if(!touchAnimating){
				touchAnimating = true;
				selectedSprite = GallerySprite.this;
				game.runOnUpdateThread(new Runnable() {				
					@Override
					public void run() {
						if(onGalleryItemListener!=null)
							onGalleryItemListener.onGalleryItemSelected(
									GallerySprite.this, ((LoadedDescriptor)selectedSprite.getUserData()).resource);						


						savedX = getX();					
						savedY = getY();
						// This also clears this sprite's own modifiers, so the select animation
						// must be registered after it.
						cancelMovementToSprites();
						setZIndex(10);
						ImageGallery.this.sortChildren();


						IEntityModifier selectAni = 
								new ParallelEntityModifier(
										new ScaleAtModifier(0.5f,1f,2f,getWidth()/2,getHeight()/2),
										new MoveModifier(0.5f,savedX,getWidth()*0.7f, savedY, getHeight()/2));						

						selectAni.addModifierListener(new IModifier.IModifierListener<IEntity>() {
							@Override
							public void onModifierStarted(IModifier<IEntity> arg0, IEntity arg1) {								
							}
							@Override
							public void onModifierFinished(IModifier<IEntity> arg0, IEntity arg1) {
								touchAnimating = false;								
							}
						});

						selectAni.setRemoveWhenFinished(true);
						GallerySprite.this.registerEntityModifier(selectAni);						
					}
				});
			}
		}

		/**
		 * Runs like deselection, with a fade added. displaceSpritesForDelete runs before the
		 * animation is registered, so the neighbours slide while this sprite shrinks. On finish,
		 * detaching and freeing are posted to the update thread, and the drift restarts rightward.
		 */
		private void aniDeleteThisSprite(){
			if(!touchAnimating) {
				touchAnimating = true;
				game.runOnUpdateThread(new Runnable() {

					@Override
					public void run() {
						if(onGalleryItemListener!=null)
							onGalleryItemListener.onGalleryItemDeselected(
									GallerySprite.this, ((LoadedDescriptor)selectedSprite.getUserData()).resource);
						setZIndex(0);
						IEntityModifier deleteAni = 
								new SequenceEntityModifier(
										new DelayModifier(0.1f),	
										new ParallelEntityModifier(
												new ScaleAtModifier(0.3f, 2f, 1f, getWidth()/2, getHeight()/2),
												new MoveModifier(0.3f, getWidth() * 0.7f, savedX, getHeight()/2, savedY),
												new DisappearModifier(0.3f)));
						deleteAni.addModifierListener(new IModifier.IModifierListener<IEntity>() {
							@Override
							public void onModifierStarted(IModifier<IEntity> arg0, IEntity arg1) {
							}

							@Override
							public void onModifierFinished(IModifier<IEntity> arg0, IEntity arg1) {
								game.runOnUpdateThread(new Runnable() {								
									@Override
									public void run() {
										detachSelf();
										free();										
									}
								});								
								aniDirection=1;
								giveMovementToSprites();
								selectedSprite = null;
								bindedSprite = null;
								touchAnimating = false;
							}
						});
						displaceSpritesForDelete(GallerySprite.this);
						deleteAni.setRemoveWhenFinished(true);
						GallerySprite.this.registerEntityModifier(deleteAni);						
					}
				});				
			}
		}

		@Override
		public boolean onAreaTouched(TouchEvent event, float pTouchAreaLocalX, float pTouchAreaLocalY) {
			// The detector is created on first touch. It is fed only while no animation of this
			// sprite runs.
			if(gestureDetector==null){
				gestureDetector = new GestureDetector(new GestureDetector.SimpleOnGestureListener() {

					@Override
					public boolean onSingleTapUp(MotionEvent e) {
						if(selectedSprite == GallerySprite.this)
							aniDeselectThisSprite();						
						else
							aniSelectThisSprite();

						return true;	
					}			

					@Override
					public boolean onScroll(MotionEvent e1, MotionEvent e2,
							float distanceX, float distanceY) {
						// Scrolling is ignored while a sprite is selected.
						if(selectedSprite != null)
							return false;

						Camera gameCamera = game.getEngine().getCamera();
						// Maps the gesture distance onto the gallery's x axis for a rotated
						// camera. At 0 and 180 degrees distanceX is used unchanged.
						switch((int)gameCamera.getRotation()){
						case -90: 
							distanceX = -distanceY; break;
						case 90: {
							float dTemp = distanceX;
							distanceX = distanceY;
							distanceY = -dTemp;
						}
						case 180:
						case 0:
						default:
						}
						final float dX = distanceX;
						game.runOnUpdateThread(new Runnable() {				
							@Override
							public void run() {
								// GestureDetector reports distance as the previous position minus
								// the current one, so the offset is negated to move sprites with
								// the finger.
								offsetSpritesPosition(-dX);		
							}
						});
						return true;				
					}

					@Override
					public boolean onFling(MotionEvent e1, MotionEvent e2, float velocityX, float velocityY) {
						Camera gameCamera = game.getEngine().getCamera();

						switch((int)gameCamera.getRotation()){
						case -90: 
							velocityX = -velocityY; break;
						case 90: {
							float velTemp = velocityX;
							velocityX = velocityY;
							velocityY = -velTemp;
						}
						case 180:
						case 0:
						default:
						}

						boolean handled = false;
						// With a sprite selected, a fling acts as a tap and records the direction
						// for the drift that restarts afterwards. Without one, it starts a
						// decelerating fling.
						if(selectedSprite != null){
							aniDirection = Math.signum(velocityX);
							if(aniDirection==0)
								aniDirection++;
							handled = onSingleTapUp(e2);
						}else{
							flingSprites(velocityX);
							handled = true;
						}
						return handled;
					}				
				});
			}
			if(!touchAnimating)
				gestureDetector.onTouchEvent(event.getMotionEvent());

			// With nothing selected, ACTION_DOWN stops all motion and binds this sprite for the
			// rest of the gesture. ACTION_UP or ACTION_CANCEL unbinds it and restarts the drift.
			if(selectedSprite == null ){
				switch(event.getAction()){
				case TouchEvent.ACTION_DOWN:
					game.runOnUpdateThread(new Runnable() {									
						@Override
						public void run() {
							cancelMovementToSprites();
						}
					});	
					bindedSprite = GallerySprite.this;
					break;
				case TouchEvent.ACTION_UP:
				case TouchEvent.ACTION_CANCEL:
					game.runOnUpdateThread(new Runnable() {				
						@Override
						public void run() {
							giveMovementToSprites();
						}
					});
					bindedSprite = null;
					break;
				default:
					break;					
				}
			}		

			return true;	
		}

		/**
		 * Positions the sprite without the edge recycling done by setPosition.
		 */
		public void setSuperPosition(float pX, float pY) {
			super.setPosition(pX,pY);
		}

		@Override
		public void setPosition(float pX, float pY) {
			// Recycling happens only with a full window. Moving the leftmost sprite so its right
			// edge passes x 0 brings the previous image in at the left. For example, with an
			// imgSize of 100, moving it to -99 gives -99+100 = 1 > 0. Moving the rightmost sprite
			// so its left edge is left of the gallery width brings the next image in at the right.
			if(sprites.size() >= spritesCount){
				if(pX + getWidth() + imgPadding > 0 && this == initSprite){
					passFinalToInitialPos();
				}
				if(this == finalSprite && pX - imgPadding < getGalleryWidth()){
					passInitialToFinalPos();
				}
			}
			super.setPosition(pX, pY);		
		}
	}

	/**
	 * Steps the window back one element and swaps the finalSprite in its list slot for the sprite
	 * of the descriptor preceding initSprite, placed one slot left of initSprite. That sprite
	 * becomes initSprite, and its circular list predecessor becomes finalSprite.
	 */
	private void passFinalToInitialPos() {		
		descriptors.getWindow().movePrev();
		LoadedDescriptor descriptor = (LoadedDescriptor)initSprite.getUserData();
		LoadedDescriptor prevDescriptor = 
				descriptors.getWindow().getPosition(descriptor).getPrev().getElement();

		finalSprite.cancelMovement();
		finalSprite.detachSelf();
		sprites.set(sprites.indexOf(finalSprite), prevDescriptor.sprite);
		finalSprite = prevDescriptor.sprite;
		attachChild(finalSprite);
		finalSprite.setSuperPosition(initSprite.getX()-finalSprite.getWidth()-imgPadding, 0);		
		// A placement beyond the gallery width is pinned at the right edge, with y set to imgSize
		// minus the sprite height.
		if(finalSprite.getX()>getGalleryWidth())
			finalSprite.setSuperPosition(getGalleryWidth()-finalSprite.getWidth()-imgPadding, (int)imgSize-finalSprite.getHeight());


		initSprite = finalSprite;
		int indFinal = sprites.indexOf(finalSprite)-1;
		if(indFinal<0) indFinal=sprites.size()-1;
		finalSprite = sprites.get(indFinal);		

	}

	/**
	 * Mirror of passFinalToInitialPos. It steps the window forward and swaps the initSprite for
	 * the next descriptor's sprite, placed right of finalSprite. That sprite becomes finalSprite,
	 * and its circular list successor becomes initSprite.
	 */
	private void passInitialToFinalPos(){
		descriptors.getWindow().moveNext();
		LoadedDescriptor descriptor = (LoadedDescriptor)finalSprite.getUserData();
		LoadedDescriptor nextDescriptor = 
				descriptors.getWindow().getPosition(descriptor).getNext().getElement();

		initSprite.cancelMovement();
		initSprite.detachSelf();
		sprites.set(sprites.indexOf(initSprite), nextDescriptor.sprite);
		initSprite = nextDescriptor.sprite;
		attachChild(initSprite);
		initSprite.setSuperPosition(finalSprite.getX()+finalSprite.getWidth()+imgPadding, 0);
		// A placement left of x 0 is pinned at 0, with y set to imgSize minus the sprite height.
		if(initSprite.getX()<0)
			initSprite.setSuperPosition(0, (int)imgSize-initSprite.getHeight());

		finalSprite = initSprite;
		int indInit = sprites.indexOf(initSprite)+1;
		if(indInit>=sprites.size()) indInit=0;
		initSprite = sprites.get(indInit);			

	}

	/**
	 * Returns the live list, so callers see and affect recycling changes.
	 */
	public List getSprites(){
		return sprites;
	}

	/**
	 * Resolves GameConfig.lastPlayed: a resource id is loaded with getDrawable, and an "ext_" path
	 * is decoded from the file. It returns null if the file cannot be opened or read, and records
	 * the identifier either way.
	 */
	public Drawable getLastPlayedDrawable() {

		selectedSpriteID = GameConfig.lastPlayed;

		Drawable img = null;
		if(!selectedSpriteID.contains("ext_"))
			img = game.getResources().getDrawable(Integer.parseInt(selectedSpriteID));
		else{
			try {
				Uri selectedimg = Uri.fromFile(new File(selectedSpriteID));
				InputStream in = game.getContentResolver().openInputStream(selectedimg);
				Bitmap bmp = BitmapFactory.decodeStream(in);
				in.close();
				img = new BitmapDrawable(bmp);
			} catch (FileNotFoundException e) {
				e.printStackTrace();
			} catch (IOException e) {
				e.printStackTrace();
			}
		}		
		return img;
	}

	/**
	 * Picks an entry with inclusive bounds covering every index. The result holds the Drawable
	 * followed by the identifier. If decoding a file throws, only the identifier is added, so
	 * index 0 is then the identifier string.
	 */
	public List getRandomDrawable() {		
		List resourceList = new ArrayList();

		String id = GameContext.classicPlayableList.get(
				MathUtils.random(0,GameContext.classicPlayableList.size()-1));
		if(!id.contains("ext_"))
			resourceList.add(game.getResources().getDrawable(Integer.parseInt(id)));
		else{
			try {
				Uri selectedimg = Uri.fromFile(new File(id));
				InputStream in = game.getContentResolver().openInputStream(selectedimg);
				Bitmap bmp = BitmapFactory.decodeStream(in);
				in.close();
				resourceList.add(new BitmapDrawable(bmp));
			} catch (Exception e) {
				e.printStackTrace();
			} 
		}
		resourceList.add(id);

		return resourceList;
	}

	/**
	 * Uses the selected sprite's resource, or a random entry when nothing is selected. It then
	 * loads it the same way as getLastPlayedDrawable, returning null on a file error.
	 */
	public Drawable getSelectedDrawable() {
		if(selectedSprite!=null)
			selectedSpriteID = ((LoadedDescriptor)selectedSprite.getUserData()).resource;
		else
			selectedSpriteID = GameContext.classicPlayableList.get(
					MathUtils.random(0,GameContext.classicPlayableList.size()-1));

		Drawable img = null;
		if(!selectedSpriteID.contains("ext_"))
			img = game.getResources().getDrawable(Integer.parseInt(selectedSpriteID));
		else{
			try {
				Uri selectedimg = Uri.fromFile(new File(selectedSpriteID));
				InputStream in = game.getContentResolver().openInputStream(selectedimg);
				Bitmap bmp = BitmapFactory.decodeStream(in);
				in.close();
				img = new BitmapDrawable(bmp);
			} catch (FileNotFoundException e) {
				e.printStackTrace();
			} catch (IOException e) {
				e.printStackTrace();
			}
		}		
		return img;
	}

	public String getSelectedIdentifier() {
		return selectedSpriteID;
	}

	/**
	 * Update all gallery from database 
	 */
	@Override
	public void update() {
		optimicerService.execute(new Runnable() {

			final CircularQueue.Position init = descriptors.getWindow().getInitPosition();

			@Override
			public void run() {
				CircularQueue.Position pos = init;
				do {
					LoadedDescriptor descriptor = (LoadedDescriptor)pos.getElement(); 
					descriptor.updateFromDB();
					pos = pos.getNext();
				} while(!pos.equals(init));
			}
		});		
	}

	/**
	 * Per-image state shared by the queue, its sprite and the database refresh. resource is a
	 * drawable id string or a file path. width and height start at 2*imgSize and are overwritten
	 * with the texture source size when the bitmap loads.
	 */
	public class LoadedDescriptor{
		public GameConfig.Difficulty difficulty;
		public boolean gameExists;
		public float bestTime;
		public String resource;
		public GallerySprite sprite;
		public int width;
		public int height;

		/**
		 * Runs on the worker thread. bestTime is the time of the first score returned for the
		 * current difficulty setting, or 0 when there is none. The sprite overlays are changed on
		 * the update thread, because they are engine entities.
		 */
		public void updateFromDB() {
			if(game.getDbAdapter().gameExists(resource)){
				gameExists = true;
				difficulty = game.getDbAdapter().fetchGameDifficulty(resource);							
			}
			else {
				gameExists = false;
			}

			List<Score> scores = game.getDbAdapter().fetchTopStatisticWithDifficulty(resource, GameConfig.UserChangeableOptions.difficulty.toString());
			if(scores.size()>0){
				bestTime = scores.get(0).getTime();
			}
			else bestTime = 0;

			game.runOnUpdateThread(new Runnable(){
				@Override
				public void run() {
					sprite.updateFromDescriptor(LoadedDescriptor.this);
				}			
			});	
		}
	}


	/**
	 * Queue of LoadedDescriptor whose loadElement hook builds each descriptor, its thumbnail file,
	 * texture and sprite.
	 */
	public class ThumbnailsQueue extends CircularQueue<LoadedDescriptor> {


		public ThumbnailsQueue(int windowSize, int queueSize) {
			super(windowSize, queueSize);
		}

		//Release the resources hold by this object
		public void freeResources(){
			// Starts one element before the window's initial position, so the first getNext lands
			// on it. The final position is processed before the index test ends the loop.
			CircularQueue<LoadedDescriptor>.Position pos = getWindow().getInitPosition().getPrev();
			do{
				pos = pos.getNext();
				LoadedDescriptor descriptor = 
						pos.getElement();
				descriptor.sprite.free();
			}while(pos.getIndex()!=getWindow().getFinalPosition().getIndex());
		}

		@Override
		protected void loadElement(int index) {	
			final PuzzleGameActivity game = ImageGallery.this.game;


			final LoadedDescriptor descriptor = new LoadedDescriptor();					
			// The modulo wraps an index past the list size back into the list.
			descriptor.resource = GameContext.classicPlayableList.get(index%GameContext.classicPlayableList.size());
			// The cast applies before doubling, so an imgSize of 100.6 gives 200, whereas the
			// source below uses (int)(2*imgSize) = 201.
			descriptor.width = (int)imgSize*2;
			descriptor.height = (int)imgSize*2;

			String fullFileName = new String();
			if(!descriptor.resource.contains("ext_")){
				fullFileName = descriptor.resource + GameFeatures.Versioning.gallery_version;
			}
			else{
				fullFileName = descriptor.resource;
			}

			final String thumbnail = fullFileName.substring(fullFileName.lastIndexOf("/")+1);
			if(!game.fileExists(thumbnail)){
				//Show creating textures dialog
				showCreatingTexturesPanel();
				//Thumbnails not exists, so create and save them
				Bitmap bmp=null;
				if(!descriptor.resource.contains("ext_")){
					bmp = BitmapFactory.decodeResource(game.getResources(), Integer.parseInt(descriptor.resource));
				}
				else{
					try {
						// Any "/mnt/" in the path is rewritten to "/" before the file is opened.
						if(fullFileName.contains("/mnt/"))
							fullFileName = fullFileName.replace("/mnt/", "/");
						Uri selectedimg = Uri.fromFile(new File(fullFileName));
						InputStream in = game.getContentResolver().openInputStream(selectedimg);
						bmp = BitmapFactory.decodeStream(in);				
						in.close();
					} catch (Exception e) {
						e.printStackTrace();
					} 
				}

				int previewWidth = descriptor.width-20;
				int previewHeight = descriptor.height-20;
				Bitmap thumbImage = 
						ThumbnailUtils.extractThumbnail(bmp, previewWidth, previewHeight, ThumbnailUtils.OPTIONS_RECYCLE_INPUT);
				// An image that can't be decoded gets no thumbnail file, and shows as an empty frame.
				if(thumbImage!=null){
					FileOutputStream tmpFileOut = null;
					try {
						tmpFileOut = game.openFileOutput(thumbnail, Context.MODE_PRIVATE);
						thumbImage.compress(Bitmap.CompressFormat.JPEG, 100, tmpFileOut);
						tmpFileOut.close();
					} catch (Exception e) {
						e.printStackTrace();
					}
					thumbImage.recycle();
				}
			}			

			BitmapTextureAtlasSource source = new BitmapTextureAtlasSource((int)(2*imgSize), (int)(2*imgSize)) {
				@Override
				public Bitmap onLoadBitmap(Bitmap.Config pBitmapConfig) {					
					Bitmap bm = null;
					final PuzzleGameActivity game = ImageGallery.this.game;
					descriptor.width = getWidth();
					descriptor.height = getHeight();
					try{						
						File file = game.getFileStreamPath(thumbnail);
						// Opening and closing a stream first makes a missing file throw here,
						// leaving bm null, before decoding is tried.
						new FileInputStream(file).close();
						FileInputStream fis = game.openFileInput(thumbnail);
						bm = BitmapFactory.decodeStream(fis);
						fis.close();					    
					}catch(Exception e){
						e.printStackTrace();
					}

					Bitmap framedBitmap = Bitmap.createBitmap((int)imgSize*2, (int)imgSize*2, Bitmap.Config.ARGB_8888);
					Canvas cv = new Canvas(framedBitmap);
					Paint shadePaint = new Paint();
					shadePaint.setColor(Color.BLACK);
					shadePaint.setStyle(Paint.Style.FILL);
					shadePaint.setAlpha(125);
					cv.drawRect(0, 0, descriptor.width, descriptor.height, shadePaint);

					Paint borderPaint = new Paint();
					borderPaint.setColor(Color.WHITE);
					borderPaint.setStyle(Paint.Style.STROKE);
					borderPaint.setStrokeWidth(5);
					cv.drawRect(0, 0, descriptor.width-3, descriptor.height-3, borderPaint);
					if(bm==null)
						return framedBitmap;

					int posFixedImageX = 0;
					int posFixedImageY = 0;
					// Offsets keep a 10 px margin. The saved thumbnails are square, so the else
					// branch gives imgSize*(1-1)+10 = 10 for both axes. A 180 px thumbnail in a
					// 200 px frame therefore sits at (10, 10).
					if(bm.getWidth()>bm.getHeight()){	
						posFixedImageX = 10;
						posFixedImageY = (int) (imgSize * (1 - (float) bm.getHeight() / bm.getWidth()))+10;
					}else{
						posFixedImageX = (int) (imgSize * (1 - (float) bm.getWidth() / bm.getHeight()))+10;						
						posFixedImageY = 10;
					}

					cv.drawBitmap(bm, posFixedImageX, posFixedImageY, null);
					bm.recycle();
					return framedBitmap;
				}
			};
			ImageWrapper imgWrapper = 
					new ImageWrapper(source, (int)(2*imgSize), (int)(2*imgSize), game.getEngine());			
			// The texture region is as wide as the descriptor. The sprite is shown at half the
			// texture size, so a 200 px texture fills one 100 px slot.
			imgWrapper.getRegion().setWidth(descriptor.width);
			GallerySprite sprite = new GallerySprite(0, 0, imgWrapper); 
			sprite.setScale(1);
			sprite.setWidth(descriptor.width/2);    
			sprite.setHeight(descriptor.height/2);
			sprite.setUserData(descriptor); 
			sprite.updateFromDescriptor(descriptor);
			descriptor.sprite = sprite;
			// Stores the finished descriptor in the queue's backing list at the requested slot.
			list.set(index, descriptor);		            
		}

		public void unloadResources() {
			// Walks the window the same way as freeResources, unloading only atlases currently in
			// hardware.
			CircularQueue<LoadedDescriptor>.Position pos = getWindow().getInitPosition().getPrev();
			do{
				pos = pos.getNext();
				LoadedDescriptor descriptor = 
						pos.getElement();
				if(descriptor.sprite.getImageWrapper().getAtlas().isLoadedToHardware())
					game.getEngine().getTextureManager().unloadTexture(descriptor.sprite.getImageWrapper().getAtlas());
			}while(pos.getIndex()!=getWindow().getFinalPosition().getIndex());							
		}

		public void loadResources() {
			// Walks the window the same way as freeResources, loading only atlases not yet in
			// hardware.
			CircularQueue<LoadedDescriptor>.Position pos = getWindow().getInitPosition().getPrev();
			do{
				pos = pos.getNext();
				LoadedDescriptor descriptor = 
						pos.getElement();
				if(!descriptor.sprite.getImageWrapper().getAtlas().isLoadedToHardware())
					game.getEngine().getTextureManager().loadTexture(descriptor.sprite.getImageWrapper().getAtlas());				
			}while(pos.getIndex()!=getWindow().getFinalPosition().getIndex());							
		}


	}

	/**
	 * The selected and deselected callbacks are invoked on the update thread, with the thumbnail
	 * sprite and its resource identifier.
	 */
	public interface IOnGalleryItemListener {
		public abstract void onGalleryItemSelected(Sprite source, String resource);

		public abstract void onGalleryItemDeselected(Sprite source, String resource);

		public abstract void onGalleryItemPlayed(Sprite source, String resource);
	}

	public void setOnGalleryItemListener(
			IOnGalleryItemListener onGalleryItemListener) {
		this.onGalleryItemListener = onGalleryItemListener;
	}

	public IOnGalleryItemListener getOnGalleryItemListener() {
		return onGalleryItemListener;
	}



}
