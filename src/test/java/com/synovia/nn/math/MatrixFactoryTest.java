package com.synovia.nn.math;

import com.synovia.nn.math.hardcore.HardcoreMatrixCpu;
import com.synovia.nn.math.hardcore.HardcoreMatrixFactory;

import java.util.ArrayList;
import java.util.List;

import org.apache.log4j.AppenderSkeleton;
import org.apache.log4j.Logger;
import org.apache.log4j.spi.LoggingEvent;
import org.junit.Test;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertTrue;

public class MatrixFactoryTest {
  @Test
  public void initializeWithoutGpuLogsAndFallsBackToCpu() {
    // No machine here has CUDA: loading it fails, the factory logs it and stays on CPU. The
    // process-wide factory may have been initialized by an earlier test, so a fresh one shows the log.
    List<String> logged = new ArrayList<>();
    AppenderSkeleton appender = new AppenderSkeleton() {
      protected void append(LoggingEvent event) {
        logged.add(event.getRenderedMessage());
      }

      public void close() {
      }

      public boolean requiresLayout() {
        return false;
      }
    };
    Logger log = Logger.getLogger(HardcoreMatrixFactory.class);
    log.addAppender(appender);
    try {
      new HardcoreMatrixFactory().initialize(42, 0);
    } finally {
      log.removeAppender(appender);
    }
    assertTrue(logged.toString(), logged.contains("Falling back to CPU"));

    MatrixFactory.initialize(42, 0);
    IMatrixFactory factory = MatrixFactory.getFactory();
    IMatrix a = factory.createMatrix(new float[][] {{1, 2}, {3, 4}}, new int[] {2, 1, 1, 2});
    assertTrue(a instanceof HardcoreMatrixCpu);
    IMatrix product = factory.createMatrix(new int[] {1, 1, 1, 1});
    a.mult(factory.createMatrix(new int[] {2, 1, 1, 2}, 1), IMatrix.TransposeMode.TRANSPOSE_MODE_NONE, product);
    assertArrayEquals(new float[][] {{3, 3}, {7, 7}}, product.toArray());
  }
}
