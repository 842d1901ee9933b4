/*
 * Wraps cudaMalloc and cudaMemcpy for float arrays, sizing every transfer as element count times
 * Sizeof.FLOAT in long arithmetic. Each fill builds a host array of the same length and copies it
 * to the device.
 */
package com.synovia.nn.math.hardcore.jcuda;

import jcuda.Pointer;
import jcuda.Sizeof;
import jcuda.runtime.JCuda;
import jcuda.runtime.cudaMemcpyKind;

import java.util.Arrays;

/**
 * Device memory helpers
 */
public class JCudaUtil {
  public static Pointer allocDevice(long nBytes) {
    Pointer p = new Pointer();
    JCuda.cudaMalloc(p, nBytes);
    return p;
  }

  public static Pointer copyToDevice(float[] arr) {
    // Casting to long before the multiply keeps large byte counts from overflowing int; for
    // example, 600 million floats take 2.4 billion bytes.
    Pointer p = allocDevice((long) arr.length * Sizeof.FLOAT);
    copyToDevice(arr, p);
    return p;
  }

  public static void copyToDevice(float[] arr, Pointer dest) {
    JCuda.cudaMemcpy(dest, Pointer.to(arr), (long) arr.length * Sizeof.FLOAT, cudaMemcpyKind.cudaMemcpyHostToDevice);
  }

  public static float[] copyToHost(Pointer src, int n) {
    float[] arr = new float[n];
    JCuda.cudaMemcpy(Pointer.to(arr), src, (long) n * Sizeof.FLOAT, cudaMemcpyKind.cudaMemcpyDeviceToHost);
    return arr;
  }

  /**
   * Writes n copies of v from the start of p, so p must hold at least n floats.
   */
  public static void fillDevicePointer(Pointer p, int n, float v) {
    float[] arr = new float[n];
    Arrays.fill(arr, v);
    copyToDevice(arr, p);
  }

  /**
   * A new device matrix of rows x cols ones; the caller frees it.
   */
  public static Pointer ones(int rows, int cols) {
    Pointer p = allocDevice((long) rows * cols * Sizeof.FLOAT);
    fillDevicePointer(p, rows * cols, 1.0f);
    return p;
  }
}
