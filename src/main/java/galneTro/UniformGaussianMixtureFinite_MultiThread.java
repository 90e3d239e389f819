/*
 * Fits a mixture of CLUSTER_NUM Gaussian clusters to tab-separated feature vectors by Gibbs-style
 * sampling, or hands a learned model to UniformGaussianMixtureAssignment. parse must run first,
 * because it fills the static sizes and creates the empty clusters that every later step reads.
 * Training reads records into THREAD_NUM partitions and then, each round, starts one Sampler per
 * partition to redraw its records' clusters. All threads share the Model's clusters, whose sums,
 * sizes and means change only through the synchronized Model.change. Every tenth round writes
 * cluster means and per-partition labels to files.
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

public class UniformGaussianMixtureFinite_MultiThread {
	String flag = "";
	String filename_training = "";
	String filename_testing = "";
	String filename_result = "";
	String filename_model = "";
	String filename_model_learned = "";
	String filename_assign_input = "";
	String filename_assign_output = "";
	
	/**
	 * Set by parse and read by Record, Cluster and the samplers, so they must be parsed before
	 * readData runs.
	 */
	static int FEATURE_NUM;
	static int CLUSTER_NUM;
	static int DATA_SIZE;
	/**
	 * tau is each feature's precision around its cluster mean, tau0 the precision of the zero-mean
	 * prior on that mean, and alpha is added to every cluster size when weighting a draw.
	 */
	static double tau = 10000;
	static double tau0 = 1e-2;
	static double alpha = 1;
	static int THREAD_NUM;
	
	public class Record{
		/**
		 * -1 means the record is in no cluster yet, which holds until its first sampling.
		 */
		int c = -1;
		double[] x;
		/**
		 * ss[0] is the key, so features come from ss[1] to ss[FEATURE_NUM] and any extra fields
		 * are ignored.
		 */
		public void set(String[] ss){
			x = new double[FEATURE_NUM];
			for(int f=0; f<FEATURE_NUM; f++){
				x[f] = Double.valueOf(ss[f+1]);
			}
		}
	}
	public class Data{
		/**
		 * One map per thread; the Sampler with index t reads and labels only records[t].
		 */
		HashMap<String, Record>[] records;
		public void readData(){
			records = new HashMap[THREAD_NUM];
			for(int t=0; t<THREAD_NUM; t++)
				records[t] = new HashMap<>();
			try{
				FileReader fr = new FileReader(filename_training);
				BufferedReader buf = new BufferedReader(fr);
				String s;
				int count = 0;
				System.out.println("Reading data...");
				while((s=buf.readLine())!=null){
					String[] ss = s.split("\t");
					// Short lines are skipped without advancing count, so they do not shift the
					// partitioning.
					if(ss.length<FEATURE_NUM+1){
						System.out.println("Record size is incorrect! ("+s+")");
						continue;
					}
					String key = ss[0];
					Record record = new Record();
					record.set(ss);
					// Round-robin split: with THREAD_NUM=3, the 1st, 4th and 7th valid lines go to
					// partition 0, and put replaces any record with the same key in that
					// partition.
					int t = count%THREAD_NUM;
					records[t].put(key, record);
					
					count++;
					if(count%1000000==0) System.out.print("*");
					if(count%10000000==0) System.out.print("|");
					if(count%100000000==0) System.out.println();
				}
				System.out.println();
				fr.close();
			}catch(Exception e){
				System.out.println(e);
			}
		}
	}
	
	public class Cluster{
		int c;
		/**
		 * sum is the per-feature total of member records and size their count.
		 */
		double[] sum;
		double[] mu;//update only when sum is changed
		int size;
		public Cluster(int c){
			this.c = c;
			sum = new double[FEATURE_NUM];
			mu = new double[FEATURE_NUM];
			for(int f=0; f<FEATURE_NUM; f++) {
				sum[f] = 0;
				mu[f] = 0;
			}
			size = 0;
		}
		/**
		 * Returns the log predictive density of the record, with features as independent normals
		 * of equal spread; a member record has its own share taken out of sum and size first, so
		 * it is scored as if removed.
		 */
		public double getLogProbability(int thread, String key){
			double lp = 0;
			Record record = data.records[thread].get(key);
			if(data.records[thread].get(key).c==c){
				// The spread combines observation variance 1/tau with the variance of the mean's
				// posterior, 1/(tau0+tau*n).
				double sd_new = Math.sqrt(1.0/tau+1.0/(tau0+tau*(size-1)));
				NormalDistribution nd = new NormalDistribution(0, sd_new);
				for(int f=0; f<FEATURE_NUM; f++){
					// Example: sum=7, x=1, size=3, tau=10000 and tau0=0.01 give 6*10000/20000.01,
					// about 3, the mean of the other two members.
					double mu_new = (sum[f]-record.x[f])*tau/(tau0+tau*(size-1));
					lp += nd.logDensity(record.x[f]-mu_new);
				}
				return lp;
			}else{
				double sd_new = Math.sqrt(1.0/tau+1.0/(tau0+tau*size));
				NormalDistribution nd = new NormalDistribution(0, sd_new);
				for(int f=0; f<FEATURE_NUM; f++){
					lp += nd.logDensity(record.x[f]-mu[f]);
				}
				return lp;
			}	
		}
		public void add(int thread, String key){
			size++;
			Record record = data.records[thread].get(key);
			for(int f=0; f<FEATURE_NUM; f++){
				sum[f] += record.x[f];
				// mu is the posterior mean under a zero prior mean: sum=6, size=3, tau=10000 and
				// tau0=0.01 give 60000/30000.01, about 2; size is updated first so mu uses the new
				// count.
				mu[f] = sum[f]*tau/(tau0+tau*size);
			}
		}
		public void remove(int thread, String key){
			size--;
			Record record = data.records[thread].get(key);
			for(int f=0; f<FEATURE_NUM; f++){
				sum[f] -= record.x[f];
				mu[f] = sum[f]*tau/(tau0+tau*size);
			}
		}	
	}
	public class Model{
		HashMap<Integer, Cluster> clusters;
		public Model(){
			clusters = new HashMap<>();
		}
		/**
		 * Synchronized so concurrent samplers update sums and sizes one at a time; an unknown new
		 * cluster changes nothing, and an old cluster of -1 is not in the map, so a first
		 * assignment only adds.
		 */
		public synchronized void change(int thread, String key, int oldcluster, int newcluster){
			if(clusters.containsKey(newcluster)==false) return;
			
			clusters.get(newcluster).add(thread, key);
			if(clusters.containsKey(oldcluster)) clusters.get(oldcluster).remove(thread, key);
		}
	}
	Model model;
	Data data;
	public UniformGaussianMixtureFinite_MultiThread(){
		model = new Model();
	}
	
	/**
	 * Each argument is KEY=VALUE with a case-insensitive key, and unknown keys are ignored.
	 */
	public void parse(String[] args){
		//TRAINING/ASSIGNING			FLAG
		//FILENAME_TRAINING
		//FILENAME_TESTING 
		//FILENAME_RESULT 
		//FILENAME_MODEL 
		for(int i=0; i<args.length; i++){
			String[] ss = args[i].split("=");
			if(ss[0].equalsIgnoreCase("FLAG")){
				flag = ss[1];
			}else if(ss[0].equalsIgnoreCase("FILENAME_TRAINING")){
				filename_training = ss[1];
			}else if(ss[0].equalsIgnoreCase("FILENAME_TESTING")){
				filename_testing = ss[1];
			}else if(ss[0].equalsIgnoreCase("FILENAME_RESULT")){
				filename_result = ss[1];
			}else if(ss[0].equalsIgnoreCase("FILENAME_MODEL")){
				filename_model = ss[1];
			}else if(ss[0].equalsIgnoreCase("FILENAME_MODEL_LEARNED")){
				filename_model_learned = ss[1];
			}else if(ss[0].equalsIgnoreCase("FILENAME_ASSIGN_INPUT")){
				filename_assign_input = ss[1];
			}else if(ss[0].equalsIgnoreCase("FILENAME_ASSIGN_OUTPUT")){
				filename_assign_output = ss[1];
			}else if(ss[0].equalsIgnoreCase("FEATURE_NUM")){
				FEATURE_NUM = Integer.valueOf(ss[1]);
			}else if(ss[0].equalsIgnoreCase("CLUSTER_NUM")){
				CLUSTER_NUM = Integer.valueOf(ss[1]);
			}else if(ss[0].equalsIgnoreCase("TAU")){
				tau = Double.valueOf(ss[1]);
			}else if(ss[0].equalsIgnoreCase("TAU0")){
				tau0 = Double.valueOf(ss[1]);
			}else if(ss[0].equalsIgnoreCase("ALPHA")){
				alpha = Double.valueOf(ss[1]);
			}else if(ss[0].equalsIgnoreCase("THREAD_NUM")){
				THREAD_NUM= Integer.valueOf(ss[1]);
			}
		}
		// Clusters are built after all arguments are read, so FEATURE_NUM sizes their arrays
		// whatever the argument order; ids run from 0 to CLUSTER_NUM-1.
		for(int c=0; c<CLUSTER_NUM; c++){
			model.clusters.put(c, new Cluster(c));
		}
	}
	
	public void readData(){
		data = new Data();
		data.readData();
	}
	
	public class Sampler implements Runnable{
		int round, thread;
		public Sampler(int round, int thread){
			this.round = round;
			this.thread = thread;
		}
		public void run(){
			System.out.println("[Round"+round+"] Thread "+thread+" is started.");
				
			int changed_num = 0, count = 0;
			Iterator<Map.Entry<String, Record>> it = data.records[thread].entrySet().iterator();
			while(it.hasNext()){
				Map.Entry<String, Record> entry = it.next();
				String key = entry.getKey();
				
				// assign returns 1 when the record moved, so changed_num counts this round's
				// moves.
				changed_num += assign(key);
				
				count++;
				if(count%10000==0) System.out.print("*");
				if(count%100000==0) System.out.print("|");
				if(count%1000000==0) System.out.println();
			}
			System.out.println("[Round"+round+"] Thread "+thread+" finished ("+changed_num+").");
		}
	
		/**
		 * Scores every cluster, turns the scores into weights, samples one id and, if it differs,
		 * relabels the record and updates the shared clusters.
		 */
		public int assign(String key){
			HashMap<Integer, Double> logProbs = new HashMap<>();
			int oldcluster = data.records[thread].get(key).c;
			int[] singletons = new int[CLUSTER_NUM];
			double[] probabilities = new double[CLUSTER_NUM];
			double maxLogProb = -1e300;
			Iterator<Map.Entry<Integer, Cluster>> it = model.clusters.entrySet().iterator();
		    while (it.hasNext()) {
		        Map.Entry<Integer, Cluster> entry = it.next();
		        int c = entry.getKey();
		        Cluster cluster = entry.getValue();
				
		        double lp = cluster.getLogProbability(thread, key);
		       
				logProbs.put(c, lp);
				if(lp>maxLogProb) maxLogProb=lp;
		    }
		    
		    int i=0;
		    it = model.clusters.entrySet().iterator();
		    //note that model.clusters can be changed among many threads
		    while (it.hasNext()) {
		        Map.Entry<Integer, Cluster> entry = it.next();
		        int c = entry.getKey();
		        Cluster cluster = entry.getValue();
		        
		        int size = cluster.size;
		        // The record's own cluster is weighted by its size without the record, matching
		        // how getLogProbability scored it.
		        if(oldcluster==c) size--;
		        
		        singletons[i] = c;
		        // Subtracting maxLogProb keeps exp from underflowing: log scores -1000 and -1002
		        // with sizes 4 and 9 and alpha 1 give weights 5 and about 1.35.
		        probabilities[i] = Math.exp(logProbs.get(c)-maxLogProb)*(size+alpha);
		        i++;
			}
		    int newcluster=-1;
		    try{
				// The distribution normalises the weights itself; if it fails, the error is
				// printed and newcluster stays -1.
				EnumeratedIntegerDistribution eid = new EnumeratedIntegerDistribution(singletons, probabilities); 
			    newcluster = eid.sample();
			}catch(Exception e){
				System.out.println(e);
			}
		    
		    if(newcluster!=oldcluster){
				data.records[thread].get(key).c = newcluster;
				model.change(thread, key, oldcluster, newcluster);
		    	return 1;
		    }
		    return 0;
		}
	}
	public void sampling(int round){
		// Joining every thread means a round ends only when all partitions have been swept.
		Thread[] threads = new Thread[THREAD_NUM];
		for(int t=0; t<THREAD_NUM; t++){
			threads[t] = new Thread(new Sampler(round, t));
			threads[t].start();
		}
		try{
			for(int i=0; i<THREAD_NUM; i++) threads[i].join();
		}catch(InterruptedException e){
			System.out.println(e);
		}
	}
	
	//save each cluster's id, size and mean, one line per cluster
	public void saveModel(int round){
		try{
			// The FILENAME_MODEL prefix is followed by the feature count and round, so each saved
			// round gets its own file.
			FileWriter fw = new FileWriter(filename_model+"model_"+FEATURE_NUM+"_"+round+".txt");
			
			Iterator<Map.Entry<Integer, Cluster>> it = model.clusters.entrySet().iterator();
		    while (it.hasNext()) {
		        Map.Entry<Integer, Cluster> entry = it.next();
		        
		        Cluster cluster = entry.getValue();
		        
		        fw.write(""+cluster.c);
		        fw.write("\t"+cluster.size);
		        for(int f=0; f<FEATURE_NUM; f++){
		        	fw.write("\t"+cluster.mu[f]);
		        }
		        fw.write("\n");
			}
			fw.close();
		}catch(Exception e){
			System.out.println(e);
		}
	}
	public void loadModel(){
		
	}
	
	public void outputResult(int round, int thread){
		try{
			// One file per partition, each line holding a record's cluster id and key.
			FileWriter fw = new FileWriter(filename_result+"output_"+FEATURE_NUM+"_"+round+"_"+thread+".txt");
			
			Iterator<Map.Entry<String, Record>> it = data.records[thread].entrySet().iterator();
		    while (it.hasNext()) {
		        Map.Entry<String, Record> entry = it.next();
		        
		        String key = entry.getKey();
		        Record record = entry.getValue();
		        
		        fw.write(""+record.c+"\t"+key+"\n");
			}
			fw.close();
		}catch(Exception e){
			System.out.println(e);
		}
	}
	public void train(){	
		readData();
		
		for(int r=0; r<1000; r++){
			System.out.print("Round "+r+": ");
			sampling(r);
			System.out.print("Cluster number="+model.clusters.size());
			System.out.println();
			
			// Rounds 0, 10, 20 and so on save the model and every partition's labels, each after
			// that round's sweep.
			if(r%10==0){
				saveModel(r);
				for(int t=0; t<THREAD_NUM; t++) outputResult(r,t);
			}
		}
		System.out.println("Training End!");
	}
	
	/**
	 * Copies the learned-model path, the input and output paths, FEATURE_NUM and tau into
	 * UniformGaussianMixtureAssignment and runs its assigning.
	 */
	public void assigning(){
		UniformGaussianMixtureAssignment assignment = new UniformGaussianMixtureAssignment();
		assignment.filename_model = filename_model_learned;
		assignment.filename_assign_input = filename_assign_input;
		assignment.filename_assign_output = filename_assign_output;
		UniformGaussianMixtureAssignment.FEATURE_NUM = FEATURE_NUM;
		UniformGaussianMixtureAssignment.tau = tau;
		assignment.assigning();
	}
	
	public static void main(String[] args){
		UniformGaussianMixtureFinite_MultiThread mm = new UniformGaussianMixtureFinite_MultiThread();
		mm.parse(args);
		// Any other FLAG value parses the arguments and does nothing more.
		if(mm.flag.equalsIgnoreCase("TRAINING")){
			mm.train();
		}else if(mm.flag.equalsIgnoreCase("ASSIGNING")){
			mm.assigning();
		}
	}
}
