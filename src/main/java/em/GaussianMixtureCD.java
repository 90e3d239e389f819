/*
 * Fits a mixture of clusters to CSV records by repeated EM passes over a file: each cluster scores
 * a record as a multivariate normal density over the columns in MAPPING_C times a two-outcome
 * categorical probability for the column in MAPPING_D1. countSize must run before any EStep,
 * because it sets DATA_SIZE and the per-column min and max used to rescale continuous values.
 * EStep streams the file and adds each record's weighted contributions to every cluster's work
 * area. MStep then turns those sums into new weights, means, covariances and smoothed counts, and
 * rebuilds the distributions. train repeats this each round and saves the parameters to a
 * per-round log, which loadClusters reads back to resume.
 */
package em;

import java.io.BufferedReader;
import java.io.FileReader;
import java.io.FileWriter;
import java.util.HashMap;
import java.util.HashSet;

import org.apache.commons.math3.distribution.EnumeratedIntegerDistribution;
import org.apache.commons.math3.distribution.MultivariateNormalDistribution;
import org.apache.commons.math3.distribution.UniformRealDistribution;
import org.apache.commons.math3.linear.Array2DRowRealMatrix;
import org.apache.commons.math3.linear.EigenDecomposition;
import org.apache.commons.math3.linear.RealMatrix;

//EM Algorithm for Mixture Models with 
//<Spherical/ellipsoid> Gaussian Model for Coutinuous Features and Multinomial Model for Discrete with a conjugate Dirichlet Prior.
public class GaussianMixtureCD {
	
	//Store the data files.
	String pathname,filename,filenamew;
	
	int[] MAPPING_C={3,5,6};	//input: index of attributes that are viewed as continuous.
	int[] MAPPING_D1={2};			//input: index of attributes that are viewed as discrete.
	double PRIOR_D1=0.0125;	//input: Prior count of multinomial model.
	
	int FEATURE_C_NUM;		//out.
	/**
	 * Must equal the length of Cluster.singletons and the size of each INDEXES mapping, since
	 * discrete codes index counts and probabilities directly.
	 */
	int FEATURE_D1_NUM=2;	//out.
	int CLUSTER_NUM;		//input
	
	int DATA_SIZE;			//out
	
	Cluster[] clusters;
	
	/**
	 * Holds one component's parameters plus a work area (Nk, sum_mu, sum_sigma, counts) that EStep
	 * fills and the update methods consume.
	 */
	class Cluster{
		double alpha=0;
		double[] mu;
		double[][] sigma;
		MultivariateNormalDistribution normal;
		int[] singletons={0,1};
		double[] probabilities;
		EnumeratedIntegerDistribution multi;
		
		double Nk;
		double[] sum_mu;
		double[][] sum_sigma;
		double[] counts;
		
		/**
		 * Reads FEATURE_C_NUM, FEATURE_D1_NUM and CLUSTER_NUM from the outer object, so those must
		 * be set before any Cluster is built. Means start uniform in [0,1] and the diagonal
		 * variance starts at 1E10, so the first densities are almost flat. Counts are still zero,
		 * so both categories start at the prior alone.
		 */
		public Cluster(){
			mu=new double[FEATURE_C_NUM];
			sigma=new double[FEATURE_C_NUM][FEATURE_C_NUM];
			normal=null;
			
			probabilities=new double[FEATURE_D1_NUM];
			multi=null;
			
			Nk=0;
			sum_mu=new double[FEATURE_C_NUM];
			sum_sigma=new double[FEATURE_C_NUM][FEATURE_C_NUM];
			counts=new double[FEATURE_D1_NUM];
			
			UniformRealDistribution uniform=new UniformRealDistribution();
			for(int f=0;f<FEATURE_C_NUM;f++){
				alpha=(double)1/(double)CLUSTER_NUM;
				mu[f]=uniform.sample();
				sigma[f][f]=1E10;
			}
			for(int f=0;f<FEATURE_D1_NUM;f++){
				probabilities[f]=counts[f]+PRIOR_D1;
			}
			updateDistribution();
		}
		
		public void initWorkArea(){
			Nk=0;
			for(int f=0;f<FEATURE_C_NUM;f++){
				sum_mu[f]=0;
				for(int f2=0;f2<FEATURE_C_NUM;f2++){
					sum_sigma[f][f2]=0;
				}
			}
			for(int f=0;f<FEATURE_D1_NUM;f++){
				counts[f]=0;
			}
		}
		
		/**
		 * Only y[0] is used, matching the single discrete column.
		 */
		public double getDensity(double[] x,int[] y){
			double prob=normal.density(x);
			prob=prob*multi.probability(y[0]);
			return prob;
		}
		
		public void updateAlpha(){
			// DATA_SIZE counts every record countSize parsed, while Nk sums only records EStep
			// kept.
			alpha=Nk/DATA_SIZE;
		}
		
		public void updateMu(){
			for(int f=0;f<FEATURE_C_NUM;f++){
				mu[f]=sum_mu[f]/Nk;
			}
		}
		
		public void updateSigma(){
			for(int f=0;f<FEATURE_C_NUM;f++){
				for(int f2=f;f2<FEATURE_C_NUM;f2++){
					// sum_sigma was built from deviations around the previous round's mean,
					// because EStep computes them before updateMu runs.
					sigma[f][f2]=sum_sigma[f][f2]/Nk;
					sigma[f2][f]=sigma[f][f2];
				}
				// Ridge on the diagonal keeps the matrix invertible; a feature with zero spread
				// gets variance 0.01.
				sigma[f][f]+=0.01;
			}
		}
		
		public void updateCounts(){
			for(int f=0;f<FEATURE_D1_NUM;f++){
				// EnumeratedIntegerDistribution normalizes these, so counts 3 and 0 give 3.0125
				// and 0.0125, about 0.996 and 0.004.
				probabilities[f]=counts[f]+PRIOR_D1;
			}
		}
		
		public void updateDistribution(){
			try{
				normal=new MultivariateNormalDistribution(mu,sigma);
				multi=new EnumeratedIntegerDistribution(singletons,probabilities);
			}catch(Exception e){
				System.out.println(e);
				for(int f=0;f<FEATURE_C_NUM;f++){
					for(int f2=f+1;f2<FEATURE_C_NUM;f2++){
						if(sigma[f][f2]!=sigma[f2][f]){
							System.out.println(sigma[f][f2]+","+sigma[f2][f]);
						}
					}
				}

				//Inverting the covariance matrix surfaces a singular-matrix error, if any.
				RealMatrix covarianceMatrix = new Array2DRowRealMatrix(sigma);
				EigenDecomposition covMatDec = new EigenDecomposition(covarianceMatrix);
				covMatDec.getSolver().getInverse();
			}
		}
	}
	
	/**
	 * d is stored in DATA_SIZE, but countSize overwrites it before training.
	 */
	public GaussianMixtureCD(String pn,String fn,String fnw,int k,int d){
		pathname=pn;
		filename=fn;
		filenamew=fnw;
		FEATURE_C_NUM=MAPPING_C.length;
		FEATURE_D1_NUM=2;
		CLUSTER_NUM=k;
		DATA_SIZE=d;
		clusters=new Cluster[CLUSTER_NUM];
		for(int c=0;c<CLUSTER_NUM;c++){
			clusters[c]=new Cluster();
		}
	}
	
	//Save parameter values of all cluster to a file.
	public void saveClusters(String filename){
		try{
			FileWriter fw=new FileWriter(filename);
			for(int c=0;c<clusters.length;c++){
				// Each line is alpha;raw counts;means;covariance in row-major order, so
				// probabilities are rebuilt from counts on load.
				fw.write(""+clusters[c].alpha);
				for(int f=0;f<FEATURE_D1_NUM;f++){
					if(f==0){
						fw.write(";");
					}else{
						fw.write(",");
					}
					fw.write(""+clusters[c].counts[f]);
				}
				for(int f=0;f<FEATURE_C_NUM;f++){
					if(f==0){
						fw.write(";");
					}else{
						fw.write(",");
					}
					fw.write(""+clusters[c].mu[f]);
				}
				for(int f=0;f<FEATURE_C_NUM;f++){
					for(int f2=0;f2<FEATURE_C_NUM;f2++){
						if(f==0 && f2==0){
							fw.write(";");
						}else{
							fw.write(",");
						}
						fw.write(""+clusters[c].sigma[f][f2]);
					}
				}
				fw.write("\n");
			}
			fw.close();
		}catch(Exception e){
			System.out.println(e);
		}
	}
	
	//Load parameter values of all cluster from a file.
	public void loadClusters(String filename){
		try{
			FileReader fr=new FileReader(filename);
			BufferedReader buf=new BufferedReader(fr);
			String s;
			int c=0;
			while((s=buf.readLine())!=null){
				String[] ss=s.split(";");
				// Line c fills clusters[c]; a file with more lines than clusters throws and ends
				// loading at the catch.
				clusters[c].alpha=Double.valueOf(ss[0]);
				String[] sss1=ss[1].split(",");
				for(int f=0;f<FEATURE_D1_NUM;f++){
					clusters[c].counts[f]=Double.valueOf(sss1[f]);
				}
				String[] sss2=ss[2].split(",");
				for(int f=0;f<FEATURE_C_NUM;f++){
					clusters[c].mu[f]=Double.valueOf(sss2[f]);
				}
				String[] sss3=ss[3].split(",");
				for(int f=0;f<FEATURE_C_NUM;f++){
					for(int f2=0;f2<FEATURE_C_NUM;f2++){
						// Reads column-major, which gives the same matrix as the saved row-major
						// one because sigma is symmetric.
						clusters[c].sigma[f][f2]=Double.valueOf(sss3[f+f2*FEATURE_C_NUM]);
					}
				}
				// Probabilities must come from counts before updateDistribution builds the
				// categorical distribution.
				clusters[c].updateCounts();
				clusters[c].updateDistribution();
				c++;
			}
			fr.close();
		}catch(Exception e){
			System.out.println(e);
		}
	}
	
	public void init(){
		for(int c=0;c<CLUSTER_NUM;c++){
			clusters[c]=new Cluster();
		}
	}
	
	/**
	 * Maps discrete code strings to category indices for each discrete position; "1" becomes 0 and
	 * "2" becomes 1.
	 */
	HashMap<Integer,HashMap<String,Integer>> INDEXES = new HashMap<Integer,HashMap<String,Integer>>(){{
		put(0,new HashMap<String,Integer>(){{
			put("1",0);
			put("2",1);
		}});
		put(1,new HashMap<String,Integer>(){{
			put("1",0);
			put("2",1);
		}});
	}};

	int getValueFromString(int idx,String s){
		HashMap<String,Integer> mapping=INDEXES.get(idx);
		// Any unmapped string yields -1, which EStep uses to skip the record.
		int value=-1;
		if(mapping.containsKey(s)){
			value=mapping.get(s);
		}
		return value;
	}

	int count_sum0;
	
	/**
	 * Resets every work area first, because EStep(x,y) only adds to it.
	 */
	public void EStep(){
		for(int c=0;c<CLUSTER_NUM;c++){
			clusters[c].initWorkArea();
		}
		
		try{
			FileReader fr=new FileReader(filename);
			BufferedReader buf=new BufferedReader(fr);
			String s;
			int count=0;
			count_sum0=0;
			while((s=buf.readLine())!=null){
				try{
					String[] ss=s.split(",");
					double[] x=new double[MAPPING_C.length];
					for(int idx=0;idx<MAPPING_C.length;idx++){
						double d=Double.valueOf(ss[MAPPING_C[idx]]);
						// Rescales to 0–100 using countSize's range: with min 10 and max 30, a
						// value of 20 becomes 50.
						x[idx]=(d-min[idx])*100/(max[idx]-min[idx]);
					}
					int[] y=new int[MAPPING_D1.length];
					for(int idx=0;idx<MAPPING_D1.length;idx++){
						y[idx]=getValueFromString(idx,ss[MAPPING_D1[idx]]);
					}
					if(y[0]<0){
						continue;
					}
					EStep(x,y);
					count++;
					if(count%5000000==0){
						System.out.print(","+count);
					}
				}catch(Exception e){
					System.out.println(e);
				}
			}
			System.out.println(" [# of sum=0] is "+count_sum0);
			fr.close();
		}catch(Exception e){
			System.out.println(e);
		}
	}
	
	/**
	 * Computes responsibilities w[c] = alpha_c·p_c(x,y) / Σ alpha·p and adds w-weighted statistics
	 * to each cluster.
	 */
	public void EStep(double[] x,int[] y){
		double[] density=new double[CLUSTER_NUM];
		double sum=0;
		double[] w=new double[CLUSTER_NUM];
		for(int c=0;c<CLUSTER_NUM;c++){
			double den=clusters[c].getDensity(x,y);
			density[c]=den*clusters[c].alpha;
			if(Double.isNaN(density[c])){
				// A NaN product counts as the smallest positive double, so it adds almost nothing
				// to the sum.
				density[c]=Double.MIN_VALUE;
			}
			sum+=density[c];
		}
		// When every product underflows to zero, weights are split evenly, 0.125 each for 8
		// clusters.
		if(sum==0){
			count_sum0++;
			for(int c=0;c<CLUSTER_NUM;c++){
				w[c]=(double)1/(double)CLUSTER_NUM;
			}
		}else{
			for(int c=0;c<CLUSTER_NUM;c++){
				w[c]=density[c]/sum;
				if(Double.isNaN(w[c])){
					System.out.println("NaN!");
				}
			}
		}
		
		for(int c=0;c<CLUSTER_NUM;c++){
			clusters[c].Nk+=w[c];
		}
		for(int c=0;c<CLUSTER_NUM;c++){
			for(int f=0;f<FEATURE_C_NUM;f++){
				clusters[c].sum_mu[f]+=w[c]*x[f];
			}
		}
		
		for(int c=0;c<CLUSTER_NUM;c++){
			double[] x_mu=new double[FEATURE_C_NUM];
			for(int f=0;f<FEATURE_C_NUM;f++){
				x_mu[f]=x[f]-clusters[c].mu[f];
			}
			for(int f=0;f<FEATURE_C_NUM;f++){
				for(int f2=0;f2<FEATURE_C_NUM;f2++){
					clusters[c].sum_sigma[f][f2]+=w[c]*x_mu[f]*x_mu[f2];
				}
			}
		}
		
		for(int c=0;c<CLUSTER_NUM;c++){		
			int f=y[0];
			// The category index y[0] selects which count receives the weight.
			clusters[c].counts[f]+=w[c];
		}
	}
	
	
	/**
	 * alpha, mu and sigma can be updated in any order since each reads only work-area sums, but
	 * updateDistribution must come last.
	 */
	public void MStep(){
		for(int c=0;c<CLUSTER_NUM;c++){
			clusters[c].updateAlpha();
		}
		for(int c=0;c<CLUSTER_NUM;c++){
			clusters[c].updateMu();
		}
		for(int c=0;c<CLUSTER_NUM;c++){
			clusters[c].updateSigma();
		}
		for(int c=0;c<CLUSTER_NUM;c++){
			clusters[c].updateCounts();
		}
		for(int c=0;c<CLUSTER_NUM;c++){
			clusters[c].updateDistribution();
		}
	}
	
	
	double[] min=new double[MAPPING_C.length];
	double[] max=new double[MAPPING_C.length];
	
	public void countSize(){
		int recordcount=0;
		HashSet<Integer> userset=new HashSet<Integer>();
		for(int idx=0;idx<MAPPING_C.length;idx++){
			// Sentinel bounds so the first value read replaces both; a column whose values never
			// parse keeps them.
			min[idx]=1E12;
			max[idx]=-1E12;
		}
		try{
			FileReader fr=new FileReader(filename);
			BufferedReader buf=new BufferedReader(fr);
			String s;
			while((s=buf.readLine())!=null){
				try{
					String[] ss=s.split(",");
					// Column 0 must parse as an integer user ID, or the line is skipped before it
					// is counted.
					int userID=Integer.valueOf(ss[0]);
					userset.add(userID);
					recordcount++;
					for(int idx=0;idx<MAPPING_C.length;idx++){
						double x=Double.valueOf(ss[MAPPING_C[idx]]); 
						if(x<min[idx]){
							min[idx]=x;
						}
						if(x>max[idx]){
							max[idx]=x;
						}
					}
					if(recordcount%5000000==0){
						System.out.print(","+recordcount);
					}
				}catch(Exception e){
					System.out.println(e);
				}
			}
			fr.close();
		}catch(Exception e){
			System.out.println(e);
		}
		DATA_SIZE=recordcount;
		System.out.println("User # is "+userset.size());
		System.out.print("min:");
		for(int idx=0;idx<MAPPING_C.length;idx++){
			System.out.print("\t"+min[idx]);
		}
		System.out.println();
		System.out.print("max:");
		for(int idx=0;idx<MAPPING_C.length;idx++){
			System.out.print("\t"+max[idx]);
		}
		System.out.println();
	}
	
	
	public void train(int r_begin,int r_end){
		// Recomputes DATA_SIZE and ranges on each call, including when resuming.
		countSize();
		for(int r=r_begin;r<r_end;r++){
			System.out.println("Round "+r+"...");
			EStep();
			MStep();
			// Rounds run from r_begin up to r_end - 1, each writing its own log.
			saveClusters("Clusters_"+r+".log");
		}
	}
	
	public void trainContinue(int round){
		// Resumes with the parameters saved after the given round and continues from the next one
		// up to 999.
		loadClusters("Clusters_"+round+".log");
		int r_begin=round+1;
		int r_end=1000;
		train(r_begin,r_end);
	}
	
	public static void main(String[] args){
		// Uses 8 clusters; with no argument training starts at round 0, otherwise the first
		// argument is the round to resume after.
		GaussianMixtureCD gm=new GaussianMixtureCD("","E:\\work\\runEMCD\\input1.csv","",8,0);
		if(args.length==0){
			System.out.println("Run from the begining...");
			gm.train(0,1000);
		}else{
			int round=Integer.valueOf(args[0]);
			System.out.println("Run from the "+round+"...");
			gm.trainContinue(round);
		}
	}
}
