/*
 * Callback interface through which long tasks report start, progress, completion, errors and
 * warnings.
 */
package com.belrilor.mdp.util;

public interface ProgressTracker {

  public void start(String title);

  public void update(int percentage);

  public void update(int complete, int current, int total);

  public void done();

  public void error(String msg);

  public void warning(String msg);
}
