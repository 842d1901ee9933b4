package com.synovia.nn.spark.common;

import com.synovia.nn.proto.Adann;
import com.synovia.nn.pe.wrappers.ProtobufMessageWrapper;

import java.io.Serializable;

/**
 * The Spark engine's settings, read from Adann.SparkEngine. Workers keep it, so it is serializable.
 */
public class SparkTrainConf implements Serializable {
	private static final long serialVersionUID = 3189403361547294127L;

	/**
	 * GPU Device to use (-2 or lower for cpu)
	 */
	private int mGpuId;

	/**
	 * Address of the parameter server, e.g. http://127.0.0.1
	 */
	private String mParamServerAddress;

	/**
	 * How many batches a worker trains between two fetches of the model
	 */
	private int mFetchLag;

	/**
	 * How many batches a worker trains between two updates sent
	 */
	private int mUpdateLag;

	private Adann.GradientAdjusterMode mGradientAdjusterMode;

	/**
	 * Kept as bytes, since a protobuf message is not serializable by itself
	 */
	private ProtobufMessageWrapper<Adann.GradientAdjusterState> mGradientAdjusterState;

	public SparkTrainConf(Adann.SparkEngine sparkEngine) {
		mGpuId = sparkEngine.getGpuId();
		mParamServerAddress = sparkEngine.getParamServerAddress();
		mFetchLag = sparkEngine.getFetchLag();
		mUpdateLag = sparkEngine.getUpdateLag();
		mGradientAdjusterMode = sparkEngine.getGradientAdjusterMode();
		mGradientAdjusterState = new ProtobufMessageWrapper<Adann.GradientAdjusterState>(sparkEngine.getGradientAdjusterState());
	}

	public int getGpuId() {
		return mGpuId;
	}

	public String getParamServerAddress() {
		return mParamServerAddress;
	}

	public int getFetchLag() {
		return mFetchLag;
	}

	public int getUpdateLag() {
		return mUpdateLag;
	}

	public Adann.GradientAdjusterMode getGradientAdjusterMode() {
		return mGradientAdjusterMode;
	}

	public Adann.GradientAdjusterState getGradientAdjusterState() {
		return mGradientAdjusterState.getMessage(Adann.GradientAdjusterState.newBuilder());
	}
}
