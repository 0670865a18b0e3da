// Stand-in for the AndEngine GLES1 engine: rectangle covering the whole bitmap, no rendering.
package org.anddev.andengine.opengl.texture.atlas.bitmap.source.decorator.shape;

import android.graphics.Canvas;
import android.graphics.Paint;

public class RectangleBitmapTextureAtlasSourceDecoratorShape implements IBitmapTextureAtlasSourceDecoratorShape {
	@Override
	public void onDecorateBitmap(final Canvas pCanvas, final Paint pPaint) {
		pCanvas.drawRect(0, 0, pCanvas.getWidth() - 1, pCanvas.getHeight() - 1, pPaint);
	}
}
