// Stand-in for the AndEngine GLES1 engine: shape drawn by a source decorator, no rendering.
package org.anddev.andengine.opengl.texture.atlas.bitmap.source.decorator.shape;

import android.graphics.Canvas;
import android.graphics.Paint;

public interface IBitmapTextureAtlasSourceDecoratorShape {
	void onDecorateBitmap(Canvas pCanvas, Paint pPaint);
}
