/*
 * Checks NRSolver.computeLambda against a known value, to three decimal places.
 */
package solver;

import static org.junit.jupiter.api.Assertions.assertEquals;

import org.junit.jupiter.api.Test;

class NRSolverTest {
	
	@Test
	void computeLambdaFindsTheRateOfTheCutExponential() {
		assertEquals(0.6036, new NRSolver().computeLambda(0, 1, 0.45), 1e-3);
	}
}
