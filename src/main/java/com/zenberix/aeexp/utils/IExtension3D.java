package com.zenberix.aeexp.utils;

/**
 * Keeps a set of methods of the entity that can behave in a 3D fashion.
 * 
 */
public interface IExtension3D {
    /**
     * Z is the depth that Physics3DHandler reads and advances on each update.
     */
    public float getZ();

    public void setZ(float z);

    float getRotation3D();

    void setRotation3D(float pRotation3D);

    float getRotation3DAngle();

    void setRotation3DAngle(float pRotation3DAngle);
}
