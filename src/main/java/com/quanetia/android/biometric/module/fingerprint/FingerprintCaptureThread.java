/*
 * Polling loop run for one sensor index. Each round asks the sensor for a template, fetches the
 * matching image in template-and-image mode, and reports to the listener, then pauses 100 ms
 * before the next round. FingerprintSensor.startCapture gives it a non-null listener and an
 * optional mode before it runs. cancel, called from another thread, sets the flag and waits on the
 * latch that run counts down once its loop exits.
 */
package com.quanetia.android.biometric.module.fingerprint;

import com.quanetia.android.biometric.core.utils.LogHelper;
import com.quanetia.android.biometric.module.fingerprint.exception.FingerprintSensorException;

import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

class FingerprintCaptureThread implements Runnable {
	private final static int RETRIEVE_INTERVAL = 50;
	private final static int CAPTURE_INTERVAL = 100;	
	
	private final static int IMAGE_WIDTH = 480;
	private final static int IMAGE_HEIGHT = 640;
	private final static int TEMPLATE_SIZE = 2048;
	
	private FingerprintSensor fingerprintSensor = null;
	private int index = 0;
	private FingerprintCaptureListener fingerprintCaptureListener = null;
	private volatile boolean isCancel = false;
	private int captureMode = FingerprintCaptureListener.MODE_CAPTURE_TEMPLATEANDIMAGE;
	/**
	 * Counted down only when run leaves its loop; cancel waits on it for at most 2 seconds.
	 */
	private CountDownLatch countdownLatch = new CountDownLatch(1);

	/**
	 * 构造方法。
	 * 
	 */
	public FingerprintCaptureThread(FingerprintSensor fingerprintSensor, int index) {
		this.fingerprintSensor = fingerprintSensor;
		this.index = index;
	}

	/**
	 * 后台线程执行耗时操作，例如进行指纹的采集和识别
	 * 
	 */
	@Override
	public void run() {
		// isCancel is written by cancel() on another thread; it is volatile so the loop sees it.
		while (!this.isCancel) {
			try {	
				// New arrays every round, so arrays handed to an earlier captureOK are not
				// overwritten by the next round.
				byte[] templateBuffer = new byte[TEMPLATE_SIZE];
				byte[] imageBuffer = null;
				int[] imageAttributes = null;
	            
	            int ret = this.fingerprintSensor.acquireTemplate(index, templateBuffer);
	            // A result of 0 means no finger or no reply, so nothing is reported and the loop
	            // just pauses and polls again.
	            if (ret > 0) {
	            	if (this.captureMode == FingerprintCaptureListener.MODE_CAPTURE_TEMPLATEANDIMAGE) {
	            		imageBuffer = new byte[IMAGE_WIDTH * IMAGE_HEIGHT];
	            		imageAttributes = new int[2];
	            		
		            	// ret is replaced by the image length, so captureOK below runs only if
		            	// both the template read and the image read returned data.
		            	ret = this.fingerprintSensor.retrieveLastImage(index, imageBuffer, imageAttributes);
		            	
		            	try {
							Thread.sleep(RETRIEVE_INTERVAL);
						} catch (InterruptedException e) {
							LogHelper.e("Sleep interrupted exception in capture fingerprint thread");
						}
	            	}

	            	if (ret > 0) {
			            this.fingerprintCaptureListener.captureOK(this.captureMode, 
			            		imageBuffer, imageAttributes, templateBuffer);
	            	}
	            }
			} catch (FingerprintSensorException e) {
				// A sensor error is reported but does not end the loop; capturing goes on until
				// cancel sets the flag.
				this.fingerprintCaptureListener.captureError(e);
			}		
			
            try {
				// An interrupt is only logged; isCancel is the only way out of the loop.
				Thread.sleep(CAPTURE_INTERVAL);
			} catch (InterruptedException e) {
				LogHelper.e("Sleep interrupted exception in capture fingerprint thread");
			}     
		}
		
		this.countdownLatch.countDown();
	}
	
	/**
	 * 停止采集指纹。
	 * 
	 */
	public void cancel() {
		this.isCancel = true;
		
		try {
			// If run has not finished within 2 seconds, cancel returns anyway and the loop still
			// ends after its current round.
			this.countdownLatch.await(2, TimeUnit.SECONDS);
		} catch (InterruptedException e) {
			e.printStackTrace();
		}
	}
	
	public void setFingerprintCaptureListener(FingerprintCaptureListener fingerprintCaptureListener) {
		this.fingerprintCaptureListener = fingerprintCaptureListener;
	}
	
	public void setCaptureMode(int captureMode) {
		this.captureMode = captureMode;
	}
	
	public boolean isCancel() {
		return this.isCancel;
	}
	
}
