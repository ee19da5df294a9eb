/*
 * Builds synthetic {ir, red} sample arrays for the tests: a pulse with breathing swing, or a flat
 * no-finger signal.
 */
package com.dorsaza;

/**
 * 测试用的合成原始采样 {ir, red}, 50 个一秒
 */
class Samples {

	/** 脉搏加呼吸起伏; 红光的相对起伏是 IR 的 ratio 倍 */
	static int[][] pulse(double seconds, double heartRate, double breatheRate, double ratio) {
		int[][] samples = new int[(int) (seconds * 50)][];
		for (int i = 0; i < samples.length; i++) {
			double t = i / 50.0;
			double ir = 300 * Math.sin(2 * Math.PI * heartRate / 60 * t)
					+ 400 * Math.sin(2 * Math.PI * breatheRate / 60 * t);
			// IR sits on a baseline of 15000; red scales the same swing by ratio, so a swing of
			// +300 at ratio 0.5 gives 12000 × 1.01 = 12120.
			samples[i] = new int[] { (int) Math.round(15000 + ir), (int) Math.round(12000 * (1 + ratio * ir / 15000)) };
		}
		return samples;
	}

	/** 未插入手指 */
	static int[][] noFinger(double seconds) {
		int[][] samples = new int[(int) (seconds * 50)][];
		for (int i = 0; i < samples.length; i++) {
			samples[i] = new int[] { 600, 450 };
		}
		return samples;
	}
}
