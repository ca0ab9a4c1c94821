package com.meldelix.wfframework.appmodel;

/**
 * General callback for app model results.
 *
 * @param <Result> The type to represent the result.
 * 
 */
public interface WFCallback<Result> {

  //TODO: Look into passing in some sort of data object here rather than an error string.
  /**
   * Called once the operation completes successfully.
   *
   * @param result The object containing the result of the operation.
   */
  void onComplete(Result result);
  
  /**
   * Called if there is an error that prevents the operation from completing.
   *
   * @param errorCode A specific error code identifying the type of error. 
   * @param errorMessage A human-readable string describing in more detail what failed.
   */
  void onError(WFAppModelErrorCode errorCode, String errorMessage);
}
