/*
 * Runs the main methods of the assignment tool and of the finite, finite multi-thread, infinite
 * and infinite multi-thread mixtures, passing key=value arguments, then reads back the files they
 * write. A training test passes if its model file has three lines, each with count 10 in column 1
 * and a mean in columns 2 and 3 within 0.01 of one of CENTRES. An assignment test passes if the
 * first columns of the output are 0, 1, 2 and -1, in input order. The assigning tests read the
 * fixed examples/model.txt, so they do not depend on the training tests.
 */
package galneTro;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.jupiter.api.Test;

//Runs in target/ (surefire's working directory). train.tsv holds three groups of ten records
//around CENTRES and one short record; model.txt has these centres as clusters 0..2, and
//assign.tsv a record near each of them and one far from all.
class UniformGaussianMixtureTest {
	
	static final double[][] CENTRES = {{0.2, 0.2}, {0.5, 0.8}, {0.8, 0.3}};
	static final String TRAINING = "FILENAME_TRAINING=../examples/train.tsv";
	
	static void assertOneClusterPerGroup(String model) throws Exception {
		List<String> lines = Files.readAllLines(Path.of(model));
		assertEquals(3, lines.size());
		for (String s : lines) {
			String[] ss = s.split("\t");
			assertEquals(10, Integer.valueOf(ss[1]), s);
			// A line may match any of the three centres, each compared coordinate by coordinate.
			assertTrue(Arrays.stream(CENTRES).anyMatch(c -> Math.abs(c[0] - Double.valueOf(ss[2])) < 0.01 && Math.abs(c[1] - Double.valueOf(ss[3])) < 0.01), s);
		}
	}
	
	static String[] assigning(String output) {
		return new String[] {"FLAG=ASSIGNING", "FILENAME_MODEL_LEARNED=../examples/model.txt", "FILENAME_ASSIGN_INPUT=../examples/assign.tsv", "FILENAME_ASSIGN_OUTPUT=" + output, "FEATURE_NUM=2"};
	}
	
	static void assertAssigned(String output) throws Exception {
		List<String> lines = Files.readAllLines(Path.of(output));
		// The -1 is the record far from all centres, which must not be forced into a cluster.
		assertEquals(List.of("0", "1", "2", "-1"), lines.stream().map(s -> s.split("\t")[0]).toList());
	}
	
	@Test
	void assignmentGivesTheNearestMeanOrMinusOne() throws Exception {
		// TAU is passed only to this tool; the mixtures' assigning runs get no such argument.
		UniformGaussianMixtureAssignment.main(new String[] {"FILENAME_MODEL=../examples/model.txt", "FILENAME_ASSIGN_INPUT=../examples/assign.tsv", "FILENAME_ASSIGN_OUTPUT=assignment.tsv", "FEATURE_NUM=2", "TAU=10000"});
		assertAssigned("assignment.tsv");
	}
	
	@Test
	void finiteTrainingFindsTheGroups() throws Exception {
		UniformGaussianMixtureFinite.main(new String[] {"FLAG=TRAINING", TRAINING, "FEATURE_NUM=2", "CLUSTER_NUM=3", "FILENAME_MODEL=finite_", "FILENAME_RESULT=finite_"});
		// The model file name starts with the FILENAME_MODEL prefix given above.
		assertOneClusterPerGroup("finite_model_2_990.txt");
	}
	
	@Test
	void finiteAssigning() throws Exception {
		UniformGaussianMixtureFinite.main(assigning("finite_assigned.tsv"));
		assertAssigned("finite_assigned.tsv");
	}
	
	@Test
	void finiteMultiThreadTrainingFindsTheGroups() throws Exception {
		UniformGaussianMixtureFinite_MultiThread.main(new String[] {"FLAG=TRAINING", TRAINING, "FEATURE_NUM=2", "CLUSTER_NUM=3", "THREAD_NUM=2", "FILENAME_MODEL=finitemt_", "FILENAME_RESULT=finitemt_"});
		assertOneClusterPerGroup("finitemt_model_2_990.txt");
	}
	
	@Test
	void finiteMultiThreadAssigning() throws Exception {
		UniformGaussianMixtureFinite_MultiThread.main(assigning("finitemt_assigned.tsv"));
		assertAssigned("finitemt_assigned.tsv");
	}
	
	@Test
	void infiniteTrainingOpensOneClusterPerGroup() throws Exception {
		UniformGaussianMixtureInfinite.main(new String[] {"FLAG=TRAINING", TRAINING, "FEATURE_NUM=2", "FILENAME_MODEL=infinite_", "FILENAME_RESULT=infinite_"});
		assertOneClusterPerGroup("infinite_model_2_990.txt");
	}
	
	@Test
	void infiniteAssigning() throws Exception {
		UniformGaussianMixtureInfinite.main(assigning("infinite_assigned.tsv"));
		assertAssigned("infinite_assigned.tsv");
	}
	
	@Test
	void infiniteMultiThreadTrainingOpensOneClusterPerGroup() throws Exception {
		List<Throwable> thrown = new ArrayList<>();
		// An exception thrown on a worker thread would not fail the test, so the handler collects
		// it for the assertion below.
		Thread.setDefaultUncaughtExceptionHandler((thread, e) -> thrown.add(e));
		try {
			// No FLAG is passed, yet the test expects the training model file.
			UniformGaussianMixtureInfinite_MultiThread.main(new String[] {TRAINING, "FEATURE_NUM=2", "THREAD_NUM=2", "FILENAME_MODEL=infinitemt_", "FILENAME_RESULT=infinitemt_"});
		} finally {
			// The handler is reset even if main throws, so later tests see the default behaviour.
			Thread.setDefaultUncaughtExceptionHandler(null);
		}
		assertEquals(List.of(), thrown);
		assertOneClusterPerGroup("infinitemt_model_2_990.txt");
	}
	
	//Each feature deviates by 1.5/sqrt(TAU): a typical member, 4.2/sqrt(TAU) from the mean over 8 features.
	@Test
	void aTypicalMemberWithManyFeaturesIsAssigned() throws Exception {
		// One cluster, id 0 with count 10, with all eight means at 0.5.
		Files.writeString(Path.of("model8.txt"), "0\t10" + "\t0.5".repeat(8) + "\n");
		// Each feature is off by 0.015, which is 1.5/sqrt(10000) for the TAU below.
		Files.writeString(Path.of("assign8.tsv"), "a" + "\t0.515".repeat(8) + "\n");
		UniformGaussianMixtureAssignment.main(new String[] {"FILENAME_MODEL=model8.txt", "FILENAME_ASSIGN_INPUT=assign8.tsv", "FILENAME_ASSIGN_OUTPUT=assigned8.tsv", "FEATURE_NUM=8", "TAU=10000"});
		// The same record goes to the infinite mixture, which gets no TAU, and it must also choose
		// cluster 0.
		UniformGaussianMixtureInfinite.main(new String[] {"FLAG=ASSIGNING", "FILENAME_MODEL_LEARNED=model8.txt", "FILENAME_ASSIGN_INPUT=assign8.tsv", "FILENAME_ASSIGN_OUTPUT=infinite_assigned8.tsv", "FEATURE_NUM=8"});
		assertEquals("0", Files.readString(Path.of("assigned8.tsv")).split("\t")[0]);
		assertEquals("0", Files.readString(Path.of("infinite_assigned8.tsv")).split("\t")[0]);
	}
}
