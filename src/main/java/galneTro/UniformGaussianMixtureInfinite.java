/*
 * Clusters tab-separated numeric records with an unbounded mixture of spherical Gaussians, fitted
 * by collapsed Gibbs sampling under a Chinese-restaurant-process prior. main passes KEY=VALUE
 * arguments to parse and then either trains or assigns. Training reads every record into Data and
 * runs 1000 sweeps; each sweep redraws each record's cluster from the Cluster predictive
 * densities, and every tenth round the model and assignment files are written. Assigning loads
 * saved cluster means and labels each input line with its nearest mean. The record field c and
 * each Cluster's sum and size are shared state: c must name the one cluster whose totals include
 * that record.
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

public class UniformGaussianMixtureInfinite {

    String flag = "";
    String filename_training = "";
    String filename_testing = "";
    String filename_result = "";
    String filename_model = "";
    String filename_model_learned = "";
    String filename_assign_input = "";
    String filename_assign_output = "";

    /**
     * Set only by parse and read by every parsing and density loop, so parse must run before any
     * data is read.
     */
    static int FEATURE_NUM;
    static int DATA_SIZE;
    /**
     * Per-feature precision of a record around its cluster mean, so the noise variance is 1/tau.
     */
    static double tau = 10000;
    /**
     * Prior precision of a cluster mean around zero; a small value gives a wide prior (variance
     * 100 at 0.01).
     */
    static double tau0 = 0.01;
    /**
     * Concentration weight: the chance of opening a new cluster is proportional to alpha times the
     * new-cluster density.
     */
    static double alpha = 1;

    public class Record {
        int c = -1;
        double[] x;

        /**
         * Column 0 holds the key, so feature f comes from column f+1; extra columns are ignored.
         */
        public void set(String[] ss) {
            x = new double[FEATURE_NUM];
            for (int f = 0;f<FEATURE_NUM;f++) {
                x[f] = Double.valueOf(ss[f + 1]);
            }
        }
    }

    public class Data {
        String filename;
        HashMap<String, Record> records;

        public Data(String filename) {
            records = new HashMap<>();
            this.filename = filename;
        }

        /**
         * Lines with fewer than FEATURE_NUM+1 fields are skipped, and a repeated key replaces the
         * earlier record. An exception is printed and stops reading, but records already read are
         * kept.
         */
        public void readData() {
            try {
                FileReader fr = new FileReader(filename);
                BufferedReader buf = new BufferedReader(fr);
                String s;
                String[] ss;
                int count = 0;
                System.out.println("Reading data...");
                while ((s = buf.readLine()) != null) {
                    ss = s.split("\t");
                    if (ss.length < FEATURE_NUM + 1) {
                        System.out.println("Record size is incorrect! (" + s + ")");
                        continue;
                    }
                    String key = ss[0];
                    Record record = new Record();
                    record.set(ss);
                    records.put(key, record);

                    count++;
                    if (count % 1000000 == 0) System.out.print("*");
                    if (count % 10000000 == 0) System.out.print("|");
                    if (count % 100000000 == 0) System.out.println();
                }
                System.out.println();
                fr.close();
            } catch (Exception e) {
                System.out.println(e);
            }
        }
    }

    public class Cluster {
        int c;
        /**
         * Running total of member features; mu is recomputed from it as the posterior mean
         * sum*tau/(tau0+tau*size).
         */
        double[] sum;
        double[] mu;
        int size;
        public Cluster(int c) {
            this.c = c;
            sum = new double[FEATURE_NUM];
            mu = new double[FEATURE_NUM];
            for (int f = 0;f<FEATURE_NUM;f++)
            {
                sum[f] = 0;
                mu[f] = 0;
            }
            size = 0;
        }

        /**
         * Returns the log predictive density of the record under this cluster, the sum over
         * features of a normal with variance 1/tau + 1/(tau0+tau*n).
         */
        public double getLogProbability(String key) {
            double lp = 0;
            Record record = data.records.get(key);
            // if the record is just in this cluster, then remove it for condition probability
            if (data.records.get(key).c==c) {
                // now remove
                double sd_new = Math.sqrt(1/tau + 1/(tau0+tau*(size-1)));
                NormalDistribution nd = new NormalDistribution(0, sd_new);
                for (int f = 0;f<FEATURE_NUM;f++) {
                    // Posterior mean recomputed from the sum without this record, rather than
                    // taken from the stored mu, which includes it.
                    double mu_new = (sum[f]-record.x[f])*tau/(tau0+tau*(size-1));
                    lp += nd.logDensity(record.x[f]-mu_new);
                }
                return lp;
            }
            else {
                double sd_new = Math.sqrt(1/tau + 1/(tau0+tau*size));
                NormalDistribution nd = new NormalDistribution(0, sd_new);
                for (int f = 0;f<FEATURE_NUM;f++) lp += nd.logDensity(record.x[f]-mu[f]);
                return lp;
            }
        }

        /**
         * Must be called with a key whose record is already loaded; size is raised first so mu
         * uses the new count.
         */
        public void add(String key) {
            size++;
            Record record = data.records.get(key);
            for (int f = 0;f<FEATURE_NUM;f++) {
                sum[f] += record.x[f];
                mu[f] = sum[f]*tau/(tau0+tau*size);
            }
        }

        /**
         * At size 0 mu becomes sum*tau/tau0; callers delete empty clusters, so that value is not
         * used in sampling.
         */
        public void remove(String key) {
            size--;
            Record record = data.records.get(key);
            for (int f = 0;f<FEATURE_NUM;f++) {
                sum[f] -= record.x[f];
                mu[f] = sum[f]*tau/(tau0+tau*size);
            }
        }
    }

    Data data;
    HashMap<Integer, Cluster> clusters = new HashMap<>();
    /**
     * Predictive normal for a record in a brand-new cluster, with variance 1/tau0 + 1/tau; static,
     * so every instance shares it.
     */
    static NormalDistribution normal_new;

    /**
     * Keys match case-insensitively and unknown keys are ignored; only the text after the first
     * '=' is kept.
     */
    public void parse(String[] args) {
        String[] ss;
        for (int a = 0;a<args.length;a++) {
            ss = args[a].split("=");
            if (ss[0].equalsIgnoreCase("FLAG")) flag = ss[1];
            else if (ss[0].equalsIgnoreCase("FILENAME_TRAINING")) filename_training = ss[1];
            else if (ss[0].equalsIgnoreCase("FILENAME_TESTING")) filename_testing = ss[1];
            else if (ss[0].equalsIgnoreCase("FILENAME_RESULT")) filename_result = ss[1];
            else if (ss[0].equalsIgnoreCase("FILENAME_MODEL")) filename_model = ss[1];
            else if (ss[0].equalsIgnoreCase("FILENAME_MODEL_LEARNED")) filename_model_learned = ss[1];
            else if (ss[0].equalsIgnoreCase("FILENAME_ASSIGN_INPUT")) filename_assign_input = ss[1];
            else if (ss[0].equalsIgnoreCase("FILENAME_ASSIGN_OUTPUT")) filename_assign_output = ss[1];
            else if (ss[0].equalsIgnoreCase("FEATURE_NUM")) FEATURE_NUM = Integer.valueOf(ss[1]);
            else if (ss[0].equalsIgnoreCase("TAU")) tau = Double.valueOf(ss[1]);
            else if (ss[0].equalsIgnoreCase("TAU0")) tau0 = Double.valueOf(ss[1]);
            else if (ss[0].equalsIgnoreCase("ALPHA")) alpha = Double.valueOf(ss[1]);
        }
        // Built after the loop so TAU and TAU0 apply in any argument order.
        normal_new = new NormalDistribution(0, Math.sqrt(1/tau0+1/tau));
    }

    public void readData(String filename) {
        data = new Data(filename);
        data.readData();
    }

    public static double getLogProbability_new(double[] x) {
        double lp = 0;
        for (int f = 0;f<FEATURE_NUM;f++) {
            lp += normal_new.logDensity(x[f]);
        }
        return lp;
    }

    /**
     * One Gibbs sweep in HashMap order; returns how many records changed cluster, so 0 means no
     * record moved this sweep.
     */
    public int assign() {
        int changed_num = 0;
        int count = 0;
        Iterator<Map.Entry<String, Record>> it = data.records.entrySet().iterator();
        while (it.hasNext()) {
            Map.Entry<String, Record> entry = it.next();
            String key = entry.getKey();
            changed_num += assign(key);
            count++;
            if (count % 10000 == 0) System.out.print("*");
            if (count % 100000 == 0) {
                System.out.print(" "+clusters.size()+" ");
                System.out.print("|");
            }
            if (count % 1000000 == 0) System.out.println();
        }
        return changed_num;
    }

    /**
     * Redraws one record's cluster. Every existing cluster gets a weight of its member count
     * (excluding the record) times its predictive density, and the last slot gets alpha times the
     * new-cluster density.
     */
    public int assign(String key) {
        HashMap<Integer, Double> logProbs = new HashMap<>();
        int c;
        double lp;
        double logProb_new = 0;

        // If c=-1 that means it belongs to none of the current clusters
        int oldcluster = data.records.get(key).c;

        // Assign a "new" cluster
        int[] singletons = new int[clusters.size() + 1];
        double[] probabilities = new double[clusters.size() + 1];
        // There are clusters.size()+1 candidates and at most clusters.size() used ids, so a free
        // id is always found. With ids {0,1,3} the scan picks 2.
        for (int i = 0;i<clusters.size()+1;i++) {
            if (clusters.containsKey(i) == false) {
                singletons[clusters.size()] = i;
                break;
            }
        }
        logProb_new = getLogProbability_new(data.records.get(key).x);
        // Subtracting the largest log value before exp keeps the largest weight at 1 and avoids
        // underflow to all zeros.
        double maxLogProb = logProb_new;
        Iterator<Map.Entry<Integer, Cluster>> it = clusters.entrySet().iterator();
        while (it.hasNext()) {
            Map.Entry<Integer, Cluster> entry = it.next();
            c = entry.getKey();
            Cluster cluster = entry.getValue();
            lp = cluster.getLogProbability(key);
            logProbs.put(c, lp);
            if (lp>maxLogProb) maxLogProb = lp;
        }
        int i = 0;
        probabilities[clusters.size()] = Math.exp(logProb_new-maxLogProb)*alpha;
        it = clusters.entrySet().iterator();
        while (it.hasNext()) {
            Map.Entry<Integer, Cluster> entry = it.next();
            c = entry.getKey();
            Cluster cluster = entry.getValue();
            int size = cluster.size;
            // The record is not counted in its own cluster, so a record alone there gives that
            // cluster weight 0.
            if (oldcluster == c) size -= 1;
            singletons[i] = c;
            probabilities[i] = Math.exp(logProbs.get(c) - maxLogProb) * size;
            i++;
        }
        int newcluster = -1;
        try {
            // Commons Math normalises the weights, so they need not sum to one; if sampling fails
            // newcluster stays -1.
            EnumeratedIntegerDistribution eid = new EnumeratedIntegerDistribution(singletons, probabilities);
            newcluster = eid.sample();
        } catch (Exception e) {
            System.out.println(e);
        }
        // a record alone in its cluster keeps that cluster instead of moving to a fresh one
        if (newcluster == singletons[clusters.size()] && oldcluster!=-1 && clusters.get(oldcluster).size==1) newcluster = oldcluster;

        if (newcluster!=oldcluster) {
            // an id not yet in the map means a new cluster
            if (clusters.containsKey(newcluster)==false) clusters.put(newcluster, new Cluster(newcluster));
            data.records.get(key).c = newcluster;
            clusters.get(newcluster).add(key);
            if (clusters.containsKey(oldcluster)) {
                clusters.get(oldcluster).remove(key);
                // Deleting the empty cluster frees its id for the smallest-free-id scan.
                if (clusters.get(oldcluster).size==0) clusters.remove(oldcluster); //empty, then delete
            }
            return 1;
        }
        return 0;
    }

    /**
     * Writes one line per cluster: id, size, then the FEATURE_NUM means, tab-separated, into a
     * file named by prefix, feature count and round.
     */
    public void saveModel(int r) {
        try {
            FileWriter fw = new FileWriter(filename_model + "model_" + FEATURE_NUM + "_" + r + ".txt");
            Iterator<Map.Entry<Integer, Cluster>> it = clusters.entrySet().iterator();
            Map.Entry<Integer, Cluster> entry;
            while (it.hasNext()) {
                entry = it.next();
                Cluster cluster = entry.getValue();
                fw.write(cluster.c+"");
                fw.write("\t"+cluster.size);
                for (int f = 0;f<FEATURE_NUM;f++) fw.write("\t"+cluster.mu[f]);
                fw.write("\n");
            }
            fw.close();
        } catch (Exception e) {
            System.out.println(e);
        }
    }

    /**
     * Reads the saveModel format, skipping the size column. sum and size stay zero, so only mu is
     * usable, which is all assigning needs.
     */
    public void loadModel() {
        try {
            FileReader fr = new FileReader(filename_model_learned);
            BufferedReader buf = new BufferedReader(fr);
            String s;
            String[] ss;
            while ((s = buf.readLine()) != null) {
                ss = s.split("\t");
                int c = Integer.valueOf(ss[0]);
                Cluster cluster = new Cluster(c);
                for (int f = 0;f<FEATURE_NUM;f++) cluster.mu[f] = Double.valueOf(ss[f + 2]);
                clusters.put(c, cluster);
            }
            System.out.println();
            fr.close();
        } catch (Exception e) {
            System.out.println(e);
        }
    }

    /**
     * Writes one line per record with its cluster id and key.
     */
    public void outputResult(int r) {
        try {
            FileWriter fw = new FileWriter(filename_result + "output_" + FEATURE_NUM + "_" + r + ".txt");
            Iterator<Map.Entry<String, Record>> it = data.records.entrySet().iterator();
            Map.Entry<String, Record> entry;
            while (it.hasNext()) {
                entry = it.next();
                String key = entry.getKey();
                Record record = entry.getValue();
                fw.write(record.c + "\t" + key + "\n");
            }
            fw.close();
        } catch (Exception e) {
            System.out.println(e);
        }
    }

    public void train() {
        readData(filename_training);

        int changed_num;
        // Runs a fixed 1000 sweeps without a stop test; snapshots are taken after rounds 0, 10, …,
        // 990.
        for (int r = 0;r<1000;r++) {
                System.out.print("Round " + r + ": ");
                changed_num = assign();
                System.out.print("Changed number=" + changed_num + "; ");
                System.out.print("Cluster number=" + clusters.size());
                System.out.println();
                if (r%10 == 0) {
                    saveModel(r);
                    outputResult(r);
                }
        }

        System.out.println("Training End!");
    }

    /**
     * Picks the loaded mean with the smallest Euclidean distance and writes that id before the
     * unchanged input line. A line too short for FEATURE_NUM features raises an exception that
     * ends the whole run.
     */
    public void assigning() {
        loadModel();
        try {
            FileReader fr = new FileReader(filename_assign_input);
            BufferedReader buf = new BufferedReader(fr);
            FileWriter fw = new FileWriter(filename_assign_output);
            String s;
            String[] ss;
            while ((s = buf.readLine()) != null) {
                ss = s.split("\t");
                int clusterid = -1;
                double mindistance = 1e300;
                Iterator<Map.Entry<Integer, Cluster>> it = clusters.entrySet().iterator();
                while (it.hasNext()) {
                    Map.Entry<Integer, Cluster> entry = it.next();
                    int c = entry.getKey();
                    Cluster cluster = entry.getValue();
                    double sum2 = 0;
                    for (int f = 0;f<FEATURE_NUM;f++) {
                        double value = Double.valueOf(ss[f + 1]) - cluster.mu[f];
                        sum2 += value * value;
                    }
                    double distance = Math.sqrt(sum2);
                    if (distance < mindistance) {
                        clusterid = c; mindistance = distance;
                    }
                }
                // The noise vector's norm is about sqrt(FEATURE_NUM/tau), so points beyond three
                // times that get -1. With tau=10000 and 4 features the limit is 0.06. With no
                // clusters, 1e300 always exceeds it.
                if (mindistance>3*Math.sqrt(FEATURE_NUM/tau)) clusterid = -1;
                fw.write(clusterid+"\t"+s+"\n");
            }
            System.out.println();
            fw.close();
            fr.close();
        } catch (Exception e) {
            System.out.println(e);
        }
    }

    /**
     * Every record should be counted in exactly one cluster, so the sizes must sum to the record
     * count; it prints both numbers only when they differ.
     */
    public void checkcount() {
        int count = 0;
        Iterator<Map.Entry<Integer, Cluster>> it = clusters.entrySet().iterator();
        while (it.hasNext()) {
            Map.Entry<Integer, Cluster> entry = it.next();
            Cluster cluster = entry.getValue();
            count += cluster.size;
        }
        if (count != data.records.size()) System.out.println(count + " : " + data.records.size());
    }

    /**
     * Any FLAG other than TRAINING or ASSIGNING, or none, ends without doing anything.
     */
    public static void main(String args[]) {
        UniformGaussianMixtureInfinite mm = new UniformGaussianMixtureInfinite();
        mm.parse(args);
        if (mm.flag.equalsIgnoreCase("TRAINING")) {
            mm.train();
        } else if (mm.flag.equalsIgnoreCase("ASSIGNING")) {
            mm.assigning();
        }
    }
}
