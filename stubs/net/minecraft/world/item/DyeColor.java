// Stand-in for the host's DyeColor: only the members this mod calls.
package net.minecraft.world.item;

import net.minecraft.util.StringRepresentable;

public enum DyeColor implements StringRepresentable {
    /**
     * The texture colours here differ from the game's; white's, for one, is 0xF9FFFE there, not
     * 0xF0F0F0.
     */
    WHITE("white", 0xF0F0F0, 0xFFFFFF),
    ORANGE("orange", 0xF08020, 0xFF8C1A),
    MAGENTA("magenta", 0xC040C0, 0xFF40FF),
    LIGHT_BLUE("light_blue", 0x40A0E0, 0x80D0FF),
    YELLOW("yellow", 0xF0E030, 0xFFFF40),
    LIME("lime", 0x80D020, 0x80FF40),
    PINK("pink", 0xF0A0C0, 0xFFA0D0),
    GRAY("gray", 0x505050, 0x808080),
    LIGHT_GRAY("light_gray", 0xA0A0A0, 0xC0C0C0),
    CYAN("cyan", 0x20A0A0, 0x40FFFF),
    PURPLE("purple", 0x8030C0, 0xB040FF),
    BLUE("blue", 0x3040B0, 0x4060FF),
    BROWN("brown", 0x805030, 0xB07040),
    GREEN("green", 0x508020, 0x40C040),
    RED("red", 0xB03030, 0xFF4040),
    BLACK("black", 0x202020, 0x000000);

    private final String name;
    private final int textureDiffuseColor;
    private final int textColor;

    DyeColor(String name, int rgb, int textColor) {
        this.name = name;
        this.textureDiffuseColor = 0xFF000000 | rgb;
        this.textColor = textColor;
    }

    public int getTextColor() {
        return textColor;
    }

    public int getId() {
        return ordinal();
    }

    public String getName() {
        return name;
    }

    @Override
    public String getSerializedName() {
        return name;
    }

    public int getTextureDiffuseColor() {
        return textureDiffuseColor;
    }

    public static DyeColor byId(int id) {
        DyeColor[] all = values();
        return id >= 0 && id < all.length ? all[id] : WHITE;
    }
}
