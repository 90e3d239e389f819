/*
 * Checks GammaDistribution's density against a closed form, and that GammaDifferenceDistribution's
 * density sums to about one over a grid.
 */
package gammadistribution;

import static org.junit.jupiter.api.Assertions.assertEquals;

import org.junit.jupiter.api.Test;

class GammaDistributionTest {
	
	@Test
	void densityIsTheClosedForm() {
		GammaDistribution g = new GammaDistribution(2, 0.5);
		for (double x = 0.5; x <= 10; x += 0.5) {
			// For (2, 0.5) the density is 0.25·x·e^(-0.5x); at x = 2 that is 0.5·e^(-1).
			assertEquals(0.25 * x * Math.exp(-0.5 * x), g.getDensity(x), 1e-12);
		}
		assertEquals(0, g.getDensity(-1));
	}
	
	@Test
	void differenceDensityIntegratesToOne() {
		GammaDifferenceDistribution gdd = new GammaDifferenceDistribution(20, 50, 5, 10);
		double sum = 0;
		// This is a Riemann sum over 301 points from -1 to 2 in steps of 0.01.
		for (int i = -100; i <= 200; i++) {
			sum += gdd.getDensity(0.01 * i) * 0.01;
		}
		assertEquals(1, sum, 1e-3);
	}
}
