package com.melmelix.item;

/** A long, plain travelling cloak; worn and dyed like any {@link CapeItem}. */
public class CloakItem extends CapeItem {

    /** Charcoal, the cloak's colour. */
    public static final int CHARCOAL = 0x3A3A3F;

    public CloakItem(Properties properties) {
        super(properties);
    }

    @Override
    public int defaultColor() {
        return CHARCOAL;
    }
}
