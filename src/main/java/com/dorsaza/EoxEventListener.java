package com.dorsaza;

import com.dorsaza.model.EoxInfo;

public interface EoxEventListener {

	/**
	 * 事件触发器
	 * @param eoxInfo 触发事件的消息体
	 * @see EoxInfo
	 */
	void EoxEvent(EoxInfo eoxInfo);
}
