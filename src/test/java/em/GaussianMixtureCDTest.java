/*
 * Tests of GaussianMixtureCD training on examples/em.csv, each reading the data or the round logs
 * again to check the result: the cluster weights sum to one, the weighted cluster means equal the
 * data mean on the scaled feature range, a run resumed from a saved round writes the same next
 * round, and a row that fails to parse is skipped. Every test starts from round 0 or from a log
 * that a fresh run has just written.
 */
package em;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;

import org.junit.jupiter.api.Test;

//Runs in target/ (surefire's working directory), where train writes Clusters_r.log.
class GaussianMixtureCDTest {
	
	static final String INPUT = "../examples/em.csv";
	
	@Test
	void trainingFromTheStartLeavesWeightsAndMeansOfTheData() throws Exception {
		GaussianMixtureCD gm = new GaussianMixtureCD("", INPUT, "", 8, 0);
		gm.train(0, 3);
		List<String> lines = Files.readAllLines(Path.of(INPUT));
		double alphas = 0;
		for (GaussianMixtureCD.Cluster cluster : gm.clusters) {
			alphas += cluster.alpha;
		}
		assertEquals(1, alphas, 1e-9);
		for (int f = 0; f < gm.MAPPING_C.length; f++) {
			double mean = 0, weighted = 0;
			for (String s : lines) {
				// Each value is scaled to 0..100 between the feature's min and max, then divided
				// by the row count, so the sum is the mean of the scaled column; a value midway
				// between min and max adds 50 before that division.
				mean += (Double.valueOf(s.split(",")[gm.MAPPING_C[f]]) - gm.min[f]) * 100 / (gm.max[f] - gm.min[f]) / lines.size();
			}
			for (GaussianMixtureCD.Cluster cluster : gm.clusters) {
				weighted += cluster.alpha * cluster.mu[f];
			}
			assertEquals(mean, weighted, 1e-6);
		}
	}
	
	@Test
	void resumingFromASavedRoundContinuesTheSameModel() throws Exception {
		new GaussianMixtureCD("", INPUT, "", 8, 0).train(0, 3);
		// Round 2 of an uninterrupted run is the reference; the resumed run must rewrite the same
		// file byte for byte.
		String round2 = Files.readString(Path.of("Clusters_2.log"));
		GaussianMixtureCD resumed = new GaussianMixtureCD("", INPUT, "", 8, 0);
		// The state after round 1 is read back, so training resumes at round 2 rather than 0.
		resumed.loadClusters("Clusters_1.log");
		resumed.train(2, 3);
		assertEquals(round2, Files.readString(Path.of("Clusters_2.log")));
	}
	
	@Test
	void aMalformedRowIsSkippedAndTheRowsAfterItAreStillRead() throws Exception {
		List<String> lines = new ArrayList<>(Files.readAllLines(Path.of(INPUT)));
		// The "abc" field cannot be read as a number, and putting the row in the middle shows that
		// the rows after it still count.
		lines.add(lines.size() / 2, "999,9,1,abc,4");
		Files.write(Path.of("malformed.csv"), lines);
		GaussianMixtureCD gm = new GaussianMixtureCD("", "malformed.csv", "", 8, 0);
		gm.train(0, 1);
		double read = 0;
		for (GaussianMixtureCD.Cluster cluster : gm.clusters) {
			read += cluster.Nk;
		}
		// The list holds the inserted row, so one less than its size is the number of good rows,
		// which should equal the sum of the cluster counts.
		assertEquals(lines.size() - 1, read, 1e-6);
	}
}
