package com.synovia.nn.spark.naive;

import com.synovia.nn.data.DataBatchCpu;
import com.synovia.nn.metrics.MetricAccumulator;
import com.synovia.nn.model.DerivativeSet;
import com.synovia.nn.model.IModel;
import com.synovia.nn.optimization.adjuster.AdjusterFactory;
import com.synovia.nn.optimization.adjuster.IAdjuster;
import com.synovia.nn.proto.Adann.EvalOperation;
import com.synovia.nn.proto.Adann.Hyperparams;
import com.synovia.nn.proto.Adann.MetricAccumulatorData;
import com.synovia.nn.proto.Adann.Metrics;
import com.synovia.nn.proto.Adann.ModelData;
import com.synovia.nn.proto.Adann.ModelDerivatives;
import com.synovia.nn.proto.Adann.SparkEngine;
import com.synovia.nn.proto.Adann.TrainOperation;
import com.synovia.nn.spark.BaseSparkEngine;
import com.synovia.nn.pe.wrappers.ProtobufMessageWrapper;

import java.io.IOException;
import java.util.List;
import java.util.Map;

import org.apache.spark.Accumulator;
import org.apache.spark.api.java.JavaRDD;
import org.apache.spark.api.java.JavaSparkContext;
import org.apache.spark.broadcast.Broadcast;

/**
 * Runs data-parallel training and evaluation on Spark by shipping a full model snapshot to every
 * partition each epoch. Training broadcasts the model and the train operation. NaiveTrainingWorker
 * then adds per-partition derivatives to a ModelDerivAccumulator and returns metrics that
 * MetricReducer combines. The driver adjusts the summed derivatives and updates its single model.
 * Evaluation follows the same broadcast-and-reduce path with NaiveEvalWorker. initializeEngine
 * must run before training so that the adjuster exists, and initializeTraining or initializeEval
 * supplies the model.
 */
public class NaiveEngine extends BaseSparkEngine {

	// Spark
	private JavaSparkContext mSparkContext;

	private IModel mModel;

	// The gradient adjuster for modifying the outgoing gradient derivatives
	private IAdjuster mGradAdjuster;
	
	// The set of hyperparameters specific to the mode for this run.
	private Map<String, Hyperparams> mHyperparams;

	@Override
	public void initializeEngine(JavaSparkContext sc, SparkEngine engineData, TrainOperation trainOp, EvalOperation evalOp) {
		super.initializeEngine(sc, engineData, trainOp, evalOp);
		mSparkContext = sc;
		// The adjuster is chosen by the configured mode and then given the stored state, so its
		// adjustments continue from that state rather than from scratch.
		mGradAdjuster = AdjusterFactory.create(mSparkTrainConf.getGradientAdjusterMode());
		// Set the state of the adjuster
		mGradAdjuster.setState(mSparkTrainConf.getGradientAdjusterState());
	}
	
	@Override
	protected void initializeTraining(IModel model) throws IOException {
		mModel = model;

		// Hyperparameters are read once here and passed to every adjust call in trainOneEpoch.
		mHyperparams = mModel.getHyperparams();
	}

	@Override
	protected void trainOneEpoch(JavaRDD<DataBatchCpu> trainRdd, MetricAccumulator trainMetricAccumulator, long iteration) throws IOException {
		// A fresh snapshot of the current weights is broadcast each epoch, so workers always start
		// from the parameters produced by the previous update.
		Broadcast<ProtobufMessageWrapper<ModelData>> modelData = mSparkContext.broadcast(new ProtobufMessageWrapper<>(mModel.toProto()));
		final Broadcast<ProtobufMessageWrapper<TrainOperation>> trainOp = mSparkContext.broadcast(new ProtobufMessageWrapper<>(mTrainOp));
		// The null start value matches ModelDerivAccumulator.zero, and each partition adds one
		// derivative set.
		Accumulator<ProtobufMessageWrapper<ModelDerivatives>> accModelDeriv = mSparkContext.accumulator(null, new ModelDerivAccumulator());
		final ProtobufMessageWrapper<MetricAccumulatorData> wrappedMetricData = trainRdd
						.mapPartitions(new NaiveTrainingWorker(mSparkTrainConf, modelData, trainOp, accModelDeriv))
						.treeAggregate(null, new MetricReducer(), new MetricReducer());
		
		// Retrieve the aggregated metrics accumulator from all partitions
		final MetricAccumulatorData metricData = wrappedMetricData.getMessage(MetricAccumulatorData.newBuilder());
		final MetricAccumulator metricAcc = new MetricAccumulator(metricData);
		trainMetricAccumulator.accumulate(metricAcc);

		// Perform calculations of derivatives and update the weights 
		DerivativeSet derivSet = new DerivativeSet();
		// This is read only after treeAggregate, the action that actually runs the workers; before
		// that the accumulator would still hold null.
		derivSet.fromProto(accModelDeriv.value().getMessage(ModelDerivatives.newBuilder()));
		
		// The adjuster changes derivSet using the iteration number, and only then does the model
		// apply it, so the order of these two calls matters.
		mGradAdjuster.adjust(derivSet, mHyperparams, iteration);
		mModel.updateParameters(derivSet);
		
		//free memory
		derivSet.free();
		// Each epoch broadcasts new copies, so this epoch's broadcasts are released here.
		modelData.destroy();
		trainOp.destroy();
	}
	
	@Override
	protected void updateTrainOp() {
		
	}

	@Override
	protected void evalDataset(JavaRDD<DataBatchCpu> data, List<Metrics> monitoringMetrics, MetricAccumulator metricAccumulator, boolean training, DatasetType datasetType) {
		// Metrics go to the workers as their protobuf enum numbers, in the order given.
		int[] arrMetrics = new int[monitoringMetrics.size()];
		for(int i = 0; i < monitoringMetrics.size(); i++) {
			arrMetrics[i] = monitoringMetrics.get(i).getNumber();
		}
		final Broadcast<ProtobufMessageWrapper<ModelData>> modelData = mSparkContext.broadcast(new ProtobufMessageWrapper<>(mModel.toProto()));
		final Broadcast<ProtobufMessageWrapper<EvalOperation>> evalOp = mSparkContext.broadcast(new ProtobufMessageWrapper<>(mEvalOp));
		final ProtobufMessageWrapper<MetricAccumulatorData> wrappedMetricData = data
		.mapPartitions(
				new NaiveEvalWorker(mSparkTrainConf, modelData, evalOp, arrMetrics, metricAccumulator.getDataset()))
		.treeAggregate(null, new MetricReducer(), new MetricReducer());
		// Retrieve the aggregated metrics accumulator from all partitions
		final MetricAccumulatorData metricData = wrappedMetricData.getMessage(MetricAccumulatorData.newBuilder());
		
		LOG.info("Finish evalDataset");
		metricAccumulator.accumulate(new MetricAccumulator(metricData));
		// Both broadcasts are destroyed because the next evaluation broadcasts fresh copies.
		modelData.destroy();
		evalOp.destroy();
	}

	@Override
	protected ModelData getModelData() {
		return mModel.toProto();
	}

	@Override
	protected void trainingCleanup() throws IOException {
		
	}
	protected void initializeEval(IModel model) {
		// Only the model is set, so evaluation and getModelData work, but hyperparameters stay
		// unset until initializeTraining runs.
		mModel = model;	
	}

	public void cleanup() {
		// Nulling the adjuster makes a second cleanup call do nothing.
		if (mGradAdjuster != null) {
			mGradAdjuster.cleanup();
			mGradAdjuster = null;
		}
	}

}
