package com.synovia.nn.spark.http.beans.request;

import java.io.Serializable;

/**
 * Asks the parameter server for the model and its timestamp
 */
public class ModelRequestBean implements Serializable {
	private static final long serialVersionUID = 32837089173597L;
}
