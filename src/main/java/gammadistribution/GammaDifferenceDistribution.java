/*
 * Approximates the density of Y minus X, where X follows gamma1 and Y follows gamma2, by
 * numerically integrating gamma1(x1)*gamma2(x1+x) over x1. STEP sets both the grid spacing and,
 * with the fixed count of 10000 steps, the upper limit of 100.
 */
package gammadistribution;

public class GammaDifferenceDistribution {
	double STEP = 0.01;
	GammaDistribution gamma1, gamma2;
	public GammaDifferenceDistribution(double alpha1, double beta1, double alpha2, double beta2) {
		set(alpha1, beta1, alpha2, beta2);
	}

	public void set(double alpha1, double beta1, double alpha2, double beta2) {
		gamma1 = new GammaDistribution(alpha1, beta1);
		gamma2 = new GammaDistribution(alpha2, beta2);
	}

	
	/**
	 * Riemann sum over x1=0.01..100. Mass of gamma1 beyond 100 or below the first step is dropped,
	 * and gamma2 contributes nothing wherever x1+x<=0.
	 */
	public double getDensity(double x) {
		double density = 0;
		for(int i=1; i<=10000; i++) {
			double x1 = STEP*i;
			double d1 = gamma1.getDensity(x1);
			double d2 = gamma2.getDensity(x1+x);
			density += d1*d2*STEP;
		}
		return density;
	}
	
	public static void main(String[] args) {
		// Prints the density at x from -1.00 to 2.00 in steps of 0.01, which is 301 values.
		GammaDifferenceDistribution gdd = new GammaDifferenceDistribution(20, 50, 5, 10);
		for(int i=-100; i<=200; i++) {
			double x = 0.01*i;
			double d = gdd.getDensity(x);
			System.out.println(d);
		}
	}

}
