/*
 * Drives Eox end to end through the shadowed USB connection. Each test plugs a device with
 * synthetic samples, calls create, and takes what the listener pushes into a shared queue. The
 * tests cover streaming, choosing a device, waiting for permission and timing out on it, destroy,
 * and the order of StateMachine states. The queue is cleared before each test and Eox destroyed
 * after it. Shared settings a test changes, such as the timeout or an observer, are put back in
 * finally.
 */
package com.dorsaza;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.hardware.usb.UsbDevice;
import android.hardware.usb.UsbManager;

import com.dorsaza.communication.StateMachine;
import com.dorsaza.eox.core.OxCore;
import com.dorsaza.model.EoxInfo;
import com.dorsaza.stub.UsbOximeter;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Observer;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;
import java.util.stream.Stream;

// Eox 是单例, 留着第一次的 listener: 它把读数交给正在跑的测试
@RunWith(RobolectricTestRunner.class)
@Config(shadows = UsbOximeter.class)
public class EoxTest {
	private static final String DEVICE = "/dev/bus/usb/001/002";
	/**
	 * Static so that the listener the singleton kept from the first getInstance keeps feeding this
	 * queue in every later test.
	 */
	private static final BlockingQueue<EoxInfo> readings = new LinkedBlockingQueue<>();
	private Eox eox;

	@Before
	public void setUp() {
		readings.clear();
		eox = Eox.getInstance(RuntimeEnvironment.getApplication(), readings::add);
	}

	@After
	public void tearDown() {
		// Closes the device so the next test's create starts from nothing open.
		eox.destroy();
	}

	/**
	 * Waits up to 20 s for each of count readings and returns the last one, failing with the index
	 * that never came; one reading is expected per sample.
	 */
	private static EoxInfo last(int count) throws InterruptedException {
		EoxInfo info = null;
		for (int n = 0; n < count; n++) {
			info = readings.poll(20, TimeUnit.SECONDS);
			assertNotNull("reading " + n + " of " + count, info);
		}
		return info;
	}

	@Test
	public void createStreamsReadings() throws Exception {
		int[][] samples = Samples.pulse(15, 72, 15, 0.52);
		UsbOximeter.plug(DEVICE, samples, true);
		eox.create();
		// 15 s of samples gives 750 readings; the last is taken after the whole recording has been
		// processed.
		EoxInfo info = last(samples.length);
		assertEquals(72, info.getHeartRate(), 1);
		assertEquals(110 - 25 * 0.52, info.getSpo2(), 1);
	}

	@Test
	public void setDeviceOpensThatDevice() throws Exception {
		UsbDevice first = UsbOximeter.plug(DEVICE, Samples.pulse(10, 60, 15, 0.5), true);
		UsbDevice second = UsbOximeter.plug("/dev/bus/usb/001/003", Samples.pulse(10, 100, 15, 0.5), true);
		UsbManager manager = RuntimeEnvironment.getApplication().getSystemService(UsbManager.class);
		// 不设置时 Usb 打开列表里的第一个
		UsbDevice chosen = manager.getDeviceList().values().iterator().next().equals(first) ? second : first;
		// The device not opened by default is chosen, so the 60 against 100 bpm result shows
		// setDevice was honoured; 10 s gives 500 readings.
		eox.setDevice(chosen);
		eox.create();
		assertEquals(chosen == first ? 60 : 100, last(500).getHeartRate(), 1);
	}

	@Test
	public void createWaitsForPermission() throws Exception {
		int[][] samples = Samples.pulse(10, 72, 15, 0.52);
		UsbDevice device = UsbOximeter.plug(DEVICE, samples, false);
		eox.create();
		Thread.sleep(500);
		// Without permission, create must still be waiting, so nothing is read.
		assertTrue(readings.isEmpty());
		shadowOf(RuntimeEnvironment.getApplication().getSystemService(UsbManager.class))
				.addOrUpdateUsbDevice(device, true);
		assertEquals(72, last(samples.length).getHeartRate(), 1);
	}

	@Test
	public void createGivesUpAtTheTimeout() throws Exception {
		int[][] samples = Samples.pulse(10, 72, 15, 0.52);
		UsbDevice device = UsbOximeter.plug(DEVICE, samples, false);
		// Set by reflection to 1, and the test expects the wait to be over within the 1.5 s sleep.
		Field timeout = Eox.class.getDeclaredField("openUsbTimeOut");
		timeout.setAccessible(true);
		timeout.setInt(eox, 1);
		try {
			eox.create();
			Thread.sleep(1500);
		} finally {
			timeout.setInt(eox, 120);
		}
		// 超时之后才给权限: 那次 create() 已经放弃
		shadowOf(RuntimeEnvironment.getApplication().getSystemService(UsbManager.class))
				.addOrUpdateUsbDevice(device, true);
		Thread.sleep(500);
		// Permission granted after the give-up must not reopen the device; only a new create
		// reads.
		assertFalse(UsbOximeter.isOpen(device));
		assertTrue(readings.isEmpty());
		eox.create();
		assertEquals(72, last(samples.length).getHeartRate(), 1);
	}

	@Test
	public void destroyClosesAndEmpties() throws Exception {
		// 600 s is 30000 samples, far more than can be read before destroy, so the stream is still
		// running when it is stopped.
		UsbDevice device = UsbOximeter.plug(DEVICE, Samples.pulse(600, 72, 15, 0.52), true);
		eox.create();
		last(1);
		eox.destroy();
		readings.clear();
		Thread.sleep(300);
		assertFalse(UsbOximeter.isOpen(device));
		assertTrue(readings.isEmpty());
		assertEquals(0, new OxCore().getOriginalIrLen());
	}

	@Test
	public void stateFollowsTheFinger() throws Exception {
		// 1 s of no finger, 10 s of pulse and 1 s of no finger make 600 samples.
		int[][] samples = Stream.of(Samples.noFinger(1), Samples.pulse(10, 72, 15, 0.52), Samples.noFinger(1))
				.flatMap(Arrays::stream).toArray(int[][]::new);
		List<Object> states = new ArrayList<>();
		Observer observer = (o, state) -> states.add(state);
		// Fixes the start state so the recorded sequence does not depend on what an earlier test
		// left.
		StateMachine.getInstance().setCurrentState(StateMachine.STATE_DEVICE_NOT_INSERT);
		StateMachine.getInstance().addObserver(observer);
		try {
			UsbOximeter.plug(DEVICE, samples, true);
			eox.create();
			last(samples.length);
		} finally {
			// Removed in finally because StateMachine is a singleton and later tests would
			// otherwise feed this list.
			StateMachine.getInstance().deleteObserver(observer);
		}
		// Four entries for 600 samples: the observer sees each change once, not every sample.
		assertEquals(Arrays.asList(StateMachine.STATE_FINGER_NOT_INSERT, StateMachine.STATE_WAVE_UNSTABLE,
				StateMachine.STATE_TEST_NORMAL, StateMachine.STATE_FINGER_NOT_INSERT), states);
		assertEquals(0, new OxCore().getOriginalIrLen());
	}
}
