/*
 * Evaluates one Spark partition of CPU batches against the model held by the parameter server.
 * Each call fetches the eval operation, which supplies the batch size, and the current model over
 * HTTP. It then runs a forward pass per batch with training off, accumulates the requested metrics
 * under the dataset name, and sends them back in a single request. The instance reaches executors
 * carrying only address, port, metric numbers, dataset name and GPU id.
 */
package com.synovia.nn.spark.http;

import com.synovia.nn.data.DataBatchCpu;
import com.synovia.nn.data.DataBatchGpu;
import com.synovia.nn.data.IDataIterator;
import com.synovia.nn.math.IMatrix;
import com.synovia.nn.math.MatrixFactory;
import com.synovia.nn.metrics.MetricAccumulator;
import com.synovia.nn.model.IModel;
import com.synovia.nn.model.ModelFactory;
import com.synovia.nn.proto.Adann;
import com.synovia.nn.spark.common.SparkTrainConf;
import com.synovia.nn.spark.data.SparkDatasetIterator;
import com.synovia.nn.spark.http.beans.request.EvalMetricUpdateRequestBean;
import com.synovia.nn.spark.http.beans.request.EvalOpRequestBean;
import com.synovia.nn.spark.http.beans.request.ModelRequestBean;
import com.synovia.nn.spark.http.beans.response.EvalOpResponseBean;
import com.synovia.nn.spark.http.beans.response.ModelResponseBean;

import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

import org.apache.spark.api.java.function.FlatMapFunction;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class HttpEvalWorker implements FlatMapFunction<Iterator<DataBatchCpu>, Integer> {
	
	private static final Logger LOG = LoggerFactory.getLogger(HttpEvalWorker.class);
	
	private static final long serialVersionUID = 4725512899361957947L;
	
	/**
	 * The ip/hostname of the parameter server
	 */
	private String mParamServerAddress;
	
	/**
	 * The port number of the parameter server
	 */
	private int mParamServerPort;
	/**
	 * Name of the dataset being evaluated
	 */
	private String mDatasetName;
	
	/**
	 * Metrics to compute
	 */
	private int[] mArrMetrics;
	
	/**
	 * GPU Device to use (-2 or lower for cpu)
	 */
	private int mGpuId;
	
	public HttpEvalWorker(SparkTrainConf sparkTrainConf, int paramServerPort, int[] arrMetrics, String datasetName) {
		mParamServerAddress = sparkTrainConf.getParamServerAddress();
		mParamServerPort = paramServerPort;
		mArrMetrics = arrMetrics;
		mDatasetName = datasetName;
		mGpuId = sparkTrainConf.getGpuId();
	}
	
	/**
	 * Joins address and port, e.g. "host" and 9000 give "host:9000/".
	 */
	private String getUrl() {
		return String.format("%s:%d/", mParamServerAddress, mParamServerPort);
	}

	/**
	 * Returns a single 1 for the partition, while the actual results go to the server. The matrix
	 * factory is set up first, with a fixed seed of 42 on the configured device, before any model
	 * is built.
	 */
	@Override
	public Iterable<Integer> call(Iterator<DataBatchCpu> dataBatchCpuIterator) throws Exception {

		// Initialize the matrix factory
		MatrixFactory.initialize(42L, mGpuId);
		
		// Ask the param server for the eval operation
		EvalOpResponseBean evalOpResBean = (EvalOpResponseBean) HttpUtils.sendRequest(getUrl(), new EvalOpRequestBean(), LOG);
		// Only the batch size of this operation is used below.
		Adann.EvalOperation evalOp = evalOpResBean.mMessage.getMessage(Adann.EvalOperation.newBuilder());
		
		// Ask the param server for the model
		ModelResponseBean modelResp = (ModelResponseBean) HttpUtils.sendRequest(getUrl(), new ModelRequestBean(), LOG);
		
		// Built from the server's proto; the finally block frees it even when a batch or request
		// throws.
		IModel model = ModelFactory.create(modelResp.mMessage.getMessage(Adann.ModelData.newBuilder()));
		IDataIterator sparkDataIterator = new SparkDatasetIterator(dataBatchCpuIterator);
		// With auto-loop off, next returns null after the partition's last batch, which ends the
		// loop; shuffling is off, so batches go in partition order.
		sparkDataIterator.setAutoLoop(false);
		sparkDataIterator.setBatchSize(evalOp.getBatchSize());
		sparkDataIterator.setShuffle(false);
		
		try {
			MetricAccumulator metricAccumulator = new MetricAccumulator(mDatasetName);
		
			DataBatchGpu batch = sparkDataIterator.next();
		
			// Rebuilds the metric enums from the numbers the engine sent.
			List<Adann.Metrics> lsMetrics = new ArrayList<Adann.Metrics>();
			for(int i : mArrMetrics) {
				lsMetrics.add(Adann.Metrics.valueOf(i));
			}
		
			// An empty partition gives null at once, so no forward pass runs and an empty
			// accumulator is still sent.
			while(batch != null) {
				IMatrix output = model.forward(batch, false);
				model.getCost().computeMetrics(output, batch, lsMetrics, metricAccumulator, false);
				batch = sparkDataIterator.next();
			}

			// Sent once per partition, after all batches.
			HttpUtils.sendRequest(getUrl(), new EvalMetricUpdateRequestBean(metricAccumulator.toProto()) , LOG);
		} finally {
			model.free();
			sparkDataIterator.free();
		}

		List<Integer> lsRet = new ArrayList<Integer>();
		lsRet.add(1);
		return lsRet;
	}
	
	/**
	 * Default serialization is enough here because Spark ships this function to executors and
	 * every field is a string, int or int array.
	 */
	private void readObject(ObjectInputStream aInputStream) throws ClassNotFoundException, IOException {
		aInputStream.defaultReadObject();
	}

	private void writeObject(ObjectOutputStream aOutputStream) throws IOException {
		aOutputStream.defaultWriteObject();
	}

}
