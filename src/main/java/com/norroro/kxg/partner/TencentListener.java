/*
 * A chained Callback that sits in front of the real handler. On success the wrapped handler only
 * ever sees a parsed JSONObject with ret 0, and every rejection is logged once in onFail before it
 * is handed on.
 */
package com.norroro.kxg.partner;

import com.tencent.tauth.http.Callback;
import com.norroro.kxg.util.MiscHelper;

import org.json.JSONObject;

/**
 * First stop of every Tencent open-platform reply. It turns the body into the whole JSONObject and
 * hands it on to the next Callback; a body that does not parse, or one whose "ret" is not 0, goes
 * on as onFail. The next Callback may be null, and either method may run on any thread.
 */
public class TencentListener implements Callback {
	
	private Callback _next = null;
	
	
	public TencentListener(Callback next) {
		_next = next;
	}
	
	
	@Override
	public void onSuccess(Object response) {
		JSONObject json = null;
		try {
			if (response instanceof JSONObject) {
				json = (JSONObject) response;
			} else {
				// String.valueOf turns a null reply into the text "null", which does not parse as
				// an object and becomes onFail(-1).
				json = new JSONObject(String.valueOf(response));
			}
		} catch (Exception e) {
			onFail(-1, "无法解析腾讯返回数据");
			return;
		}
		
		// 返回码,0为成功,缺少时按失败处理
		int ret = json.optInt("ret", -1);
		if (ret != 0) {
			// Passes the server's own code and msg rather than -1, so the next handler can tell a
			// server refusal from a parse failure.
			onFail(ret, json.optString("msg"));
			return;
		}
		
		if (_next != null) {
			_next.onSuccess(json);
		}
	}
	
	
	@Override
	public void onFail(int ret, String msg) {
		MiscHelper.printLog("tencent request failed: " + String.valueOf(ret) + " " + msg);
		if (_next != null) {
			_next.onFail(ret, msg);
		}
	}
	
}
