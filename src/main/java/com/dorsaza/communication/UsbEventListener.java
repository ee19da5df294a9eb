package com.dorsaza.communication;

/**
 * USB消息处理器
 * 
 * 
 */
public interface UsbEventListener {
	/**
	 * 消息处理
	 * 
	 * @param data 消息体
	 */
	void UsbEvent(Frame data);
}
