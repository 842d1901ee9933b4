/*
 * Stand-in for JCuda's utils KernelLauncher, whose jar is not served. It holds only what this
 * project calls: set the launch grid, block and shared memory, then call the kernel with its
 * arguments through JCuda's driver API.
 */
package jcuda.utils;

import jcuda.NativePointerObject;
import jcuda.Pointer;
import jcuda.driver.CUfunction;
import jcuda.driver.JCudaDriver;
import jcuda.runtime.dim3;

public class KernelLauncher {
  private final CUfunction mFunction;
  private dim3 mGrid = new dim3();
  private dim3 mBlock = new dim3();
  private int mSharedMemBytes;

  public KernelLauncher(CUfunction function) {
    mFunction = function;
  }

  public KernelLauncher setup(dim3 grid, dim3 block) {
    return setup(grid, block, 0);
  }

  public KernelLauncher setup(dim3 grid, dim3 block, int sharedMemBytes) {
    mGrid = grid;
    mBlock = block;
    mSharedMemBytes = sharedMemBytes;
    return this;
  }

  /**
   * Launches the kernel and waits for it. Arguments are device pointers, ints, floats, longs and
   * doubles, passed in the order of the kernel's parameters.
   */
  public void call(Object... args) {
    Pointer[] params = new Pointer[args.length];
    for (int i = 0; i < args.length; i++) {
      Object arg = args[i];
      if (arg instanceof NativePointerObject) {
        params[i] = Pointer.to((NativePointerObject) arg);
      } else if (arg instanceof Integer) {
        params[i] = Pointer.to(new int[] {(Integer) arg});
      } else if (arg instanceof Float) {
        params[i] = Pointer.to(new float[] {(Float) arg});
      } else if (arg instanceof Long) {
        params[i] = Pointer.to(new long[] {(Long) arg});
      } else if (arg instanceof Double) {
        params[i] = Pointer.to(new double[] {(Double) arg});
      } else {
        throw new IllegalArgumentException("Unsupported kernel argument type: " + arg);
      }
    }
    JCudaDriver.cuLaunchKernel(mFunction,
        mGrid.x, mGrid.y, mGrid.z,
        mBlock.x, mBlock.y, mBlock.z,
        mSharedMemBytes, null,
        Pointer.to(params), null);
    JCudaDriver.cuCtxSynchronize();
  }
}
