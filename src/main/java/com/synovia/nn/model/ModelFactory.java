/*
 * Picks the model class from the message's type: FEEDFORWARD gives a FeedForwardNet, DBN gives a
 * DbnNet, and any other type throws NotImplementedException.
 */
package com.synovia.nn.model;

import com.synovia.nn.proto.Adann;

import org.apache.commons.lang3.NotImplementedException;

public class ModelFactory {
	public static IModel create(Adann.ModelData modelData) {
		switch (modelData.getType()) {
			case FEEDFORWARD:
			return new FeedForwardNet(modelData);
			case DBN:
			return new DbnNet(modelData);
		}
		throw new NotImplementedException("Not implemented model type: " + modelData.getType().toString());
	}
}
