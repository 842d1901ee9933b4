package com.synovia.nn.spark.http.beans.response;

import com.synovia.nn.proto.Adann;
import com.synovia.nn.pe.wrappers.ProtobufMessageWrapper;

import java.io.Serializable;

/**
 * The server's model, and its timestamp: the number of updates applied to it
 */
public class ModelResponseBean implements Serializable {
	private static final long serialVersionUID = -5118440245283075960L;

	public ProtobufMessageWrapper<Adann.ModelData> mMessage;

	public long mTimestamp;

	public ModelResponseBean(Adann.ModelData modelData, long timestamp) {
		mMessage = new ProtobufMessageWrapper<Adann.ModelData>(modelData);
		mTimestamp = timestamp;
	}
}
