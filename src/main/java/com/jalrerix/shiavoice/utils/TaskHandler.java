/*
 * Empty callbacks for a task's start, result, failure and finish.
 */
package com.jalrerix.shiavoice.utils;

public class TaskHandler {

    public void onStart() {}
    public void onSuccess(Object result) {}
    public void onFailure() {}
    public void onFinish() {}
}
