package com.melmelix.ability.stone.reality.mirage;

public final class MirageCast {
    public static final class Geo {}
}
