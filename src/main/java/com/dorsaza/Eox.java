/*
 * Connects to a USB device, runs a two-step authorization handshake, then polls for readings and
 * passes each one to a single listener. getInstance builds the one instance and wires a Usb object
 * to UsbReceiver as its listener and to MComulativeProtocol as its decoder. create() starts
 * InitUsb, which opens the device, starts the receive thread, and then sends the auth, confirm and
 * read commands in that order, resending each every 100 ms until its flag is set. The receive
 * thread sets those flags and authReturnData, and it reads the shared cmd field to know which
 * reply to expect.
 */
package com.dorsaza;

import android.content.Context;
import android.hardware.usb.UsbDevice;

import com.dorsaza.communication.CumulativeProtocolDecoder;
import com.dorsaza.communication.DataHandle;
import com.dorsaza.communication.Frame;
import com.dorsaza.communication.ProtocolUtil;
import com.dorsaza.communication.StateMachine;
import com.dorsaza.communication.Usb;
import com.dorsaza.communication.UsbEventListener;
import com.dorsaza.model.EoxInfo;

import java.util.Arrays;
import java.util.LinkedList;
import java.util.List;
import java.util.concurrent.Callable;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.TimeoutException;

public class Eox {
	private static volatile Eox eox = null;
	private Usb usb = null;
	private Context context = null;
	private EoxEventListener eoxEventListener = null;
	/**
	 * Written by InitUsb before each send and read on the receive thread. NONE has no case in
	 * UsbReceiver, so frames that arrive before the first send are ignored.
	 */
	private volatile Command cmd = null;
	/**
	 * Bounds the whole InitUsb sequence, from the device search through the first reading.
	 */
	private int openUsbTimeOut = 120;// 开启Usb超时时间,单位s

	// 是否授权验证
	private volatile boolean isCmdSucessed_auth = false;
	/**
	 * UsbReceiver sets each flag when the matching reply arrives, which ends the matching resend
	 * loop in InitUsb. destroy() sets all three so that any loop still running also ends.
	 */
	private volatile boolean isCmdSucessed_auth_conform = false;
	private volatile boolean isCmdSucessed_read = false;

	private byte[] authReturnData = null;
	private InitUsb initUsb = null;
	private UsbDevice device = null;

	
	/**
	 * The context and listener take effect only on the first call; later calls return the existing
	 * instance and keep the first listener.
	 */
	public static Eox getInstance(Context context, EoxEventListener eoxEventListener) {

		if (eox == null) {
			synchronized (Eox.class) {
				if (null == eox) {
					eox = new Eox();
					eox.init(context, eoxEventListener);
				}
			}
		}
		return eox;
	}

	/**
	 * The listener and decoder must be set before Usb.start: the receive loop exits at once
	 * without a listener and drops every chunk while the decoder is null.
	 */
	private void init(Context context, EoxEventListener eoxEventListener) {
		this.context = context;
		this.eoxEventListener = eoxEventListener;
		usb = new Usb(context);
		usb.addUsbEventListener(new UsbReceiver());
		usb.addFilterChain(new MComulativeProtocol());
		cmd = Command.NONE;
	}

	/**
	 * Create instance and open Usbdevice
	 */
	public void create() {
		isCmdSucessed_auth = false;
		isCmdSucessed_auth_conform = false;
		isCmdSucessed_read = false;
		try {
			initUsb = new InitUsb();
			initUsb.start();
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	public void destroy() {
		usb.close();
		initUsb = null;
		device = null;

		isCmdSucessed_auth = true;
		isCmdSucessed_auth_conform = true;
		isCmdSucessed_read = true;

		DataHandle.resetData();
	}

	public void setDevice(UsbDevice device) {
		this.device = device;
	}

	public UsbDevice getDevice() {
		return device;
	}

	/**
	 * Runs the blocking connect-and-handshake sequence on its own thread; isOk becomes true only
	 * if the sequence finishes within openUsbTimeOut.
	 */
	class InitUsb extends Thread {
		boolean isOk = false;

		@Override
		public void run() {

			ExecutorService executor = Executors.newSingleThreadExecutor();

			Future<Boolean> future = executor
					.submit(new Callable<Boolean>() {

						@Override
						public Boolean call() throws Exception {

							while (usb.getUsbDevice() == null) {
								
								if (device == null) {
									
									usb.init();
								
								} else {
									usb.init(device);
								}
								Thread.sleep(100);
							}

							while (true) {
								if (usb.open() == Usb.SUCESSED) {
									break;
								}
								Thread.sleep(100);
							}
							
							// The receive thread starts before the first write, so the auth reply
							// is caught.
							usb.start();
							while (!isCmdSucessed_auth) {
								cmd = Command.AUTH;
								usb.write(ProtocolUtil.genAuthCommand(), -1);
								Thread.sleep(100);
							}
							// If decryption fails, getSecretKeySpec returns null and the confirm
							// frame is sent with no data.
							while (!isCmdSucessed_auth_conform) {
								cmd = Command.AUTH_CONFORM;
								usb.write(ProtocolUtil
										.genAuthConfirmCommand(DataHandle
												.getSecretKeySpec(authReturnData)),
										-1);
								Thread.sleep(100);
							}
							while (!isCmdSucessed_read) {
								cmd = Command.READ_DATA;
								usb.write(ProtocolUtil.genTestCommannd(), -1);
								Thread.sleep(100);
							}

							isCmdSucessed_auth = isCmdSucessed_auth_conform = isCmdSucessed_read = false;

							return true;
						}
					});

			try {
				isOk = future.get(openUsbTimeOut, TimeUnit.SECONDS);
			} catch (InterruptedException e1) {
				e1.printStackTrace();
			} catch (ExecutionException e1) {
				e1.printStackTrace();
			} catch (TimeoutException e1) {
				e1.printStackTrace();
			} finally {
				// Interrupts the callable's sleeps, so after a timeout its retry loops end instead
				// of running on.
				executor.shutdownNow();
			}
		}

	}

	class UsbReceiver implements UsbEventListener {
		public void UsbEvent(Frame frame) {
			switch (cmd) 
			{
			case AUTH:
				// Every frame in this phase overwrites authReturnData, but only an R_AUTH frame
				// gives non-null data and ends the auth loop.
				authReturnData = DataHandle.getAuth(frame);
				if (null != authReturnData)
					isCmdSucessed_auth = true;
				break;

			case AUTH_CONFORM:
				if (DataHandle.getAuthConfirm(frame)) {
					isCmdSucessed_auth_conform = true;
				}
				break;

			case READ_DATA:
				isCmdSucessed_read = true;
				// The state is read before the new sample is added. On a change, observers are
				// notified, and STATE_FINGER_NOT_INSERT also clears the core first.
				int state = DataHandle.getState();
				if (StateMachine.getInstance().getCurrentState() != state) {

					StateMachine.getInstance().setCurrentState(state);

					if (state == StateMachine.STATE_FINGER_NOT_INSERT) {
						DataHandle.resetData();
					}
				}
				DataHandle.putDataIntoCore(frame);
				EoxInfo eoxInfo = new EoxInfo();
				eoxInfo.setState(DataHandle.getState());
				eoxInfo.setAcIr(DataHandle.getAcIr());
				eoxInfo.setAcRed(DataHandle.getAcRed());
				eoxInfo.setBreatheRate(DataHandle.getBreatheRate());
				eoxInfo.setHeartRate(DataHandle.getHeartRate());
				eoxInfo.setPiIr(DataHandle.getPiIr());
				eoxInfo.setSpo2(DataHandle.getSpo2());
				eoxEventListener.EoxEvent(eoxInfo);
				break;
			}
		}
	}

	class MComulativeProtocol implements CumulativeProtocolDecoder {
		private final int MSG_HEAD = 0xAA;
		private final int MSG_MIN_LEN = 9;

		private byte[] body = null;
		private byte ctlwd = 0;
		private byte len = 0;
		private Frame frame = null;

		public List<Frame> decode(byte[] in) {
			List<Frame> frames = new LinkedList<Frame>();
			if (in.length < MSG_MIN_LEN)
				return frames;
			if ((0xFF & in[0]) == MSG_HEAD) {
				len = in[1];
				int length = 0xFF & len;
				// Example: a length of 5 copies in[2..6]. body[0] is the control word, body[1..2]
				// is the data, and body[3] (which is in[5]) is the checksum, the same layout
				// Frame.toByteArray writes.
				if (length > 2 && (in.length - 2) >= length) {
					body = Arrays.copyOfRange(in, 2, length + 2);
					ctlwd = body[0];
					// The checksum XORs the length byte with the control word and each data byte.
					byte validate = len;
					for (int n = 0; n < length - 2; ++n) {

						validate ^= body[n];
					}

					if (body.length < length)
						return frames;

					if (body[length - 2] == validate) {
						frame = new Frame(ctlwd, Arrays.copyOfRange(body, 1,
								length - 2));
						frames.add(frame);
					}
				}
			}
			return frames;
		}
	}

	enum Command {
		NONE, AUTH, AUTH_CONFORM, READ_DATA
	};
}
