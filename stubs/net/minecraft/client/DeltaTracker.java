// Stand-in for the host's DeltaTracker: only the members this mod calls.
package net.minecraft.client;

public interface DeltaTracker {
    float getGameTimeDeltaPartialTick(boolean runsNormally);

    float getGameTimeDeltaTicks();

    /** The client's clock: whole ticks only, so the partial tick is always 0 between ticks. */
    class Timer implements DeltaTracker {
        private float partialTick;

        public void advance() {
            partialTick = 0.0F;
        }

        @Override
        public float getGameTimeDeltaPartialTick(boolean runsNormally) {
            return partialTick;
        }

        @Override
        public float getGameTimeDeltaTicks() {
            return 1.0F;
        }
    }
}
