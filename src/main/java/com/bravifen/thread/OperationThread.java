/*
 * Thread with an empty run; the callback reports a request number and thread.
 */
package com.bravifen.thread;

public class OperationThread extends Thread {
	
	public OperationThread() {}
	
	@Override
	public void run() {}
	
	public interface OperationCallback{
		public void callback(Integer requestNo, OperationThread operationThread);
	}

}
