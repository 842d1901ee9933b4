/*
 * Evaluates a model on Spark executors for the naive engine. The driver broadcasts the model and
 * the eval operation, and each call parses both, sets up the matrix back end for the configured
 * GPU, streams its partition's batches through forward passes and gathers the chosen metrics under
 * a single dataset name. The result is one wrapped message per partition.
 */
package com.synovia.nn.spark.naive;

import com.synovia.nn.data.DataBatchCpu;
import com.synovia.nn.data.DataBatchGpu;
import com.synovia.nn.data.IDataIterator;
import com.synovia.nn.math.IMatrix;
import com.synovia.nn.math.MatrixFactory;
import com.synovia.nn.metrics.MetricAccumulator;
import com.synovia.nn.model.IModel;
import com.synovia.nn.model.ModelFactory;
import com.synovia.nn.proto.Adann.EvalOperation;
import com.synovia.nn.proto.Adann.MetricAccumulatorData;
import com.synovia.nn.proto.Adann.Metrics;
import com.synovia.nn.proto.Adann.ModelData;
import com.synovia.nn.spark.common.SparkTrainConf;
import com.synovia.nn.spark.data.SparkDatasetIterator;
import com.synovia.nn.pe.wrappers.ProtobufMessageWrapper;

import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

import org.apache.spark.api.java.function.FlatMapFunction;
import org.apache.spark.broadcast.Broadcast;

/**
 * Runs once per partition. It rebuilds the model from the broadcast, computes the metrics of every
 * batch and returns them as one metrics message.
 */
public class NaiveEvalWorker implements
		FlatMapFunction<Iterator<DataBatchCpu>, ProtobufMessageWrapper<MetricAccumulatorData>> {
	private static final long serialVersionUID = -3702664245893312570L;
	/**
	 * Only the GPU id is kept from the config; it selects the back end on the executor.
	 */
	private int mGpuId;

	/**
	 * The broadcasts hold the model and the eval op as wrapped protobuf messages, and each call
	 * parses them again.
	 */
	private Broadcast<ProtobufMessageWrapper<ModelData>> mModelData;
	private Broadcast<ProtobufMessageWrapper<EvalOperation>> mEvalOp;

	/**
	 * Metrics to compute, as their proto enum numbers
	 */
	private int[] mArrMetrics;

	/**
	 * Name of the dataset being evaluated
	 */
	private String mDatasetName;

	/**
	 * This runs on the driver. The metrics array is stored without being copied, and it is
	 * serialized with the function together with the broadcast handles.
	 */
	public NaiveEvalWorker(SparkTrainConf sparkTrainConf,
			Broadcast<ProtobufMessageWrapper<ModelData>> modelData,
			Broadcast<ProtobufMessageWrapper<EvalOperation>> evalOp,
			int[] arrMetrics,
			String datasetName) {
		mGpuId = sparkTrainConf.getGpuId();
		mModelData = modelData;
		mEvalOp = evalOp;
		mArrMetrics = arrMetrics;
		mDatasetName = datasetName;
	}

	@Override
	public Iterable<ProtobufMessageWrapper<MetricAccumulatorData>> call(Iterator<DataBatchCpu> dataBatchCpuIterator)
			throws Exception {
		// The message is parsed on each call, so each partition works on its own copy.
		EvalOperation evalOp = mEvalOp.getValue().getMessage(EvalOperation.newBuilder());
		// The executor's back end is set up here, before any matrix is made, with a fixed seed of
		// 42 and the configured GPU.
		MatrixFactory.initialize(42L, mGpuId);

		IDataIterator sparkDataIterator = new SparkDatasetIterator(dataBatchCpuIterator);
		// With no auto-loop and no shuffle, each batch is visited once in partition order, and
		// next() then returns null to end the loop.
		sparkDataIterator.setAutoLoop(false);
		// The batch size comes from the eval op, not the train op.
		sparkDataIterator.setBatchSize(evalOp.getBatchSize());
		sparkDataIterator.setShuffle(false);

		List<Metrics> lsMetrics = new ArrayList<Metrics>();
		// Rebuilds the Metrics list from the enum numbers kept in the field.
		for (int i : mArrMetrics) {
			lsMetrics.add(Metrics.valueOf(i));
		}

		MetricAccumulator metricAccumulator = new MetricAccumulator(mDatasetName);
		// The model is built last, so the finally block only has the model and the iterator to
		// release.
		IModel model = ModelFactory.create(mModelData.getValue().getMessage(ModelData.newBuilder()));
		try {
			// An empty partition skips the loop and gives an empty metrics message.
			for (DataBatchGpu batch = sparkDataIterator.next(); batch != null; batch = sparkDataIterator.next()) {
				// For every batch the cost adds its metrics into the same accumulator, so the
				// result covers the whole partition.
				IMatrix output = model.forward(batch, false);
				model.getCost().computeMetrics(output, batch, lsMetrics, metricAccumulator, false);
			}
		} finally {
			// The model and the iterator are freed even when a batch throws.
			model.free();
			sparkDataIterator.free();
		}

		// A list of one element makes the flatMap yield exactly one message per partition, empty
		// partitions included.
		List<ProtobufMessageWrapper<MetricAccumulatorData>> lsRet = new ArrayList<ProtobufMessageWrapper<MetricAccumulatorData>>();
		lsRet.add(new ProtobufMessageWrapper<MetricAccumulatorData>(metricAccumulator.toProto()));
		return lsRet;
	}

	/**
	 * The custom hooks do only the default field handling.
	 */
	private void readObject(ObjectInputStream aInputStream)
			throws ClassNotFoundException, IOException {
		aInputStream.defaultReadObject();
	}

	private void writeObject(ObjectOutputStream aOutputStream) throws IOException {
		aOutputStream.defaultWriteObject();
	}
}
