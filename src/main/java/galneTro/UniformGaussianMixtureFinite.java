/*
 * Clusters tab-separated numeric records with a collapsed Gibbs sampler over a fixed set of
 * clusters. Each cluster models each feature as a Gaussian with known precision tau and a
 * zero-mean prior of precision tau0 on its mean. parse reads the settings and creates CLUSTER_NUM
 * empty clusters. train loads the records, then for 1000 rounds resamples every record's cluster
 * with weight (size+alpha) times a leave-one-out predictive density; Cluster keeps running sums
 * and posterior means in step with each move. Every tenth round writes the model and the
 * assignments. The ASSIGNING flag hands off to UniformGaussianMixtureAssignment after copying the
 * shared settings into it.
 */
package galneTro;

import java.io.BufferedReader;
import java.io.FileReader;
import java.io.FileWriter;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

import org.apache.commons.math3.distribution.EnumeratedIntegerDistribution;
import org.apache.commons.math3.distribution.NormalDistribution;

public class UniformGaussianMixtureFinite {
	//<FLAG=>
	String flag = ""; //TRAINING|ASSIGNING
	
	//<TRAINING>
	String filename_training = "";
	String filename_testing = "";
	String filename_result = "";
	String filename_model = "";
	String filename_model_learned = "";
	String filename_assign_input = "";
	String filename_assign_output = "";
	static int FEATURE_NUM;
	static int CLUSTER_NUM;
	static int DATA_SIZE;
	
	/**
	 * tau is the per-feature data precision, tau0 the prior precision of each mean, and alpha the
	 * pseudo-count added to every cluster size when sampling.
	 */
	static double tau = 10000;
	static double tau0 = 0.01;
	static double alpha = 1.0;
	
	public class Record {
		/**
		 * -1 until the first sampling pass gives the record a cluster.
		 */
		int c; //clusterid
		double[] x;
		
		public Record() {
			this.c = -1;
		}
		
		/**
		 * ss[0] is the key, so features come from ss[1..FEATURE_NUM]; extra columns are ignored.
		 */
		public void set(String[] ss) {
			this.x = new double[FEATURE_NUM];
			for (int f=0; f<FEATURE_NUM; f++) {
				this.x[f] = Double.valueOf(ss[f+1]);
			}
		}
		
	}

	public class Data {
		String filename;
		/**
		 * A repeated key overwrites the earlier record, so the count of records can be lower than
		 * the count of lines.
		 */
		HashMap<String, Record> records = new HashMap<String,Record>();

		public Data(String filename) {
			this.filename = filename;
		}
		
		public void readData() {
			try {
				FileReader fr = new FileReader(filename);
				BufferedReader buf = new BufferedReader(fr);
				String s;
				int count = 0;
				System.out.println("Reading data...");
				while((s = buf.readLine())!=null) { //id x (y...)
					String[] ss =s.split("\t");
					// Short lines are skipped; a non-numeric field throws instead and ends
					// reading, keeping the records read so far.
					if (ss.length<FEATURE_NUM+1) {
						System.out.println("Record size is incorrect! ("+s+")");
						continue;
					}
					String key = ss[0];
					
					Record record = new Record();
					record.set(ss);
					records.put(key,record);
					
					count++;
					if (count%1000000==0)
						System.out.print("*");
					if (count%10000000==0)
						System.out.print("|");
					if (count%100000000==0)
						System.out.println();
				}
				System.out.println();
				fr.close();
			} catch (Exception e) {
				System.out.println(e);
			}

		}
	}
	
	/**
	 * sum holds the feature totals of the members, and mu the posterior mean
	 * sum*tau/(tau0+tau*size), pulled toward 0; e.g. tau=10000, tau0=0.01, size=2 and sum=4 give
	 * mu=40000/20000.01, about 2.0.
	 */
	public class Cluster {
		int c; //clusterid
		double[] sum;
		double[] mu;
		int size;
		
		public Cluster(int c) {
			this.c = c;
			sum = new double[FEATURE_NUM];
			mu = new double[FEATURE_NUM];
			for ( int f = 0; f<FEATURE_NUM; f++) {
				this.sum[f] = 0;
				this.mu[f] = 0;
			}
			size = 0;
		}
		/**
		 * Returns the log predictive density of the record, treating features as independent and
		 * summing their logs. For a member, the record's own value and count are taken out first,
		 * so the record is never scored against itself. The predictive variance is 1/tau plus the
		 * inverse of the posterior precision.
		 */
		public double getLogProbability(String key) {
			double lp = 0;
			Record record = data.records.get(key);
			if (data.records.get(key).c==c) {
				// For a sole member, size-1 is 0, so this falls back to the prior predictive; e.g.
				// tau=10000 and tau0=0.01 give sd=sqrt(0.0001+100), about 10.
				double sd_new = Math.sqrt(1/tau+1/(tau0+tau*(size-1)));
				NormalDistribution nd = new NormalDistribution(0,sd_new);
				for (int f=0; f<FEATURE_NUM; f++) {
					double mu_new = (sum[f]-record.x[f])*tau/(tau0+tau*(size-1));
					lp = lp+nd.logDensity(record.x[f]-mu_new);
				}
			} else {
				double sd_new = Math.sqrt(1/tau+1/(tau0+tau*size));
				NormalDistribution nd = new NormalDistribution(0,sd_new);
				for (int f=0; f<FEATURE_NUM; f++) {
					lp = lp+nd.logDensity(record.x[f]-mu[f]);
				}
			}
			return lp;
		}
		/**
		 * add and remove are called only together with a change of the record's c, keeping sum and
		 * size equal to the records carrying this id.
		 */
		public void add(String key) {
			this.size = this.size + 1;
			Record record = data.records.get(key);
			for (int f=0; f<FEATURE_NUM; f++) {
				sum[f] = sum[f] + record.x[f];
				mu[f] = sum[f]*tau/(tau0+tau*size);
			}
		}
		public void remove(String key) {
			this.size = this.size - 1;
			Record record = data.records.get(key);
			for (int f=0; f<FEATURE_NUM; f++) {
				sum[f] = sum[f] - record.x[f];
				mu[f] = sum[f]*tau/(tau0+tau*size);
			}
		}
	
	}
	
	HashMap<Integer,Cluster> clusters = new HashMap<Integer,Cluster>();
	Data data;
	//</TRAINING>

	public void parse(String[] args){
		for (int a = 0; a<args.length; a++) {
			String[] ss = args[a].split("=");
			if (ss[0].equalsIgnoreCase("FLAG")) {
				flag = ss[1];
			} else if (ss[0].equalsIgnoreCase("FILENAME_TRAINING")) {
				filename_training = ss[1];
			} else if (ss[0].equalsIgnoreCase("FILENAME_TESTING")) {
				filename_testing = ss[1];
			} else if (ss[0].equalsIgnoreCase("FILENAME_RESULT")) {
				filename_result = ss[1];	
			} else if (ss[0].equalsIgnoreCase("FILENAME_MODEL")) {
				filename_model = ss[1];
			} else if (ss[0].equalsIgnoreCase("FILENAME_MODEL_LEARNED")) {
				filename_model_learned = ss[1];
			} else if (ss[0].equalsIgnoreCase("FILENAME_ASSIGN_INPUT")) {
				filename_assign_input = ss[1];
			} else if (ss[0].equalsIgnoreCase("FILENAME_ASSIGN_OUTPUT")) {
				filename_assign_output = ss[1];
			} else if (ss[0].equalsIgnoreCase("FEATURE_NUM")) {
				FEATURE_NUM = Integer.valueOf(ss[1]);
			} else if (ss[0].equalsIgnoreCase("CLUSTER_NUM")) {
				CLUSTER_NUM = Integer.valueOf(ss[1]);
			} else if (ss[0].equalsIgnoreCase("TAU")) {
				tau = Double.valueOf(ss[1]);
			} else if (ss[0].equalsIgnoreCase("TAU0")) {
				tau0 = Double.valueOf(ss[1]);
			} else if (ss[0].equalsIgnoreCase("ALPHA")) {
				alpha = Double.valueOf(ss[1]);
			}
		}
		// Clusters are built only after every argument is read, because their arrays are sized by
		// FEATURE_NUM.
		for (int c=0; c<CLUSTER_NUM;c++) {
			clusters.put(c, new Cluster(c));
		}
	}
	//<TRAINING>
	public void readData(String filename) {
		data = new Data(filename);
		data.readData();
	}
	public int assign() {
		int changed_num = 0;
		int count = 0;
		// Records are visited in HashMap order, and each move updates cluster statistics at once,
		// so later records see earlier moves within the same round.
		Iterator<Map.Entry<String, Record>> it = data.records.entrySet().iterator();
		
		while(it.hasNext()) {
			Map.Entry<String, Record> entry = it.next();
			String key = entry.getKey();
			changed_num = changed_num+assign(key);
			count++;
			if (count%10000==0)
				System.out.print("*");
			if (count%100000==0)
				System.out.print("|");
			if (count%1000000==0)
				System.out.println();
		}
		return changed_num;
	}
	public int assign(String key) { //return changed number
		HashMap<Integer, Double> logProbs = new HashMap<Integer, Double>();
		int oldcluster = data.records.get(key).c;
		// Sized by CLUSTER_NUM, which matches the cluster map, because clusters are created only
		// in parse.
		int[] singletons = new int[CLUSTER_NUM];
		double[] probabilities = new double[CLUSTER_NUM];
		

		// The largest log probability is subtracted before exp, so the best cluster's factor is
		// exactly 1 and very negative log densities do not underflow to all zeros.
		double maxLogProb = -1E300;
		Iterator<Map.Entry<Integer, Cluster>> it = clusters.entrySet().iterator();
		while(it.hasNext()) {
			Map.Entry<Integer, Cluster> entry = it.next();
			int c = entry.getKey();
			Cluster cluster = entry.getValue();
			double lp = cluster.getLogProbability(key);
			logProbs.put(c, lp);
			if (lp>maxLogProb)
				maxLogProb = lp;
		}
		
		int i = 0;
		it = clusters.entrySet().iterator();
		while(it.hasNext()) {
			Map.Entry<Integer, Cluster> entry = it.next();
			int c = entry.getKey();
			Cluster cluster = entry.getValue();
			int size = cluster.size;
			// The record's own membership is taken out of its current cluster's count, matching
			// the leave-one-out density.
			if (oldcluster==c)
					size = size - 1;
			singletons[i] = c;
			// E.g. log probabilities -3 and -5, sizes 4 and 0, and alpha 1 give weights 5 and
			// exp(-2)*1, about 0.135.
			probabilities[i] = Math.exp(logProbs.get(c)-maxLogProb)*(size+alpha);
			i++;
		}
		int newcluster=-1;
		// The weights need not sum to 1, because the distribution normalizes them; if it throws,
		// the error is printed and newcluster stays -1.
		try {
			EnumeratedIntegerDistribution eid = new EnumeratedIntegerDistribution(singletons, probabilities);
			newcluster = eid.sample();
		} catch (Exception e) {
			System.out.println(e);
		}

		// On the first pass the old cluster is -1, which is not a map key, so only add runs.
		if (newcluster!=oldcluster) {
			data.records.get(key).c = newcluster;
			clusters.get(newcluster).add(key);
			
			if (clusters.containsKey(oldcluster))
				clusters.get(oldcluster).remove(key);

			return 1;
		} else
			return 0;
	}
	/**
	 * Writes one line per cluster (id, size, means), the layout that
	 * UniformGaussianMixtureAssignment.loadModel reads; the file name is filename_model as a
	 * prefix plus the feature count and the round.
	 */
	public void saveModel(int r) { //(c) (size) (mu)
		try {
			FileWriter fw = new FileWriter(filename_model+"model_"+FEATURE_NUM+"_"+r+".txt");
			Iterator<Map.Entry<Integer, Cluster>> it = clusters.entrySet().iterator();
			while(it.hasNext()) {
				Map.Entry<Integer, Cluster> entry = it.next();
				Cluster cluster  = entry.getValue();
				fw.write(cluster.c+"");
				fw.write("\t"+cluster.size);
				for (int f=0; f<FEATURE_NUM; f++) {
					fw.write("\t"+cluster.mu[f]);
				}
				fw.write("\n");
			}
			fw.close();			
		} catch (Exception e) {
			System.out.println(e);
		}
	}
	public void loadModel() {} //(c) (size) (mu)
	/**
	 * Writes the cluster id and then the record key, one record per line.
	 */
	public void outputResult(int r) { //clusterid key
		try {
			FileWriter fw = new FileWriter(filename_result+"output_"+FEATURE_NUM+"_"+r+".txt");
			Iterator<Map.Entry<String, Record>> it = data.records.entrySet().iterator();
			while(it.hasNext()) {
				Map.Entry<String, Record> entry = it.next();
				String key = entry.getKey();
				Record record = entry.getValue();
				fw.write(record.c+"\t"+key+"\n");
			}
			fw.close();			
		} catch (Exception e) {
			System.out.println(e);
		}
	}
	
	public void train() {
		readData(filename_training);
		
		// Always runs exactly 1000 rounds with no convergence stop; snapshots are written at
		// rounds 0, 10, ..., 990. The cluster count printed stays CLUSTER_NUM.
		for (int r=0; r<1000; r++) {
			System.out.print("Round "+r+": ");
			int changed_num = assign();
			
			System.out.print("Changed number="+changed_num+"; ");
			System.out.print("Cluster number="+clusters.size());
			System.out.println();
			if (r%10==0) {
				this.saveModel(r);
				this.outputResult(r);
			}
		}
		System.out.println("Training End!");
	}
	//</TRAINING>
	
	//<ASSIGNING>
	public void assigning() {
		// The assignment class has its own statics, so FEATURE_NUM and tau must be copied across;
		// the learned model file is the one read.
		UniformGaussianMixtureAssignment assignment = new UniformGaussianMixtureAssignment();
		assignment.filename_model = filename_model_learned;
		assignment.filename_assign_input = filename_assign_input;
		assignment.filename_assign_output = filename_assign_output;
		UniformGaussianMixtureAssignment.FEATURE_NUM = FEATURE_NUM;
		UniformGaussianMixtureAssignment.tau = tau;
		assignment.assigning();
	}
	//</ASSIGNING>


	public static void main(String[] args){

		UniformGaussianMixtureFinite mm = new UniformGaussianMixtureFinite();
		mm.parse(args);
		
		// Any other flag, or none, does nothing after parse.
		if (mm.flag.equalsIgnoreCase("TRAINING")) {
			mm.train();
		} else if (mm.flag.equalsIgnoreCase("ASSIGNING")) {
			mm.assigning();
		}

	}
}
