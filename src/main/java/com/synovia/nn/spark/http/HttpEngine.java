/*
 * Runs training and evaluation epochs on Spark by pairing a driver-side HTTP parameter server with
 * per-partition workers. The server is started once from the model's proto and the current train
 * operation, then takes eval-op and train-op updates. Each epoch ships an HttpTrainingWorker or
 * HttpEvalWorker that carries only the server's address and port, and the workers fetch the model
 * and operation and push derivatives or metrics back over HTTP. Once the Spark aggregate returns,
 * metrics are read from the server into the caller's accumulator.
 */
package com.synovia.nn.spark.http;

import com.synovia.nn.data.DataBatchCpu;
import com.synovia.nn.metrics.MetricAccumulator;
import com.synovia.nn.model.IModel;
import com.synovia.nn.proto.Adann;
import com.synovia.nn.spark.BaseSparkEngine;
import com.synovia.nn.spark.http.jetty.HttpParamServer;

import java.io.IOException;
import java.util.List;

import org.apache.spark.api.java.JavaRDD;
import org.apache.spark.api.java.JavaSparkContext;

public class HttpEngine extends BaseSparkEngine {

	/**
	 * Parameter server
	 */
	private HttpParamServer mParamServer;
	
	@Override
	public void initializeEngine(JavaSparkContext sc, Adann.SparkEngine sparkEngine, Adann.TrainOperation trainOp, Adann.EvalOperation evalOp) {
		super.initializeEngine(sc, sparkEngine, trainOp, evalOp);
	}

	protected void initializeTraining(IModel model) throws IOException {
		startParamServer(model);
		mParamServer.updateEvalOp(mEvalOp);
	}

	protected void trainOneEpoch(JavaRDD<DataBatchCpu> trainRdd, 
						   MetricAccumulator trainMetricAccumulator,
						   long iteration) throws IOException {
		
		// Set before the Spark job starts, since the workers contact the server only while the job
		// below runs.
		mParamServer.setBaseIteration(iteration);
		
		// treeAggregate is the action that actually runs the workers; each partition yields one 1,
		// which SumReducer folds starting from 0. Only after it returns have all workers pushed
		// their updates.
		Integer total = trainRdd.mapPartitions(new HttpTrainingWorker(mSparkTrainConf, mParamServer.getPort()))
				 .treeAggregate(0, new SumReducer(), new SumReducer());
		
		LOG.info("Finish aggregating: " + total.toString());
		
		// Training metrics reach the server with the derivative updates rather than through Spark,
		// so they are read back from the server here.
		MetricAccumulator metricAcc = new MetricAccumulator(mParamServer.getTrainingMetricData());
		trainMetricAccumulator.accumulate(metricAcc);
	}

	protected void updateTrainOp() {
		mParamServer.updateTrainOp(mTrainOp);
	}

	protected void evalDataset(JavaRDD<DataBatchCpu> data, List<Adann.Metrics> monitoringMetrics,
				MetricAccumulator metricAccumulator, boolean training, DatasetType datasetType) {
		
		// Metric enums are reduced to their protobuf numbers for the worker, which rebuilds them
		// with Metrics.valueOf.
		int[] arrMetrics = new int[monitoringMetrics.size()];
		for(int i = 0; i < monitoringMetrics.size(); i++)
		{
			arrMetrics[i] = monitoringMetrics.get(i).getNumber();
		}

		Integer total = data.mapPartitions(new HttpEvalWorker(mSparkTrainConf, mParamServer.getPort(), arrMetrics, metricAccumulator.getDataset()))
				 .treeAggregate(0, new SumReducer(), new SumReducer());
		
		LOG.info("Finish evalDataset: " + total.toString());
		

		// The dataset name given to the workers is the key used to fetch this dataset's metrics
		// back from the server.
		MetricAccumulator metricAcc = new MetricAccumulator(mParamServer.getMetricAccumulatorData(metricAccumulator.getDataset()));
		metricAccumulator.accumulate(metricAcc);
	}

	protected Adann.ModelData getModelData() {
		return mParamServer.getModelData();
	}

	protected void trainingCleanup() throws IOException {
		stopParamServer();
	}

	protected void initializeEval(IModel model) {
		startParamServer(model);
		mParamServer.updateEvalOp(mEvalOp);
	}

	public void cleanup() {
		stopParamServer();
	}

	private void stopParamServer() {
		// The null check makes repeated cleanup calls harmless, and the reference is cleared even
		// when stop throws, so a later start builds a new server.
		if(mParamServer != null) {
			try {
				mParamServer.stop();
			} catch(Exception ex) {
				LOG.error("Error when stopping parameter server", ex);
			}
			mParamServer = null;
		}
	}

	private void startParamServer(IModel model) {
		// initializeTraining and initializeEval both call this, and an already running server is
		// reused rather than restarted.
		if(mParamServer != null) {
			return;
		}
		
		try {
			mParamServer = new HttpParamServer(
					model.toProto(),
					mTrainOp,
					mSparkTrainConf
					);
			mParamServer.start();
		} catch(Exception ex) {
			// Any construction or start failure is rethrown unchecked.
			throw new IllegalStateException("Couldn't start the parameter server", ex);
		}
	}

}
