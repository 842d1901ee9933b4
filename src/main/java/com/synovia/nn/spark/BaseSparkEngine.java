package com.synovia.nn.spark;

import com.synovia.nn.data.DataBatchCpu;
import com.synovia.nn.math.MatrixFactory;
import com.synovia.nn.metrics.MetricAccumulator;
import com.synovia.nn.metrics.MetricSet;
import com.synovia.nn.model.IModel;
import com.synovia.nn.model.ModelFactory;
import com.synovia.nn.proto.Adann;
import com.synovia.nn.spark.common.SparkTrainConf;
import com.synovia.nn.spark.data.BaseSparkDataset;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

import org.apache.spark.api.java.JavaRDD;
import org.apache.spark.api.java.JavaSparkContext;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Trains and evaluates a model on a Spark dataset. Subclasses say how an epoch is trained and how a
 * dataset is evaluated on the cluster.
 */
public abstract class BaseSparkEngine {

	protected static final Logger LOG = LoggerFactory.getLogger(BaseSparkEngine.class);

	public enum DatasetType {
		training, validation, test
	}

	protected SparkTrainConf mSparkTrainConf;

	protected Adann.TrainOperation mTrainOp;

	protected Adann.EvalOperation mEvalOp;

	/**
	 * Metrics of the last training, per dataset and epoch
	 */
	private MetricSet mMetricSet = new MetricSet(new ArrayList<Adann.MetricData>());

	/**
	 * The driver's matrix back end is initialized with the train op's seed (which the GPU's random
	 * generator takes) and the configured GPU.
	 */
	public void initializeEngine(JavaSparkContext sc, Adann.SparkEngine sparkEngine, Adann.TrainOperation trainOp, Adann.EvalOperation evalOp) {
		mSparkTrainConf = new SparkTrainConf(sparkEngine);
		mTrainOp = trainOp;
		mEvalOp = evalOp;
		MatrixFactory.initialize(trainOp.getRandomSeed(), mSparkTrainConf.getGpuId());
	}

	/**
	 * Trains the model for the train op's epochs on the training data, evaluating the validation
	 * data (when the dataset has it) after each epoch, and gives the trained model.
	 */
	public Adann.ModelData train(Adann.ModelData modelData, BaseSparkDataset dataset) throws IOException {
		mMetricSet = new MetricSet(new ArrayList<Adann.MetricData>());
		IModel model = ModelFactory.create(modelData);
		try {
			initializeTraining(model);
			for (long epoch = 0; epoch < mTrainOp.getEpochs(); epoch++) {
				MetricAccumulator trainMetricAccumulator = new MetricAccumulator("train");
				trainOneEpoch(dataset.getTrainingSet(), trainMetricAccumulator, epoch);
				mMetricSet.add(trainMetricAccumulator, epoch);

				if (dataset.getValidationSet() != null) {
					MetricAccumulator valMetricAccumulator = new MetricAccumulator("validation");
					evalDataset(dataset.getValidationSet(), mTrainOp.getMetricsList(), valMetricAccumulator, true, DatasetType.validation);
					mMetricSet.add(valMetricAccumulator, epoch);
				}
				LOG.info(String.format("Epoch %d\n%s", epoch, mMetricSet.toString()));

				updateTrainOp();
			}
			return getModelData();
		} finally {
			trainingCleanup();
			model.free();
		}
	}

	/**
	 * The metrics of the eval op on the test data
	 */
	public MetricAccumulator evaluate(Adann.ModelData modelData, BaseSparkDataset dataset) throws IOException {
		IModel model = ModelFactory.create(modelData);
		try {
			initializeEval(model);
			MetricAccumulator metricAccumulator = new MetricAccumulator("test");
			evalDataset(dataset.getTestSet(), mEvalOp.getMetricsList(), metricAccumulator, false, DatasetType.test);
			return metricAccumulator;
		} finally {
			model.free();
		}
	}

	/**
	 * The metrics recorded by the last training, per dataset and epoch
	 */
	public List<Adann.MetricData> getMetrics() {
		return mMetricSet.getAllMetrics();
	}

	protected abstract void initializeTraining(IModel model) throws IOException;

	/**
	 * Trains one pass over the data; the training metrics go to the accumulator. The iteration is
	 * the epoch's index.
	 */
	protected abstract void trainOneEpoch(JavaRDD<DataBatchCpu> trainRdd, MetricAccumulator trainMetricAccumulator, long iteration) throws IOException;

	/**
	 * Called after each epoch, to hand the train op on to where it is used
	 */
	protected abstract void updateTrainOp();

	protected abstract void evalDataset(JavaRDD<DataBatchCpu> data, List<Adann.Metrics> monitoringMetrics,
			MetricAccumulator metricAccumulator, boolean training, DatasetType datasetType);

	/**
	 * The model as training left it
	 */
	protected abstract Adann.ModelData getModelData();

	protected abstract void trainingCleanup() throws IOException;

	protected abstract void initializeEval(IModel model);

	public abstract void cleanup();
}
