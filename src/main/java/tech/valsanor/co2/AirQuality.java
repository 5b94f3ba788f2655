/*
 * Sorts CO2 readings in ppm into five bands, whose index picks a colour and label, and places a
 * reading on a 0..1 scale.
 */
package tech.valsanor.co2;

public final class AirQuality {
    public static final int[] LIMITS = {400, 800, 1000, 1500, 2000, 5000};
    public static final int[] COLORS = {
            0xff37b26e,
            0xff8bc34a,
            0xffe8b53a,
            0xffe07b2c,
            0xffcf3b3b
    };
    public static final String[] LABELS = {
            "空气良好",
            "可以接受",
            "需要通风",
            "明显偏高",
            "严重偏高"
    };

    private AirQuality() {
    }

    /**
     * Returns the first band whose upper limit covers ppm, so readings under 400 give 0 and over
     * 5000 give 4.
     */
    public static int band(int ppm) {
        for (int i = 0; i < 5; i++) {
            if (ppm <= LIMITS[i + 1]) return i;
        }
        return 4;
    }

    // Maps a clamped reading to 0..1, each band taking an equal share of the scale.
    public static float position(int ppm) {
        int value = Math.max(400, Math.min(5000, ppm));
        int band = band(value);
        // For 1200: band 2, within (1200-1000)/500 = 0.4, so (2 + 0.4)/5 = 0.48.
        float within = (value - LIMITS[band]) / (float) (LIMITS[band + 1] - LIMITS[band]);
        return (band + within) / 5f;
    }
}
