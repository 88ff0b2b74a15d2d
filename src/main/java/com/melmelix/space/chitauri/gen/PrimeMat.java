/*
 * Enumerates material kinds: air and rock types, plate, rib and conduit parts, vat layers, glass
 * and lighting, four chest kinds, and lift up and down markers.
 */
package com.melmelix.space.chitauri.gen;

public enum PrimeMat {
    AIR,
    DEEPSLATE,
    RUBBLE,
    BASALT,
    SMOOTH_BASALT,
    BLACKSTONE,
    GRAVEL,
    MAGMA,
    LAVA,
    SLAG,
    /* ribs / conduit */
    PLATE,
    RIB,
    RIB_CONDUIT,
    CONDUIT,
    DATA,
    GRATE,
    CORE,
    VAT_BOTTOM,
    VAT_MID,
    VAT_TOP,
    GLASS,
    CHAIN,
    SLAB,
    LANTERN,
    /* chests */
    CHEST,
    VAULT_CHEST,
    SHIP_CHEST,
    BASE_CHEST,
    /* lift */
    LIFT_UP, LIFT_DOWN
}
