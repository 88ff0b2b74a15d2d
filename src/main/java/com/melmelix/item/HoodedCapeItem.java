package com.melmelix.item;

/** A cape with a hood; worn and dyed like any {@link CapeItem}. */
public class HoodedCapeItem extends CapeItem {

    /** Earth brown, the hooded cape's colour. */
    public static final int BROWN = 0x5C3D24;

    public HoodedCapeItem(Properties properties) {
        super(properties);
    }

    @Override
    public int defaultColor() {
        return BROWN;
    }
}
