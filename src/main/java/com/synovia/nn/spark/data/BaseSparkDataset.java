package com.synovia.nn.spark.data;

import com.synovia.nn.data.DataBatchCpu;

import org.apache.spark.api.java.JavaRDD;

/**
 * A dataset on Spark: its training, validation and test data as RDDs of batches. A part the
 * dataset lacks is null.
 */
public abstract class BaseSparkDataset {
	protected JavaRDD<DataBatchCpu> mTrainSet;
	protected JavaRDD<DataBatchCpu> mValSet;
	protected JavaRDD<DataBatchCpu> mTestSet;

	public JavaRDD<DataBatchCpu> getTrainingSet() {
		return mTrainSet;
	}

	public JavaRDD<DataBatchCpu> getValidationSet() {
		return mValSet;
	}

	public JavaRDD<DataBatchCpu> getTestSet() {
		return mTestSet;
	}
}
