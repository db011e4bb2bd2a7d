// Stand-in for Tencent's ad SDK (com.qq.e): the error of a failed load; the stand-in always
// fills, so none is made.
package com.qq.e.comm.util;

public class AdError {
}
