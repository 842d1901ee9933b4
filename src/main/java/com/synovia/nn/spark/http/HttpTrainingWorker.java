/*
 * Trains on one Spark partition asynchronously against the HTTP parameter server. Each call
 * fetches the train operation to seed the matrix factory and build the optimizer, then walks the
 * partition's batches. It refreshes the model from the server every mFetchLag batches and pushes
 * accumulated derivatives and training metrics every mUpdateLag batches, plus once more for any
 * leftover. Each push carries the timestamp of the last model fetched. The model, iterator and
 * derivative set are freed in a finally block, and the call returns a single 1.
 */
package com.synovia.nn.spark.http;

import com.synovia.nn.data.DataBatchCpu;
import com.synovia.nn.data.DataBatchGpu;
import com.synovia.nn.data.IDataIterator;
import com.synovia.nn.math.MatrixFactory;
import com.synovia.nn.metrics.MetricAccumulator;
import com.synovia.nn.model.DerivativeSet;
import com.synovia.nn.model.IModel;
import com.synovia.nn.model.ModelFactory;
import com.synovia.nn.optimization.IOptimizer;
import com.synovia.nn.optimization.OptimizerFactory;
import com.synovia.nn.proto.Adann;
import com.synovia.nn.spark.common.SparkDerivativeSet;
import com.synovia.nn.spark.common.SparkTrainConf;
import com.synovia.nn.spark.data.SparkDatasetIterator;
import com.synovia.nn.spark.http.beans.request.ModelRequestBean;
import com.synovia.nn.spark.http.beans.request.TrainOpRequestBean;
import com.synovia.nn.spark.http.beans.request.TrainingUpdateRequestBean;
import com.synovia.nn.spark.http.beans.response.ModelResponseBean;
import com.synovia.nn.spark.http.beans.response.TrainOpResponseBean;

import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

import org.apache.spark.api.java.function.FlatMapFunction;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class HttpTrainingWorker implements FlatMapFunction<Iterator<DataBatchCpu>, Integer> {
	
	private static final Logger LOG = LoggerFactory.getLogger(HttpTrainingWorker.class);
	
	private static final long serialVersionUID = 5506868783835792044L;

	/**
	 * The ip/hostname of the parameter server
	 */
	private String mParamServerAddress;
	
	/**
	 * The port number of the parameter server
	 */
	private int mParamServerPort;
	
	/**
	 * How often do we ask the param server for a new copy of the model
	 */
	private int mFetchLag;
	
	/**
	 * How often do we send our computed derivative set to the param server
	 */
	private int mUpdateLag;
	
	/**
	 * GPU Device to use (-2 or lower for cpu)
	 */
	private int mGpuId;
	
	public HttpTrainingWorker(SparkTrainConf sparkTrainConf, int paramServerPort) {
		mParamServerAddress = sparkTrainConf.getParamServerAddress();
		mParamServerPort = paramServerPort;
		mFetchLag = sparkTrainConf.getFetchLag();
		mUpdateLag = sparkTrainConf.getUpdateLag();
		mGpuId = sparkTrainConf.getGpuId();
	}
	
	/**
	 * Joins address and port, e.g. "host" and 9000 give "host:9000/".
	 */
	private String getUrl() {
		return String.format("%s:%d/", mParamServerAddress, mParamServerPort);
	}

	@Override
	public Iterable<Integer> call(Iterator<DataBatchCpu> dataBatchCpuIterator) throws Exception {
		
		// Ask the param server for the train op
		TrainOpResponseBean trainOpResBean = (TrainOpResponseBean) HttpUtils.sendRequest(getUrl(), new TrainOpRequestBean(), LOG);
		// The train op is fetched first because the seed, the optimizer and hence the batch size
		// all come from it.
		Adann.TrainOperation trainOp = trainOpResBean.mMessage.getMessage(Adann.TrainOperation.newBuilder());
		
		// Must precede optimizer and model creation so both use the seeded factory on the chosen
		// device.
		MatrixFactory.initialize(trainOp.getRandomSeed(), mGpuId);
		
		IOptimizer optimizer = OptimizerFactory.create(trainOp.getOptimizer());

		IDataIterator sparkDataIterator = new SparkDatasetIterator(dataBatchCpuIterator);
		sparkDataIterator.setAutoLoop(false);
		// With auto-loop off, next returns null after the last batch, which ends the loop; an
		// empty partition therefore pushes nothing.
		sparkDataIterator.setBatchSize(optimizer.getBatchSize());
		sparkDataIterator.setShuffle(false);

		SparkDerivativeSet finalDerivSet = new SparkDerivativeSet();
		DerivativeSet derivSetBatch;
		IModel model = null;
		MetricAccumulator metricAccumulator = new MetricAccumulator("train");
		try {
			DataBatchGpu batch = sparkDataIterator.next();
			long modelReceivingTimestamp = -1;
			boolean hasNewDeriv = false;
		
			// i counts batches from 0; mFetchLag and mUpdateLag must be nonzero, since both are
			// used as divisors.
			for (int i = 0; batch != null; batch = sparkDataIterator.next(), i++) {
			
				// The model is fetched at i = 0 and then at every multiple of mFetchLag, so a lag
				// of 5 fetches at batches 0, 5 and 10; the old model is freed before it is
				// replaced.
				if(model == null || i % mFetchLag == 0) {
					// Ask the param server for the model
					ModelResponseBean modelResp = (ModelResponseBean) HttpUtils.sendRequest(getUrl(), new ModelRequestBean(), LOG);
					// Sent with each push to name the most recently fetched model.
					modelReceivingTimestamp = modelResp.mTimestamp;
					if(model != null) {
						model.free();
					}
					model = ModelFactory.create(modelResp.mMessage.getMessage(Adann.ModelData.newBuilder()));
				}
			
				derivSetBatch = optimizer.forwardAndBackward(model, batch, metricAccumulator);
				// Batch derivatives are summed here until the next push, and hasNewDeriv marks
				// that something is pending.
				finalDerivSet.accumulate(derivSetBatch, 1);
				hasNewDeriv = true;
			
				// Batch 0 never triggers a push, so with an update lag of 3 the first push covers
				// batches 0 to 3 (four batches) and later pushes, at 6, 9 and so on, cover three
				// each.
				if(i > 0 && i % mUpdateLag == 0) {
					// Send the accumulated derivatives and metrics to the param server
				
					HttpUtils.sendRequest(getUrl(), 
							new TrainingUpdateRequestBean(finalDerivSet.toProto(), 
									metricAccumulator.toProto(), 
									modelReceivingTimestamp), 
									LOG);
				
					// The derivative set is freed and the metrics reset so the next push carries
					// only batches after this one.
					hasNewDeriv = false;
					finalDerivSet.free();
					metricAccumulator.reset();
				}
			}
			// Flushes batches gathered since the last push; with lag 3 and 8 batches (i from 0 to
			// 7), pushes happen at 3 and 6 and this sends batch 7.
			if(hasNewDeriv) {
				HttpUtils.sendRequest(getUrl(), 
						new TrainingUpdateRequestBean(finalDerivSet.toProto(), 
								metricAccumulator.toProto(), 
								modelReceivingTimestamp), 
								LOG);
			}
		} finally {
			// Runs on failure too; model is still null if the first fetch never completed.
			if(model != null) {
				model.free();
			}
			sparkDataIterator.free();
			finalDerivSet.free();
		}
		
		List<Integer> lsRet = new ArrayList<Integer>();
		lsRet.add(1);
		return lsRet;
	}
	
	private void readObject(ObjectInputStream aInputStream) throws ClassNotFoundException, IOException {
		aInputStream.defaultReadObject();
	}

	private void writeObject(ObjectOutputStream aOutputStream) throws IOException {
		aOutputStream.defaultWriteObject();
	}

}
