/*
 * Solves lambda*mt = ln(lambda*mt/(1-lambda*average)+1) for lambda in [0, mt], with mt =
 * maxTime-minTime, by Commons Math Newton-Raphson, then prints the inputs, root and residual.
 */
package solver;

import org.apache.commons.math3.analysis.differentiation.DerivativeStructure;
import org.apache.commons.math3.analysis.differentiation.UnivariateDifferentiableFunction;
import org.apache.commons.math3.analysis.solvers.NewtonRaphsonSolver;

public class NRSolver {
	
	public double computeLambda(double minTime, double maxTime, double average) {
		double mt = maxTime - minTime;
		// The DerivativeStructure version must match value(double); the solver steps with its
		// derivative.
		UnivariateDifferentiableFunction f = new UnivariateDifferentiableFunction() {
			
			@Override
			public double value(double lamb) {
				return lamb*mt-Math.log(lamb*mt/(1-lamb*average)+1);
			}

			@Override
			public DerivativeStructure value(DerivativeStructure t) {
				// same function as value(double), carrying the derivative for Newton-Raphson
				return t.multiply(mt).subtract(t.multiply(mt).divide(t.multiply(-average).add(1.0)).add(1.0).log());
			}
		};
		NewtonRaphsonSolver solver = new NewtonRaphsonSolver();
		// Stays -1 if the solver throws.
		double lambda = -1;
		try
		{
			// Starts at the interval midpoint, 0.5 for the main example's mt = 1; at most 10000
			// evaluations.
			lambda = solver.solve(10000,f,0,mt);
		}
		catch(Exception e)
		{
			System.out.println(e);
		}
		// Residual at lambda; near zero on convergence.
		double result = lambda*mt-Math.log(lambda*mt/(1-lambda*average)+1);
		System.out.println(mt+"\t"+average+"\t"+lambda+"\t"+result);
		System.out.println(mt+"\t"+average+"\t"+lambda+"\t"+Math.cos(lambda));
		return lambda;
	}
	public static void main(String[] args) {
		NRSolver nrs = new NRSolver();
		double dmax = 1;
		double dmin = 0.0;
		double dave = 0.5;
		nrs.computeLambda(dmin, dmax, dave);
	}

}
