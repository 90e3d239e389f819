/*
 * Reads a model file of cluster centres and labels each row of an input file with the nearest
 * centre by Euclidean distance, or with -1 when even the nearest centre lies farther than
 * 3*sqrt(FEATURE_NUM/tau). parse sets the static FEATURE_NUM and tau, which both Cluster
 * construction and the distance loop read. These statics must therefore be set before assigning,
 * either by parse or directly, as another class does. assigning loads the model first, then
 * streams each input line to the output with the chosen id in front. Any exception is printed and
 * ends that stage.
 */
package galneTro;

import java.io.BufferedReader;
import java.io.FileReader;
import java.io.FileWriter;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

public class UniformGaussianMixtureAssignment {
	
	String filename_model = "";
	String filename_assign_input = "";
	String filename_assign_output = "";
	
	static int FEATURE_NUM;

	/**
	 * Precision used only for the rejection radius; e.g. FEATURE_NUM=4 and tau=10000 give
	 * 3*sqrt(0.0004)=0.06.
	 */
	static double tau = 10000;
	
	public class Cluster {
		int c;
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
		
	}

	/**
	 * Keyed by the id in column 0 of the model file; a repeated id replaces the earlier cluster.
	 */
	HashMap<Integer,Cluster> clusters = new HashMap<Integer,Cluster>();


	public void parse(String[] args){
		for (int a = 0; a<args.length; a++) {
			String[] ss = args[a].split("=");
			if (ss[0].equalsIgnoreCase("FILENAME_MODEL")) {
				filename_model = ss[1];
			} else if (ss[0].equalsIgnoreCase("FILENAME_ASSIGN_INPUT")) {
				filename_assign_input = ss[1];
			} else if (ss[0].equalsIgnoreCase("FILENAME_ASSIGN_OUTPUT")) {
				filename_assign_output = ss[1];
			} else if (ss[0].equalsIgnoreCase("FEATURE_NUM")) {
				// Must be given, since Cluster arrays and every column index depend on it.
				FEATURE_NUM = Integer.valueOf(ss[1]);
			} else if (ss[0].equalsIgnoreCase("TAU")) {
				tau = Double.valueOf(ss[1]);
			}
		}
	}

	public void loadModel() {

		try {
			FileReader fr = new FileReader(filename_model);
			BufferedReader buf = new BufferedReader(fr);
			String s;

			// Column 1 (size) is skipped, so means start at column 2; sum and size stay zero here.
			while((s = buf.readLine())!=null) { //(c) (size) (mu)



				String[] ss =s.split("\t");
				int c = Integer.valueOf(ss[0]);

				Cluster cluster = new Cluster(c);

				for (int f=0; f<FEATURE_NUM; f++) {
					cluster.mu[f] = Double.valueOf(ss[f+2]);
				}

				clusters.put(c, cluster);

			}
			System.out.println();
			fr.close();
		} catch (Exception e) {
			// A missing file or short line stops loading, keeping the clusters read so far.
			System.out.println(e);

		}
	}



	public void assigning() {
		loadModel();

		try {
			FileReader fr = new FileReader(filename_assign_input);
			BufferedReader buf = new BufferedReader(fr);
			FileWriter fw = new FileWriter(filename_assign_output);
			String s;
			while((s = buf.readLine())!=null) { //id x...

				String[] ss =s.split("\t");

				// Stays -1 when no clusters are loaded, because no distance beats the 1E300 start.
				int clusterid = -1;
				double mindistance = 1E300;
				Iterator<Map.Entry<Integer, Cluster>> it = clusters.entrySet().iterator();
				while(it.hasNext()) {
					Map.Entry<Integer, Cluster> entry = it.next();
					int c = entry.getKey();
					Cluster cluster = entry.getValue();
					
					double sum = 0;
					for (int f=0; f<FEATURE_NUM;f++) {
						// Input rows hold the id in column 0 and features from column 1.
						double value = Double.valueOf(ss[f+1])-cluster.mu[f];
						sum = sum + value*value;
					}
					double distance = Math.sqrt(sum);
					
					// Strict comparison keeps the first of tied clusters in HashMap iteration
					// order.
					if (distance<mindistance) {
						clusterid = c;
						mindistance = distance;
					}
				}
				// FEATURE_NUM/tau is a double division, because tau is a double.
				if (mindistance>3*Math.sqrt(FEATURE_NUM/tau))
					clusterid = -1;

				// The original line is written unchanged after the id and a tab.
				fw.write(clusterid+"\t"+s+"\n");

			}
			System.out.println();
			fw.close();
			fr.close();

		} catch (Exception e) {
			System.out.println(e);
		}
	}


	public static void main(String[] args){

		UniformGaussianMixtureAssignment mm = new UniformGaussianMixtureAssignment();
		mm.parse(args);
		mm.assigning();

	}
}
