package com.zenberix.aeexp.particle;

import android.graphics.RectF;

import org.anddev.andengine.entity.particle.emitter.BaseParticleEmitter;
import org.anddev.andengine.util.MathUtils;

/**
 * 新的发射器 菜单发射器
 * 它考虑到了区域和数量
 */
public class MenuParticleEmitter extends BaseParticleEmitter {

    private RectF menuArea;

    private int menuCount;

    public MenuParticleEmitter(RectF menuArea, int menuCount) {
        super( menuArea.centerX(),  menuArea.centerY() );

        this.menuArea = menuArea;
        this.menuCount = menuCount;
    }

    @Override
    public void getPositionOffset(float[] pOffset) {
        // The height is split into menuCount + 1 gaps so particles land only on the inner lines.
        // For example, height 300 with 2 menus gives 100, so y is top + 100 or top + 200.
        float intervalHeight = menuArea.height() / ( menuCount + 1);

        pOffset[0] = menuArea.centerX() ;
        pOffset[1] = menuArea.top + MathUtils.random(1, menuCount) *  intervalHeight;
    }
}
