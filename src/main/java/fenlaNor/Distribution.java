package fenlaNor;

/**
 * The fields below are static, so every subclass and instance shares one value of each. Setting
 * them for one model sets them for all.
 */
abstract class Distribution {
	
	/*-- the following parameters must be static --*/
	static int FEATURE_NUM; // feature number
	static int CLUSTER_NUM; // cluster number
	static int DATA_SIZE; // total data size

	double Nk_local;

	/*-----------------------------------------------
	 * Functions:
	 *   initWorkArea: initialize work area
	 *     before each iteration.
	 *   updateWorkArea: update work area
	 *     for each input data, if it is supposed 
	 *     to belong with some weight.
	 *   initHyperParameter: initialize hyper 
	 *     parameters before clustering.
	 *   updateHyperParameter: update hyper
	 *     parameter after each iteration.
	 *   updateDistribution: update distribution
     *     after each iteration. 
	 *   getLogDensity: get log-densitiy for each
	 *     data-x, by marging the posterior. The
	 *     value is used for Gibbs sampling.
	 *   saveCluster: return text string for 
	 *     saving the cluster-parameters. 
	 *   loadCluster: setting the cluster parame-
	 *     ters that are loaded from text file.
	 *  
	 -----------------------------------------------*/
	public abstract void initWorkArea();
	public abstract void updateWorkArea(double weight, String data);
	
	public abstract void initHyperParameter();
	public abstract void updateHyperParameter();
	
	public abstract void updateDistribution();
	/**
	 * The result is in log space, so callers add the values instead of multiplying them.
	 */
	public abstract double getLogDensity(String data);
	
	public abstract String saveCluster();
	public abstract void loadCluster(String data);
}
