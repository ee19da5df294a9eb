/*
 * Runs the SDK the way an app would, against the shadowed oximeter. It plugs a device with a
 * recording and permission, logs each state change, and creates Eox with a listener that counts
 * readings and prints every fiftieth. It then waits until the readings stop and destroys Eox. It
 * asserts nothing; the printed lines are its output.
 */
package com.dorsaza;

import com.dorsaza.communication.StateMachine;
import com.dorsaza.model.EoxInfo;
import com.dorsaza.stub.UsbOximeter;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

import java.util.concurrent.atomic.AtomicInteger;
import java.util.concurrent.atomic.AtomicReference;

/**
 * What an app does with the SDK, on the stand-in oximeter playing the recording that -Dsamples names:
 * mvn -B test -Dtest=EoxExample [-Dsamples=FILE]
 */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = UsbOximeter.class)
public class EoxExample {

	private static void print(int n, EoxInfo info) {
		System.out.printf("reading %d: state %d, heart rate %.1f, SpO2 %.1f, PI %.2f, breathe rate %.0f, AC IR %.2f, AC red %.2f%n",
				n, info.getState(), info.getHeartRate(), info.getSpo2(), info.getPiIr(), info.getBreatheRate(),
				info.getAcIr(), info.getAcRed());
	}

	@Test
	public void run() throws Exception {
		// Without -Dsamples this reads stubs/recording.txt relative to the working directory.
		// Permission is granted at once, so create never waits for it.
		UsbOximeter.plug("/dev/bus/usb/001/002", UsbOximeter.read(System.getProperty("samples", "stubs/recording.txt")), true);
		StateMachine.getInstance().addObserver((o, state) -> System.out.println("state -> " + state));

		AtomicInteger count = new AtomicInteger();
		AtomicReference<EoxInfo> last = new AtomicReference<>();
		Eox eox = Eox.getInstance(RuntimeEnvironment.getApplication(), info -> {
			last.set(info);
			if (count.incrementAndGet() % 50 == 0)
				print(count.get(), info);
		});
		eox.create();
		// 读数开始后, 录音读完便不再有读数
		int seen;
		// Keeps sleeping while no reading has arrived, and stops after the first one-second
		// interval in which the count did not change.
		do {
			seen = count.get();
			Thread.sleep(1000);
		} while (seen == 0 || seen != count.get());
		// Prints the final reading unless it was already printed as a fiftieth.
		if (seen % 50 != 0)
			print(seen, last.get());
		eox.destroy();
	}
}
