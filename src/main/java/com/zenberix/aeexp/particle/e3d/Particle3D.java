/*
 * A particle that adds a depth coordinate and a 3D physics handler to the engine particle. Each
 * managed update runs the base update, then steps the handler only while the particle is not dead.
 * reset clears the base state, the handler state and the depth. Drawing translates along z before
 * the base translation. The 3D rotation setters store nothing, and their getters always return 0.
 */
package com.zenberix.aeexp.particle.e3d;

import com.zenberix.aeexp.particle.physic.Physics3DHandler;
import com.zenberix.aeexp.utils.IExtension3D;

import javax.microedition.khronos.opengles.GL10;

import org.anddev.andengine.entity.particle.Particle;
import org.anddev.andengine.opengl.texture.region.TextureRegion;
import org.anddev.andengine.opengl.vertex.RectangleVertexBuffer;

public class Particle3D extends Particle implements IExtension3D {

    // ===========================================================
    // Fields
    // ===========================================================

    private float mZ;

    /**
     * 物理对象的处理程序
     */
    private final Physics3DHandler mPhysicsHandler = new Physics3DHandler(this);

    // ===========================================================
    // Constructors
    // ===========================================================

    public Particle3D(final float pX, final float pY, final TextureRegion pTextureRegion) {
        super(pX, pY, pTextureRegion);
    }

    public Particle3D(final float pX, final float pY, final TextureRegion pTextureRegion,
                      final RectangleVertexBuffer pRectangleVertexBuffer) {
        super(pX, pY, pTextureRegion, pRectangleVertexBuffer);
    }

    // ===========================================================
    // Getter & Setter
    // ===========================================================
    @Override
    public Physics3DHandler getPhysicsHandler() {
        return this.mPhysicsHandler;
    }

    @Override
    public float getZ() {
        return this.mZ;
    }

    @Override
    public void setZ(final float pZ) {
        this.mZ = pZ;
    }

    /**
     * The value is accepted and dropped, so getRotation3D always reports 0.
     */
    @Override
    public void setRotation3D(float rotation3d) {

    }

    @Override
    public float getRotation3D() {
        return 0;
    }

    /**
     * The value is ignored as well, and getRotation3DAngle always returns 0.
     */
    @Override
    public void setRotation3DAngle(float rotation3dAngle) {

    }

    @Override
    public float getRotation3DAngle() {
        return 0;
    }


    // ===========================================================
    // Methods for/from SuperClass/Interfaces
    // ===========================================================

    /**
     * 处理更新
     */
    @Override
    protected void onManagedUpdate(final float pSecondsElapsed) {
        super.onManagedUpdate(pSecondsElapsed);

        // Physics advances only living particles, and the check runs after the base update has had
        // its turn.
        if (!isDead()) {
            this.mPhysicsHandler.onUpdate(pSecondsElapsed);
        }
    }

    /**
     * 重置
     */
    @Override
    public void reset() {
        super.reset();
        this.mPhysicsHandler.reset();
        // Depth returns to 0, so a recycled particle starts on the base plane and skips the extra
        // translation.
        this.mZ = 0;
    }

    @Override
    protected void applyTranslation(final GL10 pGL) {
        // At z 0 the GL call would change nothing, so it is skipped.
        if(this.mZ != 0) {
            pGL.glTranslatef(0, 0, this.mZ);
        }
        // The z translation is issued before the base translation. For example, z 5 shifts the
        // particle 5 units along the depth axis.
        super.applyTranslation(pGL);
    }

}
