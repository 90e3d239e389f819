/*
 * Clusters tab-separated numeric records with a Gibbs sampler for a mixture of Gaussians whose
 * number of clusters grows and shrinks as records move. Each record is moved to an existing
 * cluster with weight size times predictive density, or to a fresh cluster with weight alpha times
 * prior predictive density. run parses key=value arguments, reads records round-robin into
 * THREAD_NUM maps, then runs 1000 rounds that each start one Sampler thread per map and join them
 * all. The records maps are split per thread, while the cluster map is shared and is changed only
 * under the model's lock; parse must come first because it sets FEATURE_NUM, THREAD_NUM and
 * normal_new.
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

public class UniformGaussianMixtureInfinite_MultiThread {
	String flag = "";
	String filename_training = "";
	String filename_testing = "";
	String filename_result = "";
	String filename_model = "";
	static int FEATURE_NUM;
	static int DATA_SIZE;
	/**
	 * Going by the formulas below, tau is the per-feature precision of a record around its cluster
	 * mean, tau0 the precision of a zero-centred prior on that mean, and alpha the weight given to
	 * opening a new cluster.
	 */
	static double tau = 10000;
	static double tau0 = 0.01;
	static double alpha = 1;
	static int THREAD_NUM;
	
	Data data;
	
	public class Record {
		/**
		 * -1 marks a record not yet in any cluster, so its first change only adds it and never
		 * removes it.
		 */
		int c = -1;
		double[] x;
		
		public void set(String[] ss) {
			x = new double[FEATURE_NUM];
			for (int f = 0; f < FEATURE_NUM; f++) {
				// Column 0 holds the key, so features start at column 1; columns beyond
				// FEATURE_NUM+1 are ignored.
				x[f] = Double.valueOf(ss[f+1]);
			}
		}
	}
	
	public class Data {
		@SuppressWarnings("unchecked")
		HashMap<String, Record>[] records;
		
		public void readData() {
			// read data, spreading records over the threads round-robin
			records = new HashMap[THREAD_NUM];
			for (int t = 0; t < THREAD_NUM; t++) records[t] = new HashMap<String, Record>();
			// Any exception is printed and stops reading, but records already stored are kept.
			try {
				FileReader fr = new FileReader(filename_training);
				BufferedReader buf = new BufferedReader(fr);
				String s;
				int count = 0;
				System.out.println("Reading data...");
				while ((s = buf.readLine()) != null) {
					String[] ss = s.split("\t");
					if (ss.length < FEATURE_NUM+1) { System.out.println("Record size is incorrect! ("+s+")"); continue; }
					String key = ss[0];
					Record record = new Record();
					record.set(ss);
					// Round-robin split, e.g. with THREAD_NUM 2 the sixth record (count 5) goes to
					// map 1; a repeated key replaces the earlier record only if both land in the
					// same map.
					int t = count % THREAD_NUM;
					records[t].put(key, record);
					count++;
					if (count % 1000000 == 0) System.out.print("*");
					if (count % 10000000 == 0) System.out.print("|");
					if (count % 100000000 == 0) System.out.println();
				}
				System.out.println();
				fr.close();
			} catch(Exception e) { System.out.println(e); }
		}
	}
	
	/**
	 * Keeps sufficient statistics for one cluster: the feature sums, the member count and the
	 * posterior mean sum*tau/(tau0+tau*size), recomputed on every add or remove.
	 */
	public class Cluster {
		int c;
		double[] sum;
		double[] mu;
		int size;
		
		public Cluster(int c) {
			this.c = c;
			sum = new double[FEATURE_NUM];
			mu = new double[FEATURE_NUM];
			for (int f = 0; f < FEATURE_NUM; f++) {
				sum[f] = 0;
				mu[f] = 0;
			}
			size = 0;
		}
		public double getLogProbability(int thread, String key) {
			double lp = 0;
			Record record = data.records[thread].get(key);
			// A record already in this cluster is scored against the cluster without itself, e.g.
			// tau=1, tau0=1, size=3, sum=6, x=2 gives mu_new=4/3 and sd=sqrt(1+1/3); at size 1
			// this equals the new-cluster density.
			if (data.records[thread].get(key).c==c) {
				// remove
				double sd_new = Math.sqrt(1/tau+1/(tau0+tau*(size-1)));
				NormalDistribution nd = new NormalDistribution(0, sd_new);
				for (int f = 0; f < FEATURE_NUM; f++) {
					double mu_new = (sum[f]-record.x[f])*tau/(tau0+tau*(size-1));
					lp += nd.logDensity(record.x[f]-mu_new);
				}
			} else {
				// add
				double sd_new = Math.sqrt(1/tau+1/(tau0+tau*size));
				NormalDistribution nd = new NormalDistribution(0, sd_new);
				for (int f = 0; f < FEATURE_NUM; f++) {
					lp += nd.logDensity(record.x[f]-mu[f]);
				}
			}
			return lp;
		}
		public void add(int thread, String key) {
			size++;
			Record record = data.records[thread].get(key);
			for (int f = 0; f < FEATURE_NUM; f++) {
				sum[f] += record.x[f];
				// Rebuilds the mean for the new size, so mu stays consistent with sum after each
				// call.
				mu[f] = sum[f]*tau/(tau0+tau*size);
			}
		}
		public void remove(int thread, String key) {
			size--;
			Record record = data.records[thread].get(key);
			for (int f = 0; f < FEATURE_NUM; f++) {
				sum[f] -= record.x[f];
				mu[f] = sum[f]*tau/(tau0+tau*size);
			}
		}
	}
	
	public class Model {
		HashMap<Integer, Cluster> clusters;
		
		public Model() {
			clusters = new HashMap<Integer, Cluster>();
		}
		
		/**
		 * Called only when the clusters differ; an emptied cluster is dropped so its id can be
		 * reused by the smallest-free-id search in sample.
		 */
		public synchronized void change(int thread, String key, int oldcluster, int newcluster) {
			// add
			if (!clusters.containsKey(newcluster)) clusters.put(newcluster, new Cluster(newcluster));
			clusters.get(newcluster).add(thread, key);
			// remove
			if (clusters.containsKey(oldcluster)) {
				clusters.get(oldcluster).remove(thread, key);
				if (clusters.get(oldcluster).size == 0) clusters.remove(oldcluster);
			}
		}
	}
	
	Model model;

	public UniformGaussianMixtureInfinite_MultiThread() {
		model = new Model();
	}

	
	public void parse(String[] args) {
		for (int a = 0; a < args.length; a++) {
			String[] ss = args[a].split("=");
			if (ss[0].equalsIgnoreCase("FLAG")) flag = ss[1]; else
			if (ss[0].equalsIgnoreCase("FILENAME_TRAINING")) filename_training = ss[1]; else
			if (ss[0].equalsIgnoreCase("FILENAME_TESTING")) filename_testing = ss[1]; else
			if (ss[0].equalsIgnoreCase("FILENAME_RESULT")) filename_result = ss[1]; else
			if (ss[0].equalsIgnoreCase("FILENAME_MODEL")) filename_model = ss[1]; else
			if (ss[0].equalsIgnoreCase("FEATURE_NUM")) FEATURE_NUM = Integer.valueOf(ss[1]); else
			if (ss[0].equalsIgnoreCase("TAU")) tau = Double.valueOf(ss[1]); else
			if (ss[0].equalsIgnoreCase("TAU0")) tau0 = Double.valueOf(ss[1]); else
			if (ss[0].equalsIgnoreCase("ALPHA")) alpha = Double.valueOf(ss[1]); else
			if (ss[0].equalsIgnoreCase("THREAD_NUM")) THREAD_NUM = Integer.valueOf(ss[1]);
		}
		// Prior predictive for an empty cluster: mean 0 with variance 1/tau0+1/tau; it depends on
		// tau and tau0, so it is built after all arguments are read.
		normal_new = new NormalDistribution(0, Math.sqrt(1/tau0+1/tau));
	}
	
	public void readData() {
		data = new Data();
		data.readData();
	}
	
	static NormalDistribution normal_new;
	/**
	 * Features are scored independently, so the log density is a sum over features.
	 */
	public static double getLogProbability_new(double[] x) {
		double lp = 0;
		for (int f = 0; f < FEATURE_NUM; f++) {
			lp += normal_new.logDensity(x[f]);
		}
		return lp;
	}

	public class Sampler implements Runnable {
		int round;
		/**
		 * Selects the records map this thread owns; other threads never iterate it.
		 */
		int thread;
		
		public Sampler(int r, int t) {
			round = r;
			thread = t;
		}
		@Override
		public void run() {
			System.out.println("[Round"+round+"] Thread "+thread+" is started.");
			int changed_num = 0;
			int count = 0;
			Iterator<Map.Entry<String, Record>> it = data.records[thread].entrySet().iterator();
			while( it.hasNext() ){
				Map.Entry<String, Record> entry = it.next();
				String key = entry.getKey();
				int diff;
				// sample reads the shared cluster map, which change updates: both hold the model's lock
				synchronized (model) { diff = sample(key); }
				changed_num += diff;
				count++;
				if (count % 10000 == 0) System.out.print("*");
				if (count % 100000 == 0) {
					 System.out.print(" "+model.clusters.size()+" ");
					 System.out.print("|");
				}
				if (count % 1000000 == 0) System.out.println();
			}
			System.out.println("[Round"+round+"] Thread "+thread+" finished ("+changed_num+").");
		}
		
		/**
		 * Returns 1 if the record changed cluster and 0 otherwise; the caller holds the model's
		 * lock, so the cluster map stays fixed while weights are built.
		 */
		public int sample(String key) {
			// calculate clusters' log probabilities
			HashMap<Integer, Double> logProbs = new HashMap<Integer, Double>();
			double logProb_new = 0;
			int oldcluster = data.records[thread].get(key).c;
			// One slot per existing cluster plus a last slot for a new cluster.
			int[] singletons = new int[model.clusters.size() + 1];
			double[] probabilities = new double[model.clusters.size() + 1];
			// the last slot holds the smallest unused cluster id
			for (int i = 0; i < model.clusters.size() + 1; i++) {
				if (!model.clusters.containsKey(i)) {
					singletons[model.clusters.size()] = i;
					break;
				}
			}
			logProb_new = getLogProbability_new(data.records[thread].get(key).x);
			// The largest log probability is subtracted before exp so the biggest weight is 1 and
			// nothing underflows to all zeros.
			double maxLogProb = logProb_new;
			Iterator<Map.Entry<Integer, Cluster>> it = model.clusters.entrySet().iterator();
			while( it.hasNext() ){
				Map.Entry<Integer, Cluster> entry = it.next();
				int c = entry.getKey();
				Cluster cluster = entry.getValue();
				double lp = cluster.getLogProbability(thread, key);
				logProbs.put(c, lp);
				if (lp > maxLogProb) maxLogProb = lp;
			}
			// calculate new probabilities
			int i = 0;
			probabilities[model.clusters.size()] = Math.exp(logProb_new-maxLogProb) * alpha;
			it = model.clusters.entrySet().iterator();
			while( it.hasNext() ){
				Map.Entry<Integer, Cluster> entry = it.next();
				int c = entry.getKey();
				Cluster cluster = entry.getValue();
				int size = cluster.size;
				// Leave-one-out count that matches the leave-one-out density; a record alone in
				// its cluster gives that cluster weight 0.
				if (oldcluster==c) size--;
				singletons[i] = c;
				probabilities[i] = Math.exp(logProbs.get(c)-maxLogProb) * size;
				i++;
			}
			// sampling
			int newcluster = -1;
			try {
				// The distribution normalises the weights itself, so they need not sum to one.
				EnumeratedIntegerDistribution eid = new EnumeratedIntegerDistribution(singletons, probabilities);
				newcluster = eid.sample();
			} catch(Exception e) { System.out.println(e); }
			// a record alone in its cluster that samples a new cluster stays where it is
			if ((newcluster==singletons[model.clusters.size()])&&(oldcluster!=-1)&&(model.clusters.get(oldcluster).size==1)) newcluster = oldcluster;
			// replace
			if (newcluster != oldcluster) {
				model.change(thread, key, oldcluster, newcluster);
				// Updated after the model so the record's c and the cluster statistics agree
				// before the lock is released.
				data.records[thread].get(key).c = newcluster;
				return 1;
			} else {
				return 0;
			}
		}
	}
	public void sampling(int round) {
		Thread[] threads = new Thread[THREAD_NUM];
		for (int t = 0; t < THREAD_NUM; t++) {
			threads[t] = new Thread(new Sampler(round, t));
			threads[t].start();
		}
		try {
			for (int i = 0; i < THREAD_NUM; i++) {
				// Joining every thread ensures the next round and the saved files see all of this
				// round's moves.
				threads[i].join();
			}
		} catch (InterruptedException e) { System.out.println(e); }
	}
	public void saveModel(int r) {
		try {
			// filename_model is used as a prefix; each line holds cluster id, size and mean per
			// feature, tab-separated.
			FileWriter fw = new FileWriter(filename_model+"model_"+FEATURE_NUM+"_"+r+".txt");
			Iterator<Map.Entry<Integer, Cluster>> it = model.clusters.entrySet().iterator();
			while( it.hasNext() ){
				Map.Entry<Integer, Cluster> entry = it.next();
				Cluster cluster = entry.getValue();
				fw.write(cluster.c+"");
				fw.write("\t"+cluster.size);
				for (int f = 0; f < FEATURE_NUM; f++) {
					fw.write("\t"+cluster.mu[f]);
				}
				fw.write("\n");
			}
			fw.close();
		} catch(Exception e) { System.out.println(e); }
	}
	public void outputResult(int r) {
		try {
			FileWriter fw = new FileWriter(filename_result+"output_"+FEATURE_NUM+"_"+r+".txt");
			for (int t = 0; t < THREAD_NUM; t++) {
				Iterator<Map.Entry<String, Record>> it = data.records[t].entrySet().iterator();
				while( it.hasNext() ){
					Map.Entry<String, Record> entry = it.next();
					String key = entry.getKey();
					Record record = entry.getValue();
					// One line per record: cluster id, then key.
					fw.write(record.c+"\t"+key+"\n");
				}
			}
			fw.close();
		} catch(Exception e) { System.out.println(e); }
	}

	public void train() {
		// Runs a fixed 1000 rounds and saves model and assignments at rounds 0, 10, …, 990.
		for (int r = 0; r < 1000; r++) {
			System.out.print("Round "+r+": ");
			sampling(r);
			System.out.print("Cluster number="+model.clusters.size());
			System.out.println();
			if (r % 10 == 0) {
				saveModel(r);
				outputResult(r);
			}
		}
	}

	public void run(String[] args) {
		parse(args);
		readData();
		train();
		System.out.println("End!");
	}

	public static void main(String[] args) {
		UniformGaussianMixtureInfinite_MultiThread mm = new UniformGaussianMixtureInfinite_MultiThread();
		mm.run(args);

	}

}
