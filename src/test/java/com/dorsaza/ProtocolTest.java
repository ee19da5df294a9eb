/*
 * Checks the frame codec and ProtocolUtil. Each frame is built with Frame, padded to the 32-byte
 * read size, and decoded by the Eox inner decoder. A bad checksum, a bad head or a length too
 * short must give no frame. The tests also check how sample values and authorisation frames are
 * read.
 */
package com.dorsaza;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import com.dorsaza.communication.Frame;
import com.dorsaza.communication.ProtocolUtil;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.Arrays;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class ProtocolTest {

	// Usb 每次读进 32 字节的缓冲区
	private static List<Frame> decode(byte[] bytes) {
		// The decoder is an inner class, so an Eox instance is needed. The zero padding must not
		// yield extra frames, as the size-1 check shows.
		return new Eox().new MComulativeProtocol().decode(Arrays.copyOf(bytes, 32));
	}

	@Test
	public void frameComesBackThroughTheDecoder() {
		byte[] data = { 1, 2, 3, 4 };
		List<Frame> frames = decode(new Frame(Frame.Control.R_READ_DATA, data).toByteArray());
		assertEquals(1, frames.size());
		assertEquals(Frame.Control.R_READ_DATA, frames.get(0).getControlword());
		assertArrayEquals(data, frames.get(0).getData());
	}

	@Test
	public void wrongChecksumOrHeadGivesNoFrame() {
		byte[] checksum = new Frame(Frame.Control.R_AUTH_SUCESS, null).toByteArray();
		// With no data, byte 3 comes right after the control word; flipping one bit must spoil the
		// checksum.
		checksum[3] ^= 1;
		assertTrue(decode(checksum).isEmpty());
		byte[] head = new Frame(Frame.Control.R_AUTH_SUCESS, null).toByteArray();
		// Only the head byte is changed.
		head[0] = 0x55;
		assertTrue(decode(head).isEmpty());
	}

	// 长度字节 0, 1, 2 装不下控制字和校验
	@Test
	public void lengthTooShortGivesNoFrame() {
		for (int length = 0; length <= 2; length++)
			assertTrue(decode(new byte[] { (byte) 0xAA, (byte) length, (byte) length }).isEmpty());
	}

	@Test
	public void testDataIsTwoLittleEndianValues() {
		// Low byte first: 0x3a98 is 15000 and 0x2ee0 is 12000.
		double[] out = ProtocolUtil.getTestData(new Frame(Frame.Control.R_READ_DATA,
				new byte[] { (byte) 0x98, 0x3a, (byte) 0xe0, 0x2e }));
		assertEquals(15000, out[0], 0);
		assertEquals(12000, out[1], 0);
		// Null for a control word other than R_READ_DATA, or for six data bytes instead of four.
		assertNull(ProtocolUtil.getTestData(new Frame(Frame.Control.R_AUTH, new byte[4])));
		assertNull(ProtocolUtil.getTestData(new Frame(Frame.Control.R_READ_DATA, new byte[6])));
	}

	@Test
	public void authorisationGoesByControlWord() {
		byte[] cipher = new byte[16];
		// The R_AUTH data comes back as it is; other control words give null.
		assertArrayEquals(cipher, ProtocolUtil.auth(new Frame(Frame.Control.R_AUTH, cipher)));
		assertNull(ProtocolUtil.auth(new Frame(Frame.Control.R_AUTH_SUCESS, cipher)));
		assertTrue(ProtocolUtil.authConfirm(new Frame(Frame.Control.R_AUTH_SUCESS, null)));
		assertFalse(ProtocolUtil.authConfirm(new Frame(Frame.Control.R_AUTH_FAILED, null)));
	}
}
