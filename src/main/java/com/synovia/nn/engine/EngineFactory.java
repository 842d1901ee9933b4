/*
 * Maps a model's type to a local engine: feed-forward and DBN models get one built from the
 * engine, train and eval settings, and any other type throws NotImplementedException.
 */
package com.synovia.nn.engine;

import com.synovia.nn.proto.Adann;

import org.apache.commons.lang3.NotImplementedException;

public class EngineFactory {
  
  public static IEngine create(Adann.ModelData modelData,
    Adann.LocalEngine engineData,
    Adann.TrainOperation trainOp,
    Adann.EvalOperation evalOp) {
    switch (modelData.getType()) {
      case FEEDFORWARD:
        return new LocalFeedforwardEngine(engineData, trainOp, evalOp);
      case DBN:
        return new LocalDbnEngine(engineData, trainOp, evalOp);
      default:
        throw new NotImplementedException("Not implemented engine type: " + modelData.getType().toString());
    }
  }
}
