package com.zenvenix;

/**
* GenericObject defines the methods used to read and write the fields
* of a persistence-capable object.
*/
public abstract class GenericObject
{

   /**
   * Obtains an array field value from a generic persistence-capable object.
   *
   * @param field The ID of the field being read.
   * @param ci Information about the class that owns the field.
   *
   * @return The field value.
   */
    public abstract Object getArrayField(int field, ClassInfo ci);
    /**
    * Obtains a boolean field value from a generic persistence-capable object.
    *
    * @param field The ID of the field being read.
    * @param ci Information about the class that owns the field.
    *
    * @return The field value.
    */
    public abstract boolean getBooleanField(int field, ClassInfo ci);
    /**
    * Obtains a byte field value from a generic persistence-capable object.
    *
    * @param field The ID of the field being read.
    * @param ci Information about the class that owns the field.
    *
    * @return The field value.
    */
    public abstract byte getByteField(int field, ClassInfo ci);
    /**
    * Obtains a char field value from a generic persistence-capable object.
    *
    * @param field The ID of the field being read.
    * @param ci Information about the class that owns the field.
    *
    * @return The field value.
    */
    public abstract char getCharField(int field, ClassInfo ci);
    /**
    * Obtains a generic class field value from a generic persistence-capable object.
    *
    * @param field The ID of the field being read.
    * @param ci Information about the class that owns the field.
    *
    * @return The field value.
    */
    public abstract Object getClassField(int field, ClassInfo ci);
    /**
    * Obtains a double field value from a generic persistence-capable object.
    *
    * @param field The ID of the field being read.
    * @param ci Information about the class that owns the field.
    *
    * @return The field value.
    */
    public abstract double getDoubleField(int field, ClassInfo ci);

    /**
     * Embedded counterpart of getArrayField. It also takes an array argument besides the field id
     * and class info.
     */
    public abstract Object getEmbeddedArrayField(int field, ClassInfo ci,
        Object array);

    /**
     * Embedded counterpart of getClassField. It also takes an IPersistent argument.
     */
    public abstract Object getEmbeddedClassField(int field, ClassInfo ci,
                               IPersistent pObj);

    /**
     * Embedded counterpart of getStringField, with the same field id and class info arguments.
     */
    public abstract String getEmbeddedStringField(int field, ClassInfo ci);

    /**
    * Obtains a float field value from a generic persistence-capable object.
    *
    * @param field The ID of the field being read.
    * @param ci Information about the class that owns the field.
    *
    * @return The field value.
    */
    public abstract float getFloatField(int field, ClassInfo ci);

    /**
    * Obtains the GenericObject's java.lang.Class object.
    *
    * @return The class for the GenericObject.
    */
    public abstract Class getGenericObjectClass() throws
        java.lang.ClassNotFoundException;

    /**
    * Obtains an int field value from a generic persistence-capable object.
    *
    * @param field The ID of the field being read.
    * @param ci Information about the class that owns the field.
    *
    * @return The field value.
    */
    public abstract int getIntField(int field, ClassInfo ci);

    /**
    * Obtains an interface field value from a generic persistence-capable object.
    *
    * @param field The ID of the field being read.
    * @param ci Information about the class that owns the field.
    *
    * @return The field value.
    */
    public abstract Object getInterfaceField(int field, ClassInfo ci);

    /**
    * Obtains a long field value from a generic persistence-capable object.
    *
    * @param field The ID of the field being read.
    * @param ci Information about the class that owns the field.
    *
    * @return The field value.
    */
    public abstract long getLongField(int field, ClassInfo ci);

    /**
    * Obtains a short field value from a generic persistence-capable object.
    *
    * @param field The ID of the field being read.
    * @param ci Information about the class that owns the field.
    *
    * @return The field value.
    */
    public abstract short getShortField(int field, ClassInfo ci);
    /**
    * Obtains a string field value from a generic persistence-capable object.
    *
    * @param field The ID of the field being read.
    * @param ci Information about the class that owns the field.
    *
    * @return The field value.
    */
    public abstract String getStringField(int field, ClassInfo ci);

    /**
    * Sets an array field value in a generic persistence-capable object.
    *
    * @param field The ID of the field being changed.
    * @param value The new field value.
    * @param ci Information about the class that owns the field.
    */
    public abstract void setArrayField(int field, Object value,
        ClassInfo ci);

    /**
    * Sets a boolean field value in a generic persistence-capable object.
    *
    * @param field The ID of the field being changed.
    * @param value The new field value.
    * @param ci Information about the class that owns the field.
    */
    public abstract void setBooleanField(int field, boolean value,
        ClassInfo ci);

    /**
    * Sets a byte field value in a generic persistence-capable object.
    *
    * @param field The ID of the field being changed.
    * @param value The new field value.
    * @param ci Information about the class that owns the field.
    */
    public abstract void setByteField(int field, byte value, ClassInfo ci);

    /**
    * Sets a char field value in a generic persistence-capable object.
    *
    * @param field The ID of the field being changed.
    * @param value The new field value.
    * @param ci Information about the class that owns the field.
    */
    public abstract void setCharField(int field, char value, ClassInfo ci);

    /**
    * Sets a class field value in a generic persistence-capable object.
    *
    * @param field The ID of the field being changed.
    * @param value The new field value.
    * @param ci Information about the class that owns the field.
    */
    public abstract void setClassField(int field, Object value, ClassInfo ci);

    /**
    * Sets a double field value in a generic persistence-capable object.
    *
    * @param field The ID of the field being changed.
    * @param value The new field value.
    * @param ci Information about the class that owns the field.
    */
    public abstract void setDoubleField(int field, double value, ClassInfo ci);

    /**
     * Setter paired with getEmbeddedArrayField. Embedded fields use their own accessor pairs,
     * separate from the plain ones.
     */
    public abstract void setEmbeddedArrayField(int field, Object value,
        ClassInfo ci);

    /**
     * Setter paired with getEmbeddedClassField. The value is typed IPersistent, unlike
     * setClassField, which takes Object.
     */
    public abstract void setEmbeddedClassField(int field, IPersistent value,
        ClassInfo ci);

    /**
     * Setter paired with getEmbeddedStringField.
     */
    public abstract void setEmbeddedStringField(int field, String value,
        ClassInfo ci);

    /**
    * Sets a float field value in a generic persistence-capable object.
    *
    * @param field The ID of the field being changed.
    * @param value The new field value.
    * @param ci Information about the class that owns the field.
    */
    public abstract void setFloatField(int field, float value, ClassInfo ci);

    /**
    * Sets an int field value in a generic persistence-capable object.
    *
    * @param field The ID of the field being changed.
    * @param value The new field value.
    * @param ci Information about the class that owns the field.
    */
    public abstract void setIntField(int field, int value, ClassInfo ci);

    /**
    * Sets an interface field value in a generic persistence-capable object.
    *
    * @param field The ID of the field being changed.
    * @param value The new field value.
    * @param ci Information about the class that owns the field.
    */
    public abstract void setInterfaceField(int field, Object value,
        ClassInfo ci);

    /**
    * Sets a long field value in a generic persistence-capable object.
    *
    * @param field The ID of the field being changed.
    * @param value The new field value.
    * @param ci Information about the class that owns the field.
    */
    public abstract void setLongField(int field, long value,
        ClassInfo ci);

    /**
    * Sets a short field value in a generic persistence-capable object.
    *
    * @param field The ID of the field being changed.
    * @param value The new field value.
    * @param ci Information about the class that owns the field.
    */
    public abstract void setShortField(int field, short value,
        ClassInfo ci);

    /**
    * Sets a string field value in a generic persistence-capable object.
    *
    * @param field The ID of the field being changed.
    * @param value The new field value.
    * @param ci Information about the class that owns the field.
    */
    public abstract void setStringField(int field, String value,
        ClassInfo ci);
};
