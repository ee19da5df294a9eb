/*
 * Tests the signal-processing core by feeding synthetic {ir, red} pairs through
 * DorsazaCore.putData, then reading state, heart rate, SpO2, PI and breathing rate back from
 * DorsazaCore and the ratio, coefficients and kept IR data from an OxCore that shares the same
 * native state. The reset before each test keeps one test's samples out of the next. The
 * coefficient test puts back the defaults that the other SpO2 expectations assume. The tests also
 * check the bulk IR getter, reset, and the authorisation reply that DataHandle derives from an
 * encrypted challenge.
 */
package com.dorsaza;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.dorsaza.communication.DataHandle;
import com.dorsaza.communication.StateMachine;
import com.dorsaza.eox.core.DorsazaCore;
import com.dorsaza.eox.core.OxCore;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.Arrays;
import java.util.Random;

import javax.crypto.Cipher;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;

// OxCore 须在 Robolectric 的类加载器里加载; native 状态是全局的
@RunWith(RobolectricTestRunner.class)
public class CoreTest {
	/**
	 * A singleton, so every test works on the same core; OxCore reads the same state through its
	 * own instance.
	 */
	private final DorsazaCore core = DorsazaCore.getInstance();
	private final OxCore oxCore = new OxCore();

	@Before
	public void reset() {
		core.reset();
	}

	private void put(int[][] samples) {
		for (int[] sample : samples) {
			core.putData(sample[0], sample[1]);
		}
	}

	@Test
	public void readingsFollowTheSamples() {
		// 20 s at 50 samples a second is 1000 pairs; after the first 100 (2 s) the wave is still
		// unstable, and the normal state is checked only once all 1000 are in.
		int[][] samples = Samples.pulse(20, 60, 12, 0.6);
		put(Arrays.copyOf(samples, 100));
		assertEquals(StateMachine.STATE_WAVE_UNSTABLE, core.getState());
		put(Arrays.copyOfRange(samples, 100, samples.length));
		assertEquals(StateMachine.STATE_TEST_NORMAL, core.getState());
		assertEquals(60, core.getHeartRate(), 1);
		// With the default coefficients (0, -25, 110), a ratio of 0.6 gives 110 - 15 = 95.
		assertEquals(110 - 25 * 0.6, core.getSPO2(), 1);
		assertEquals(0.6, oxCore.getRatio(), 0.02);
		// The 300-amplitude heart component swings 600 peak to peak over the 15000 IR baseline,
		// which is 4 percent.
		assertEquals(2 * 300 / 15000.0 * 100, core.getPiIr(), 0.4);
		assertEquals(12, core.getBreatheRate(), 1);
	}

	@Test
	public void coefficientsSetSpo2() {
		// With the first coefficient 0, the expected SpO2 is third + second × ratio: 100 - 20 ×
		// 0.5 = 90.
		oxCore.setCoefficient(0, -20, 100);
		try {
			assertEquals(-20, oxCore.getCoefficientB(), 0);
			put(Samples.pulse(10, 72, 15, 0.5));
			assertEquals(100 - 20 * 0.5, core.getSPO2(), 1);
		} finally {
			// Restored in finally because the state is global and later tests expect 110 - 25 ×
			// ratio.
			oxCore.setCoefficient(0, -25, 110);
		}
	}

	@Test
	public void bulkGetterCopiesNoMoreThanIsKept() {
		put(new int[][] { { 15000, 12000 }, { 15150, 12000 }, { 15300, 12000 } });
		// Three samples went in, so asking for four fails.
		assertFalse(oxCore.getOriginalIrData(new double[4], 4, 4));
		double[] data = new double[3];
		// Only the first two slots are filled and the third stays 0.
		assertTrue(oxCore.getOriginalIrData(data, 3, 2));
		assertArrayEquals(new double[] { 1111, 1122, 0 }, data, 1e-9);
	}

	@Test
	public void resetEmptiesTheCore() {
		// Starts at 0 because of the reset in the @Before method.
		assertEquals(0, core.getLastACIR(), 0);
		put(Samples.pulse(10, 72, 15, 0.52));
		assertTrue(core.getHeartRate() > 0);
		core.reset();
		assertEquals(StateMachine.STATE_FINGER_NOT_INSERT, core.getState());
		assertEquals(0, oxCore.getOriginalIrLen());
		assertEquals(0, core.getHeartRate(), 0);
	}

	@Test
	public void secretKeySpecIsTheStartOfTheDecryptedChallenge() throws Exception {
		byte[] challenge = new byte[16];
		new Random(7).nextBytes(challenge);
		Cipher cipher = Cipher.getInstance("AES/CBC/NoPadding");
		cipher.init(Cipher.ENCRYPT_MODE, new SecretKeySpec(new byte[16], "AES"), new IvParameterSpec(new byte[16]));
		assertArrayEquals(Arrays.copyOf(challenge, 8), DataHandle.getSecretKeySpec(cipher.doFinal(challenge)));
	}
}
