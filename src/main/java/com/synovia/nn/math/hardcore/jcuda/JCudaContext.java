package com.synovia.nn.math.hardcore.jcuda;

import jcuda.Pointer;
import jcuda.driver.CUcontext;
import jcuda.driver.CUdevice;
import jcuda.driver.JCudaDriver;
import jcuda.jcublas.JCublas2;
import jcuda.jcublas.cublasHandle;
import jcuda.jcublas.cublasPointerMode;
import jcuda.jcurand.JCurand;
import jcuda.jcurand.curandGenerator;
import jcuda.jcurand.curandRngType;
import jcuda.jcusolver.JCusolver;
import jcuda.jcusolver.JCusolverDn;
import jcuda.jcusolver.cusolverDnHandle;
import jcuda.runtime.JCuda;

/**
 * The GPU device in use with its cuBLAS, cuRAND and cuSOLVER handles, and the device scalars one
 * and zero that cuBLAS reads in device pointer mode.
 */
public class JCudaContext {
  private static JCudaContext sInstance;

  private final cublasHandle mCublasHandle = new cublasHandle();
  private final curandGenerator mCurandGenerator = new curandGenerator();
  private final cusolverDnHandle mCusolverDnHandle = new cusolverDnHandle();
  private final Pointer mOne;
  private final Pointer mZero;

  private JCudaContext(int gpuId, long randomSeed) {
    JCuda.setExceptionsEnabled(true);
    JCudaDriver.setExceptionsEnabled(true);
    JCublas2.setExceptionsEnabled(true);
    JCurand.setExceptionsEnabled(true);
    JCusolver.setExceptionsEnabled(true);

    JCuda.cudaSetDevice(Math.max(gpuId, 0));
    // The kernels go through the driver API, so they share the runtime's primary context.
    JCudaDriver.cuInit(0);
    CUdevice device = new CUdevice();
    JCudaDriver.cuDeviceGet(device, Math.max(gpuId, 0));
    CUcontext context = new CUcontext();
    JCudaDriver.cuDevicePrimaryCtxRetain(context, device);
    JCudaDriver.cuCtxSetCurrent(context);

    JCublas2.cublasCreate(mCublasHandle);
    JCublas2.cublasSetPointerMode(mCublasHandle, cublasPointerMode.CUBLAS_POINTER_MODE_DEVICE);
    JCurand.curandCreateGenerator(mCurandGenerator, curandRngType.CURAND_RNG_PSEUDO_DEFAULT);
    JCurand.curandSetPseudoRandomGeneratorSeed(mCurandGenerator, randomSeed);
    JCusolverDn.cusolverDnCreate(mCusolverDnHandle);

    mOne = JCudaUtil.copyToDevice(new float[] {1.0f});
    mZero = JCudaUtil.copyToDevice(new float[] {0.0f});
  }

  /**
   * Creates the context on this GPU, replacing any earlier one. Failing to load CUDA is an Error;
   * it is turned into an exception here so that callers can fall back to CPU.
   */
  public static synchronized void initialize(int gpuId, long randomSeed) {
    destroy();
    try {
      sInstance = new JCudaContext(gpuId, randomSeed);
    } catch (Throwable t) {
      throw new IllegalStateException("Couldn't initialize CUDA on GPU #" + gpuId, t);
    }
  }

  public static JCudaContext getInstance() {
    return sInstance;
  }

  public static synchronized void destroy() {
    if (sInstance != null) {
      JCuda.cudaFree(sInstance.mOne);
      JCuda.cudaFree(sInstance.mZero);
      JCublas2.cublasDestroy(sInstance.mCublasHandle);
      JCurand.curandDestroyGenerator(sInstance.mCurandGenerator);
      JCusolverDn.cusolverDnDestroy(sInstance.mCusolverDnHandle);
      sInstance = null;
    }
  }

  public cublasHandle getCublasHandle() {
    return mCublasHandle;
  }

  public curandGenerator getCurandGenerator() {
    return mCurandGenerator;
  }

  public cusolverDnHandle getCusolverDnHandle() {
    return mCusolverDnHandle;
  }

  /**
   * Device pointer to the float 1
   */
  public Pointer one() {
    return mOne;
  }

  /**
   * Device pointer to the float 0
   */
  public Pointer zero() {
    return mZero;
  }

  public void getMemInfo(long[] free, long[] total) {
    JCuda.cudaMemGetInfo(free, total);
  }
}
