/*
 * Wraps Android USB host access for one device. It picks a device and the bulk endpoints of that
 * device's last interface, gets permission, opens and claims the interface, and runs the vendor
 * control transfers in UartInit. Calls go init, then open, then start. start launches a thread
 * that reads 32-byte chunks, passes each chunk to the decoder set by addFilterChain, and passes
 * each decoded frame to the listener set by addUsbEventListener. close stops that thread and
 * clears every handle, so init must run again before the next open.
 */
package com.dorsaza.communication;

import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.hardware.usb.UsbConstants;
import android.hardware.usb.UsbDevice;
import android.hardware.usb.UsbDeviceConnection;
import android.hardware.usb.UsbEndpoint;
import android.hardware.usb.UsbInterface;
import android.hardware.usb.UsbManager;
import android.util.Log;

import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

public class Usb {

    private final String TAG = Usb.class.getName();

	private Context context = null;
	private UsbManager manager = null;
	// 设备
	private UsbDevice device = null;
	// 定义一个接口
	private UsbInterface uInterface = null;
	// 定义一个输入端点
	private UsbEndpoint inpoint = null;
	// 定义一个输出端点
	private UsbEndpoint outpoint = null;
	// 定义一个连接通道
	private UsbDeviceConnection conn = null;
	private UsbEventListener usbEventListener;
    /**
     * Size of each read buffer, so the decoder sees at most 32 bytes per chunk.
     */
    private int bufferSize = 32;
	private CumulativeProtocolDecoder decoder = null;
	private UsbReceiver usbReceiver = null;

	/**
	 * Set by close and cleared by init; the receive thread checks it before each read.
	 */
	private volatile boolean isUsbReceiverStop = false;
	public UsbDevice getUsbDevice(){
		return device;
	}

	public UsbManager getManager(){
		return manager;
	}


	// 设备被断开监听
	private final BroadcastReceiver usbStateReceiver = new BroadcastReceiver() {
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();
			if (action.equals(UsbManager.ACTION_USB_ACCESSORY_DETACHED)) {
				conn.close();
			}
		}
	};

	// 授权监听
	private final BroadcastReceiver usbPermissionReceiver = new BroadcastReceiver() {
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();
			if (action.equals(ACTION_USB_PERMISSION)) {
				if (manager.hasPermission(device)) {
					conn = manager.openDevice(device);
					if (conn == null) {
						return;
					}

					if (!conn.claimInterface(uInterface, true)) {
						Log.d(TAG, "Unable to open a connection channel.");
						conn.close();
						return;
					} else {
						Log.d(TAG, "open connection channel.");
					}
					context.unregisterReceiver(usbPermissionReceiver);
				}
			}
		}
	};

	private static final String ACTION_USB_PERMISSION = "com.android.example.USB_PERMISSION";
	private static final String USB_SUPPORTED = "android.hardware.usb.host";

    public final static int SUCESSED = 1;
    public final static int FAILED = 0;
    public final static int USB_NO_PERMISSION = -1;
    public final static int USB_OPEN_FAILED = -2;
    public final static int USB_DEVICE_OCCUPY = -3;
    public final static int USB_NO_DEVICE = -4;
    public final static int USB_UART_ERROR = -5;

    private int DEFAULT_TIMEOUT = 500;

	public Usb(Context context) {
		this.context = context;
		manager = (UsbManager) this.context
				.getSystemService(Context.USB_SERVICE);
	}

	/**
	 * Returns the first entry of the device list; with several devices attached, the choice
	 * follows HashMap iteration order.
	 */
	private UsbDevice getDevice() {
		UsbDevice device = null;
		HashMap<String, UsbDevice> usbDevices = manager.getDeviceList();
		if (usbDevices.isEmpty())
			return null;

		Iterator<Map.Entry<String, UsbDevice>> iterator = usbDevices
				.entrySet().iterator();
		if (iterator.hasNext()) {
			Map.Entry<String, UsbDevice> entry = iterator.next();
			device = entry.getValue();
		}
		return device;
	}

	private UsbInterface getUsbInterface(UsbDevice device) {

		return device.getInterface(device.getInterfaceCount() - 1);
	}

	/**
	 * Keeps the last bulk IN and the last bulk OUT endpoint found; if none is found, the fields
	 * keep their earlier values.
	 */
	private void getEndpoint(UsbInterface uInterface) {

		UsbEndpoint ep;
		int count = uInterface.getEndpointCount();
		for (int i = 0; i < count; i++) {

			ep = uInterface.getEndpoint(i);
			if (ep.getType() == UsbConstants.USB_ENDPOINT_XFER_BULK) {
				if (ep.getDirection() == UsbConstants.USB_DIR_IN) {
					inpoint = ep;
				} else if (ep.getDirection() == UsbConstants.USB_DIR_OUT) {
					outpoint = ep;
				}
			}
		}
	}

	private boolean hasPemission(UsbDevice device) {
		return this.manager.hasPermission(device);
	}

	/**
	 * The permission answer arrives asynchronously; open() polls hasPemission rather than waiting
	 * for a broadcast.
	 */
	private void requestPemission(UsbDevice device) {

		PendingIntent mPermissionIntent = PendingIntent.getBroadcast(context,
				0, new Intent(ACTION_USB_PERMISSION), 0);
		this.manager.requestPermission(device, mPermissionIntent);
	}

	public void getDeviceState() {
	}

	public boolean isUsbSupported() {
		return this.context.getPackageManager().hasSystemFeature(
				USB_SUPPORTED);
	}

	/**
	 * 初始化USB
	 */
	public boolean init() {

		device = getDevice();

		if (device == null) {
			return false;
		}
		// 取接口
		uInterface = getUsbInterface(device);
		// 取端点
		getEndpoint(uInterface);
		isUsbReceiverStop = false;
		return true;
	}

	public boolean init(UsbDevice device) {
		this.device = device;
		if (device == null) {
			return false;
		}
		// 取接口
		uInterface = getUsbInterface(device);
		// 取端点
		getEndpoint(uInterface);
		isUsbReceiverStop = false;
		return true;
	}

	/**
	 * Returns SUCESSED or one of the negative codes. Without permission, it requests permission
	 * and then polls every 100 ms until the user grants it; an interrupt restores the interrupt
	 * flag and returns USB_NO_PERMISSION.
	 */
	public int open() {
		if (uInterface == null || device == null) {
			Log.d(TAG, "you have not find usb device.");
			return USB_NO_DEVICE;
		}
		// 申请权限
		if (this.hasPemission(device)) {
			conn = manager.openDevice(device);

		} else {
			Log.d(TAG, "NO Pemission.");
			requestPemission(device);
			while (!this.hasPemission(device)) {
				try {
					Thread.sleep(100);
				} catch (InterruptedException e) {
					Thread.currentThread().interrupt();
					return USB_NO_PERMISSION;
				}
			}
			conn = manager.openDevice(device);
		}
		if (conn == null) {

			return USB_OPEN_FAILED;
		}

		if (!conn.claimInterface(uInterface, true)) {
			Log.d(TAG, "Unable to open a connection channel.");
			conn.close();
			return USB_DEVICE_OCCUPY;
		}

        // Runs only after the interface is claimed, because the control transfers go through conn.
        if (!UartInit()){
            Log.d(TAG, "Init Uart Error");
            conn.close();
            return USB_UART_ERROR;
        }
		Log.d(TAG, "open connection channel.");
		return SUCESSED;
	}

	public void start() {

		// Does nothing before a successful open.
		if (conn == null)
			return;
		this.usbReceiver = new UsbReceiver();
		this.usbReceiver.start();
	}

	public void close() {
		if (conn == null)
			return;
		// Setting the stop flag first lets the receive loop end after its current read.
		isUsbReceiverStop = true;
		UsbReceiver receiver = usbReceiver;
		usbReceiver = null;
		conn.close();
		// 等接收线程退出: 关闭之后不再有数据
		if (receiver != null && receiver != Thread.currentThread()) {
			try {
				receiver.join();
			} catch (InterruptedException e) {
				Thread.currentThread().interrupt();
			}
		}
		// After this, open() returns USB_NO_DEVICE until init runs again.
		device = null;
		uInterface = null;
		inpoint = null;
		outpoint = null;
		conn = null;
	}

	/**
	 * 读取USB流
	 */
	public boolean read(byte[] buffer, int timeout) {
		if (conn == null || inpoint == null) {
			return false;
		}
		// Returns true for any non-negative byte count, without reporting how many bytes arrived.
		if (conn.bulkTransfer(inpoint, buffer, buffer.length, timeout) < 0) {
			Log.d(TAG, "Read failed!");
			return false;
		}
		return true;
	}

	public boolean write(byte [] buffer,int timeout)
	{
		if(conn == null || outpoint == null)return false;
		if(conn.bulkTransfer(outpoint, buffer, buffer.length, timeout) < 0){
			Log.d(TAG, "Write failed!");
			return false;
		}
		return true;
	}

	public void addUsbEventListener(UsbEventListener uel) {
		this.usbEventListener = uel;
	}

	public void addFilterChain(CumulativeProtocolDecoder decoder) {

		this.decoder = decoder;
	}

	/**
	 * 单线程dispatch
	 */
	class UsbReceiver extends Thread {
		private byte[] ioBuffer = new byte[bufferSize];
		private List<Frame> dList = null;

		public void run() {

			while (!isUsbReceiverStop && usbEventListener != null) {
				if (Usb.this.read(ioBuffer, 10000) && null != decoder) {
					dList = decoder.decode(ioBuffer);
					for (Frame frame : dList) {
						usbEventListener.UsbEvent(frame);
					}
				}
			}
			Usb.this.usbReceiver = null;
		}
	}
	
	/**
	 * Only the two IN transfers are checked; a negative result from either one fails the setup,
	 * and the OUT results are ignored.
	 */
	public boolean UartInit()
	{
		byte[] buffer = new byte[8];
		int ret = 0x00;
		Uart_Control_Out(UartCmd.VENDOR_SERIAL_INIT, 0x0000, 0x0000);
		ret = Uart_Control_In(UartCmd.VENDOR_VERSION, 0x0000, 0x0000, buffer, 0x0002);
		if (ret < 0)
			return false;



		Uart_Control_Out(UartCmd.VENDOR_WRITE, 0x1312, 0xd982);
		Uart_Control_Out(UartCmd.VENDOR_WRITE, 0x0f2c, 0x0004);
		ret = Uart_Control_In(UartCmd.VENDOR_READ, 0x2518, 0x0000, buffer, 2);
		if (ret < 0)
			return false;


        Uart_Control_Out(UartCmd.VENDOR_WRITE, 0x2727, 0x0000);

		Uart_Control_Out(UartCmd.VENDOR_MODEM_OUT,0x00ff, 0x0000);

		return true;
	}


	/**
	 * Sends a vendor OUT request with no data stage; the result is the controlTransfer return
	 * value, which is negative on failure.
	 */
	public int Uart_Control_Out(int request, int value, int index) {
		return this.conn.controlTransfer(
                UartCmd.VENDOR_WRITE_TYPE, request, value, index,
				null, 0, DEFAULT_TIMEOUT);
	}

	/**
	 * Reads up to length bytes into buffer with the same 500 ms timeout.
	 */
	public int Uart_Control_In(int request, int value, int index,
			byte[] buffer, int length) {
		return this.conn.controlTransfer(UartCmd.VENDOR_READ_TYPE, request,
				value, index, buffer, length, DEFAULT_TIMEOUT);
	}


    public final class UartCmd{
        public final static int VENDOR_WRITE_TYPE = 0x40;
        public final static int VENDOR_READ_TYPE = 0xC0;
        public final static int VENDOR_READ = 0x95;
        public final static int VENDOR_WRITE = 0x9A;
        public final static int VENDOR_SERIAL_INIT = 0xa1;
        public final static int VENDOR_MODEM_OUT = 0xa4;
        public final static int VENDOR_VERSION = 0x5f;
    }
}
