/*
 * Stand-in for the USB pulse oximeter (behind a CH340 USB-serial chip), which these machines lack.
 * It is a Robolectric shadow of UsbDeviceConnection, put in with @Config(shadows = UsbOximeter.class),
 * and plays the device's side of the protocol: the AES-CBC authorisation, then one R_READ_DATA frame
 * a read from a recording of raw "ir red" pairs, 50 a second, with no pacing.
 */
package com.dorsaza.stub;

import static org.robolectric.Shadows.shadowOf;

import android.hardware.usb.IUsbSerialReader;
import android.hardware.usb.UsbConfiguration;
import android.hardware.usb.UsbConstants;
import android.hardware.usb.UsbDevice;
import android.hardware.usb.UsbDeviceConnection;
import android.hardware.usb.UsbEndpoint;
import android.hardware.usb.UsbInterface;
import android.hardware.usb.UsbManager;
import android.os.Parcelable;

import com.dorsaza.communication.Frame;

import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.security.GeneralSecurityException;
import java.security.SecureRandom;
import java.util.Arrays;
import java.util.Map;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

import javax.crypto.Cipher;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;

@Implements(UsbDeviceConnection.class)
public class UsbOximeter {
	// 与 SDK 共用的 AES 密钥和初始向量: 全零
	private static final byte[] KEY = new byte[16];
	private static final byte[] INIT_VECTOR = new byte[16];
	private static final Map<String, int[][]> recordings = new ConcurrentHashMap<>();
	private static final Map<String, UsbOximeter> connections = new ConcurrentHashMap<>();

	private final BlockingQueue<byte[]> answers = new LinkedBlockingQueue<>();
	private int[][] samples;
	private byte[] challenge = null;
	private volatile boolean confirmed = false;
	private boolean streaming = false;
	private volatile boolean closed = false;

	/** Builds the device, keeps its recording and plugs it in, with or without permission. */
	public static UsbDevice plug(String name, int[][] samples, boolean permission) {
		UsbEndpoint in = new UsbEndpoint(0x82, UsbConstants.USB_ENDPOINT_XFER_BULK, 32, 0);
		UsbEndpoint out = new UsbEndpoint(0x02, UsbConstants.USB_ENDPOINT_XFER_BULK, 32, 0);
		UsbInterface usbInterface = new UsbInterface(0, 0, null, UsbConstants.USB_CLASS_VENDOR_SPEC, 1, 2);
		usbInterface.setEndpoints(new Parcelable[] { in, out });
		UsbConfiguration configuration = new UsbConfiguration(1, null, 0x80, 49);
		configuration.setInterfaces(new Parcelable[] { usbInterface });
		UsbDevice device = new UsbDevice.Builder(name, 0x1a86, 0x7523, UsbConstants.USB_CLASS_VENDOR_SPEC, 0, 0,
				null, null, "2.64", new UsbConfiguration[] { configuration }, null, false, false, false, false, false)
				.build(new IUsbSerialReader.Default());
		recordings.put(name, samples);
		shadowOf(RuntimeEnvironment.getApplication().getSystemService(UsbManager.class))
				.addOrUpdateUsbDevice(device, permission);
		return device;
	}

	/** Reads a recording: one "ir red" pair a line. */
	public static int[][] read(String file) throws IOException {
		return Files.readAllLines(Paths.get(file)).stream().filter(line -> !line.isBlank())
				.map(line -> Arrays.stream(line.trim().split("\\s+")).mapToInt(Integer::parseInt).toArray())
				.toArray(int[][]::new);
	}

	public static boolean isOpen(UsbDevice device) {
		UsbOximeter connection = connections.get(device.getDeviceName());
		return connection != null && !connection.closed;
	}

	@Implementation
	protected void __constructor__(UsbDevice device) {
		samples = recordings.get(device.getDeviceName());
		connections.put(device.getDeviceName(), this);
	}

	@Implementation
	protected boolean claimInterface(UsbInterface usbInterface, boolean force) {
		// Always reports the interface as claimed, whereas Android's claimInterface returns false
		// when the claim fails.
		return true;
	}

	// CH340 的设置 (Usb.UartInit): 答应所要的长度
	@Implementation
	protected int controlTransfer(int requestType, int request, int value, int index, byte[] buffer, int length,
			int timeout) {
		// Sends nothing and returns the requested length, whereas Android performs the control
		// transfer and returns a negative value on failure.
		return length;
	}

	@Implementation
	protected int bulkTransfer(UsbEndpoint endpoint, byte[] buffer, int length, int timeout) {
		// Unlike Android, nothing crosses the bus. Out data is taken at once regardless of the
		// timeout, and an in call returns one queued frame per call.
		if (endpoint.getDirection() == UsbConstants.USB_DIR_OUT) {
			take(Arrays.copyOf(buffer, length));
			return length;
		}
		byte[] frame;
		try {
			frame = answers.poll(timeout, TimeUnit.MILLISECONDS);
		} catch (InterruptedException e) {
			return -1;
		}
		if (frame == null || closed)
			return -1;
		System.arraycopy(frame, 0, buffer, 0, frame.length);
		return frame.length;
	}

	@Implementation
	protected void close() {
		// Only marks the connection closed and wakes a waiting read, whereas Android's close
		// releases the device's system resources.
		closed = true;
		answers.offer(new byte[0]);
	}

	// 设备一方: 收到 SDK 的一帧
	private void take(byte[] frame) {
		byte control = frame[2];
		byte[] data = Arrays.copyOfRange(frame, 3, frame[1]);
		if (control == Frame.Control.W_AUTH) {
			challenge = new byte[16];
			new SecureRandom().nextBytes(challenge);
			try {
				Cipher cipher = Cipher.getInstance("AES/CBC/NoPadding");
				cipher.init(Cipher.ENCRYPT_MODE, new SecretKeySpec(KEY, "AES"), new IvParameterSpec(INIT_VECTOR));
				answer(Frame.Control.R_AUTH, cipher.doFinal(challenge));
			} catch (GeneralSecurityException e) {
				throw new IllegalStateException(e);
			}
		} else if (control == Frame.Control.W_AUTH_CONFORM) {
			confirmed = challenge != null && Arrays.equals(data, Arrays.copyOf(challenge, 8));
			answer(confirmed ? Frame.Control.R_AUTH_SUCESS : Frame.Control.R_AUTH_FAILED, null);
		} else if (control == Frame.Control.W_READ_DATA && confirmed && !streaming) {
			streaming = true;
			for (int[] sample : samples) {
				answer(Frame.Control.R_READ_DATA, new byte[] { (byte) sample[0], (byte) (sample[0] >> 8),
						(byte) sample[1], (byte) (sample[1] >> 8) });
			}
		}
	}

	private void answer(byte control, byte[] data) {
		answers.offer(new Frame(control, data).toByteArray());
	}
}
