/*
 * Gamma density with shape alpha and rate beta. The normalizing constant beta^alpha/Gamma(alpha)
 * is computed once in set and reused by every getDensity call.
 */
package gammadistribution;

import org.apache.commons.math3.special.Gamma;

public class GammaDistribution {
	double alpha;
	double beta;
	double coefficient;
	
	/**
	 * Shape 1 and rate 1 give the exponential density e^-x.
	 */
	public GammaDistribution() {
		set(1, 1);
	}
	
	public GammaDistribution(double alpha, double beta) {
		set(alpha, beta);
	}
	
	public void set(double alpha, double beta) {
		this.alpha = alpha;
		this.beta = beta;
		// E.g. alpha=2 and beta=0.5 give 0.25/Gamma(2)=0.25.
		this.coefficient = Math.pow(beta, alpha)/Gamma.gamma(alpha);
	}
	
	public double getDensity(double x) {
		// Returns 0 for x<=0, outside the support.
		if (x>0)
			return coefficient*Math.pow(x, alpha-1)*Math.exp(-beta*x);
		else return 0;
	}

	public static void main(String[] args) {
		GammaDistribution g = new GammaDistribution(2, 0.5);
		for(int i=1; i<=100; i++) {
			double x = 0.1*i;
			double d = g.getDensity(x);
			System.out.println(d);
		}
	}
}
