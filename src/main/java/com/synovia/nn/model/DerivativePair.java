package com.synovia.nn.model;

import com.synovia.nn.math.IMatrix;

/**
 * The derivative of one parameter matrix, the previous one, and the parameter itself
 */
public class DerivativePair {
  public IMatrix mNewDeriv;
  public IMatrix mOldDeriv;
  public IMatrix mParam;

  public DerivativePair(IMatrix newDeriv, IMatrix oldDeriv, IMatrix param) {
    mNewDeriv = newDeriv;
    mOldDeriv = oldDeriv;
    mParam = param;
  }
}
