/*
 * Checks how AirQuality maps a ppm value to one of five bands, each including its upper limit, and
 * to a 0–1 position clamped at 400 and 5000 ppm.
 */
package tech.valsanor.co2;

import static org.junit.Assert.assertEquals;

import org.junit.Test;

public class AirQualityTest {
  @Test public void bandsEndAtTheirUpperLimits() {
    int[][] cases = {{399, 0}, {800, 0}, {801, 1}, {1000, 1}, {1001, 2}, {1500, 2}, {1501, 3},
        {2000, 3}, {2001, 4}, {5000, 4}, {6000, 4}};
    for (int[] c : cases) assertEquals("band of " + c[0], c[1], AirQuality.band(c[0]));
  }

  @Test public void positionGivesEachBandAnEqualShareAndClamps() {
    assertEquals(0f, AirQuality.position(300), 1e-6);
    assertEquals(0f, AirQuality.position(400), 1e-6);
    assertEquals(0.2f, AirQuality.position(800), 1e-6);
    // 1200 ppm is 200 into the 500-wide third band, so the two whole bands' 0.4 plus 0.2 × 200/500
    // gives 0.48.
    assertEquals(0.48f, AirQuality.position(1200), 1e-6);
    assertEquals(1f, AirQuality.position(5000), 1e-6);
    assertEquals(1f, AirQuality.position(9000), 1e-6);
  }
}
