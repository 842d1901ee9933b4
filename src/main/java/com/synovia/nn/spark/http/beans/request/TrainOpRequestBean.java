package com.synovia.nn.spark.http.beans.request;

import java.io.Serializable;

/**
 * Asks the parameter server for the train operation
 */
public class TrainOpRequestBean implements Serializable {
	private static final long serialVersionUID = 29721616819132L;
}
