// Stand-in for the host's Biome: only the members this mod calls.
package net.minecraft.world.level.biome;

/**
 * Holds fixed colors and spawn settings; grass color here is the foliage color, where the game
 * computes its own.
 */
public class Biome {
    private final int skyColor;
    private final int fogColor;
    private final int waterColor;
    private final int foliageColor;
    private final MobSpawnSettings mobSettings;

    public Biome(int skyColor, int fogColor, int waterColor, int foliageColor) {
        this(skyColor, fogColor, waterColor, foliageColor, MobSpawnSettings.EMPTY);
    }

    public Biome(int skyColor, int fogColor, int waterColor, int foliageColor, MobSpawnSettings mobSettings) {
        this.skyColor = skyColor;
        this.fogColor = fogColor;
        this.waterColor = waterColor;
        this.foliageColor = foliageColor;
        this.mobSettings = mobSettings;
    }

    public MobSpawnSettings getMobSettings() {
        return mobSettings;
    }

    public int getSkyColor() {
        return skyColor;
    }

    public int getFogColor() {
        return fogColor;
    }

    public int getWaterColor() {
        return waterColor;
    }

    public int getGrassColor(double x, double z) {
        return foliageColor;
    }

    public int getFoliageColor() {
        return foliageColor;
    }
}
