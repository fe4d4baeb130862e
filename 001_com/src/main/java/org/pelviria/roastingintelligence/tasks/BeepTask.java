/*
 * Runnable that plays the same tone a fixed number of times through JavaFxUtil.tone, sleeping
 * pause milliseconds (500 unless setPause is called before run) after each tone, including the
 * last.
 */
package org.pelviria.roastingintelligence.tasks;

import com.pelviria.roastingintelligence.ui.JavaFxUtil;

public class BeepTask implements Runnable {
	private final int times;
	private final int hz;
	private final int millis;
	private int pause = 500;
	
	public BeepTask(int times, int hz, int millis) {
		this.times = times;
		this.hz = hz;
		this.millis = millis;
	}
	
	public void setPause(int pause) {
		this.pause = pause;
	}
	
	@Override
	public void run() {
		for (int i = 0; i < times; i++) {
			try {
				JavaFxUtil.tone(hz, millis, 2.0);
				Thread.sleep(pause);
			} catch (Exception e) {
				// A failure of the tone call or an interrupt during the sleep ends the loop and is
				// rethrown wrapped in a RuntimeException.
				throw new RuntimeException(e);
			}
		}
	}
}
