/*
 * Sends requests to one server endpoint and downloads files over a lazily built Apache HttpClient
 * that each instance holds. A caller fills a SendData, whose session fields are copied from
 * _Runtime.User at construction, and calls SendRequest. SendRequest posts it either as a JSON body
 * or, when a file name is given, as a multipart form with the file's bytes appended. The reply
 * text is parsed by ReceiveData.decodeJSON into a success flag, a note and a sync date.
 * downloadFile streams a URL into a temp path, then renames it into place or deletes it.
 * assertOpen creates the client on first use, close releases it, and clean only trims idle
 * connections.
 */
package com.norroro.kxg.util;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.URI;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.TimeUnit;

import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;
import org.apache.http.HttpStatus;
import org.apache.http.HttpVersion;
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.client.utils.URLEncodedUtils;
import org.apache.http.conn.ClientConnectionManager;
import org.apache.http.conn.params.ConnManagerParams;
import org.apache.http.conn.params.ConnPerRouteBean;
import org.apache.http.conn.scheme.PlainSocketFactory;
import org.apache.http.conn.scheme.Scheme;
import org.apache.http.conn.scheme.SchemeRegistry;
import org.apache.http.entity.ByteArrayEntity;
import org.apache.http.entity.StringEntity;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.impl.conn.tsccm.ThreadSafeClientConnManager;
import org.apache.http.params.BasicHttpParams;
import org.apache.http.params.HttpConnectionParams;
import org.apache.http.params.HttpParams;
import org.apache.http.params.HttpProtocolParams;
import org.apache.http.protocol.HTTP;
import org.apache.http.util.ByteArrayBuffer;
import org.apache.http.util.EntityUtils;
import org.json.JSONObject;

public class NetworkHelper {
	/**
	 * Form field name of the file part in multipart uploads.
	 */
	private static final String UPLOAD_FILE_KEY = "upload_file";
	/**
	 * prepareUploadFileData writes this as "--" + BOUNDARY between parts and "--" + BOUNDARY +
	 * "--" at the end, and uploadFile puts the same value in the Content-Type header, so the two
	 * must always match.
	 */
	private static final String BOUNDARY = "--------------------1234567bcdgptv";
	private static final String SERVER_URL = "http://www.app-server.example/code_v2/index.php/mobile";
	
	// 服务器地址可由设置(系统属性 kxg.server)指定，默认为上面的地址
	private static String serverURL() {
		// Read on every request rather than cached, so a change to the property applies from the
		// next send.
		return System.getProperty("kxg.server", SERVER_URL);
	}
	
	/**
	 * Compared with the reply's receive_code in decodeJSON. Any other code leaves the result
	 * unsuccessful with its default note.
	 */
	public static final class ReceiveCodes {
		public static final String SUCCESS = "succes";
		public static final String FAILED = "failed";
		public static final String TIMEOUT = "timeou";		
	}
	
	/**
	 * A non-static inner class, so creating one needs an enclosing NetworkHelper instance.
	 */
	public final class SendData {
		public String SendCode;
		public String UserID;
		public String SessionID;
		public String LastSyncDate;
		public HashMap<String, Object> OtherParams;
		
		public SendData(){
			SendCode = "";
			// The IDs are copied at construction. A SendData built before the session changes
			// keeps the old values.
			UserID = _Runtime.User.UserID;
			SessionID = _Runtime.User.SessionID;
			LastSyncDate = "";
			OtherParams = new HashMap<String, Object>();
		}
		
		/**
		 * The four fixed keys are written first, then OtherParams. An OtherParams entry with one
		 * of those key names replaces the fixed value, because JSONObject.put overwrites.
		 */
		public JSONObject getJson()throws Exception{
			JSONObject retval = new JSONObject();
			retval.put("send_code", SendCode);
			retval.put("user_id", UserID);
			retval.put("session_id", SessionID);
			retval.put("last_sync_date", LastSyncDate);
			for (Map.Entry<String, Object> entry : OtherParams.entrySet()) {
				retval.put(entry.getKey(), entry.getValue());
			}
			return retval;
		}
	}

	
	/**
	 * Starts as a failed result with a default note. Every early return, non-200 reply or
	 * exception in the send methods therefore yields isSuccess false with that note. intParams is
	 * never set in this class.
	 */
	public final class ReceiveData {
		public boolean isSuccess;
		public String ReceiveNote;
		public String SyncDate;
		public JSONObject ReceiveJSON;
		public int intParams;
		
		public ReceiveData() {
			isSuccess = false;
			ReceiveNote = "网络错误";
			SyncDate = "";
			ReceiveJSON = null;
			intParams = 0;
		}
		
		/**
		 * If parsing fails, the note becomes the data-error text and ReceiveJSON stays null. Only
		 * the success branch sets isSuccess and SyncDate.
		 */
		public void decodeJSON(String json){
			try {
				ReceiveJSON = new JSONObject(json);
			} catch (Exception e) {
				ReceiveNote = "数据错误";
				return;
			}
			// optString returns an empty string for a missing key, so equals never sees null. A
			// missing code matches no branch and keeps the default note.
			String receiveCode = ReceiveJSON.optString("receive_code");
			if (receiveCode.equals(ReceiveCodes.SUCCESS)) {
				isSuccess = true;
				SyncDate = ReceiveJSON.optString("last_sync_date");
			}
			else if (receiveCode.equals(ReceiveCodes.FAILED)) {
				ReceiveNote = ReceiveJSON.optString("receive_note");
			}
			else if (receiveCode.equals(ReceiveCodes.TIMEOUT)) {
				ReceiveNote = "连接超时，请重试";			
				// A timeout reply also stops _Runtime.MSG's timer and calls
				// _Runtime.User.Authenticate(true) before the caller sees the result.
				_Runtime.MSG.cancelTimer();
				_Runtime.User.Authenticate(true);
			}
		}		
	}
	
	/**
	 * Null until assertOpen runs and null again after close. All requests made through this
	 * instance share it.
	 */
	protected HttpClient client;
	
	/**
	 * Builds the client only once, with HTTP/1.1, UTF-8, expect-continue, up to 10 connections per
	 * route, a 1 second wait for a pooled connection, a 50 second connect timeout and a 200 second
	 * read timeout. Only the http scheme on port 80 is registered.
	 */
	private void assertOpen(){
		if (client == null) {
			HttpParams params = new BasicHttpParams();
			HttpProtocolParams.setVersion(params, HttpVersion.HTTP_1_1);
			HttpProtocolParams.setContentCharset(params, HTTP.UTF_8);
			HttpProtocolParams.setUseExpectContinue(params, true);
			HttpProtocolParams.setUserAgent(params, "Mozilla/5.0 (Linux; U; Android 2.2; en-us; Nexus One Build/FRF91) AppleWebKit/533.1 (KHTML, like Gecko) Version/4.0 Mobile Safari/533.1");
			ConnPerRouteBean pool = new ConnPerRouteBean(10);
			ConnManagerParams.setMaxConnectionsPerRoute(params, pool);
			ConnManagerParams.setTimeout(params, 1000);
			HttpConnectionParams.setConnectionTimeout(params, 50000);
			HttpConnectionParams.setSoTimeout(params, 200000);
			SchemeRegistry schReg = new SchemeRegistry();
			schReg.register(new Scheme("http", PlainSocketFactory.getSocketFactory(), 80));
			ClientConnectionManager conMgr = new ThreadSafeClientConnManager(params, schReg);
			client = new DefaultHttpClient(conMgr, params);
		}
	}
	
	public void clean(){
		try {
			// Closes pooled connections idle for more than 5 seconds. If no request has run yet,
			// client is null, and the resulting exception is only logged.
			client.getConnectionManager().closeIdleConnections(5L, TimeUnit.SECONDS);
		} catch (Exception e) {
			MiscHelper.printError("clean network", e);			
		}
	}
	
	public void close(){
		if (client != null) {
			// After shutdown the field is cleared, so the next request rebuilds a fresh client
			// through assertOpen.
			client.getConnectionManager().shutdown();
			client = null;
		}
	}
	
	public static boolean checkNetworkConnection(){
		// With no app context the check is skipped and reports connected. Otherwise it is true
		// only when an active network exists and is connected.
		if (_Runtime.getAppContext()==null) {
			return true;
		}
		else {
			ConnectivityManager mgr = (ConnectivityManager) _Runtime.getAppContext().getSystemService(Context.CONNECTIVITY_SERVICE);
			NetworkInfo info = mgr.getActiveNetworkInfo();
			return (info != null && info.isConnected());
		}
	}

	public ReceiveData SendRequest(SendData send, String fileToUpload){
		ReceiveData retval = null;
		// A null or empty file name selects the plain JSON exchange.
		if (fileToUpload == null || fileToUpload.length()==0) {
			retval = this.JSONDataExchange(send);
		}
		else {
			retval = this.uploadFile(send, fileToUpload);
		}
		
		return retval;
	}

	/**
	 * Returns the decoded reply only for status 200 with a body. Otherwise it returns the default
	 * failed ReceiveData. The reason phrase or exception message replaces the note only in DEBUG.
	 */
	private ReceiveData JSONDataExchange(SendData send){
		HttpPost request = null;
		ReceiveData retval = new ReceiveData();
		try {
			request = new HttpPost(new URI(serverURL()));
			String requestText = send.getJson().toString();
			MiscHelper.printLog("SEND: " + requestText);
			StringEntity se = new StringEntity(requestText, HTTP.UTF_8);
			se.setContentType("application/json");
			request.setHeader(HTTP.CONTENT_TYPE, URLEncodedUtils.CONTENT_TYPE);
			request.setEntity(se);
			// The client is created only after the URI and body are built, so a failure while
			// building them never opens it.
			assertOpen();
			HttpResponse resp = client.execute(request);
			if(resp.getStatusLine().getStatusCode() == HttpStatus.SC_OK){
				HttpEntity entity = resp.getEntity();
				if (entity!=null) {
					String receiveTxt = EntityUtils.toString(entity, HTTP.UTF_8);
					MiscHelper.printLog("RECEIVE: " + receiveTxt);
					retval.decodeJSON(receiveTxt);
					return retval;
				}
			}
			else {
				MiscHelper.printLog("NETWORK ERROR: " + resp.getStatusLine().getReasonPhrase());
				if (MiscHelper.DEBUG) {
					retval.ReceiveNote = resp.getStatusLine().getReasonPhrase();
				}
			}
		} catch (Exception e) {
			MiscHelper.printError("common network", e);
			if (MiscHelper.DEBUG && e.getLocalizedMessage() != null) {
				retval.ReceiveNote = e.getLocalizedMessage();
			}
		}
		finally{
			// The finally block runs even after the early return, so abort releases the connection
			// on every path.
			if (request != null)
				request.abort();
		}
		return retval;
	}
	
	private ReceiveData uploadFile(SendData send, String filename){
		HttpPost request = null;
		ReceiveData retval = new ReceiveData();
		try {
			request = new HttpPost(new URI(serverURL()));
			String headerType = "multipart/form-data; boundary="+BOUNDARY;
			request.setHeader(HTTP.CONTENT_TYPE, headerType);
			// The whole body is built in memory first. A missing file throws here, and the method
			// returns the default failed result.
			byte[] uploadData = prepareUploadFileData(send, filename);				
			ByteArrayEntity bae = new ByteArrayEntity(uploadData);
			request.setEntity(bae);
			// Only the JSON form is logged, although the multipart body carries just the
			// String-valued OtherParams.
			MiscHelper.printLog("SEND WITH FILE: " + send.getJson().toString());
			assertOpen();
			HttpResponse resp = client.execute(request);
			if(resp.getStatusLine().getStatusCode() == HttpStatus.SC_OK){
				HttpEntity entity = resp.getEntity();
				if (entity!=null) {
					String receiveTxt = EntityUtils.toString(entity, HTTP.UTF_8);
					MiscHelper.printLog("RECEIVE AFTER UPLOAD: " + receiveTxt);
					retval.decodeJSON(receiveTxt);
					return retval;
				}
			}
			else {
				MiscHelper.printLog("NETWORK ERROR: " + resp.getStatusLine().getReasonPhrase());
			}
		} catch (Exception e) {
			MiscHelper.printError("upload", e);
		}
		finally{
			if (request != null)
				request.abort();
		}
		return retval;			
	}
	
	/**
	 * Each part is a separator line, a disposition header, a blank line, then the value and CRLF.
	 * The four fixed fields come first, then the other parameters. The last part holds the file
	 * with an octet-stream type, followed by the closing boundary. Header text is encoded with the
	 * platform default charset via getBytes().
	 */
	private byte[] prepareUploadFileData(SendData send, String filename)throws Exception{
		ByteArrayBuffer retval = new ByteArrayBuffer(0);
		StringBuffer mediaInfo = new StringBuffer();
		String seps = "--"+BOUNDARY+"\r\n";
		mediaInfo.append(seps);
		mediaInfo.append("Content-Disposition:form-data; name=\"send_code\"\r\n\r\n");
		mediaInfo.append(send.SendCode + "\r\n");
		mediaInfo.append(seps);
		mediaInfo.append("Content-Disposition:form-data; name=\"user_id\"\r\n\r\n");
		mediaInfo.append(send.UserID + "\r\n");
		mediaInfo.append(seps);
		mediaInfo.append("Content-Disposition:form-data; name=\"session_id\"\r\n\r\n");
		mediaInfo.append(send.SessionID + "\r\n");
		mediaInfo.append(seps);
		mediaInfo.append("Content-Disposition:form-data; name=\"last_sync_date\"\r\n\r\n");
		mediaInfo.append(send.LastSyncDate + "\r\n");
		mediaInfo.append(seps);
		for (String key : send.OtherParams.keySet()) {
			Object val = send.OtherParams.get(key);
			// Non-String values are left out of the form. For example, an Integer in OtherParams
			// appears in the JSON log line but is never sent.
			if (val instanceof String) {
				mediaInfo.append("Content-Disposition:form-data; name=\""+key +"\"\r\n\r\n");
				mediaInfo.append(String.valueOf(val) + "\r\n");
				mediaInfo.append(seps);
			}
		}
		String lastPart = "Content-Disposition:form-data; name=\""+UPLOAD_FILE_KEY+"\"; filename=\""+filename+"\"\r\n";
		String temp = lastPart+"Content-Type:application/octet-stream\r\n\r\n";
		mediaInfo.append(temp);
		byte[] tmp = mediaInfo.toString().getBytes();
		retval.append(tmp, 0, tmp.length);
		// The bytes come from FileHelper.getLocalPath(filename), while the part header carries
		// filename exactly as passed.
		FileInputStream fin = new FileInputStream(new File(FileHelper.getLocalPath(filename)));
		byte[] content = new byte[fin.available()];
		fin.read(content);
		fin.close();
		retval.append(content, 0, content.length);
		tmp = ("\r\n--"+BOUNDARY+"--\r\n").getBytes();
		retval.append(tmp, 0, tmp.length);			 
		return retval.toByteArray();
	}

	public boolean downloadFile(String remoteURL, String downloadTo){
		// Same download without progress reporting.
		return this.downloadFile(remoteURL, downloadTo, null);
	}
	
	//TODO: 如果下载失败（网络异常），要重新下载，这点还没实现
	public boolean downloadFile(String remoteURL, String downloadTo, MiscHelper.SomethingListener listener){
		HttpGet request = null;
		FileOutputStream fout = null;
		boolean retval = true;
		// Data is written to the temp path first and reaches downloadTo only through the rename in
		// finally, so a failed download never leaves a partial file there.
		String saveTemp = FileHelper.getTempPath(downloadTo);
		try {
			request = new HttpGet(new URI(remoteURL));
			assertOpen();
			HttpResponse resp = client.execute(request);
			if (resp.getStatusLine().getStatusCode() == HttpStatus.SC_OK){
				HttpEntity entity = resp.getEntity();
				if (entity!=null) {
					int len = 0;
					// getContentLength gives -1 when the length is unknown. Then total is at most
					// 0, which disables progress and makes the fileSize < total check never fail,
					// so any stream read to its end counts as success.
					int total = (int) entity.getContentLength();
					InputStream ins = entity.getContent();
					int fileSize = 0;
					float percent = 0;
					float readTotal = 0;
					byte[] buf = new byte[5*1024];
					fout = new FileOutputStream(FileHelper.getLocalPath(saveTemp));
					// read returns -1 at end of stream. The >= 0 test keeps looping over
					// zero-length reads.
					while ((len=ins.read(buf)) >= 0){
						fout.write(buf, 0, len);
						fout.flush();
						fileSize += len;
						if (listener!=null && total > 0) {
							readTotal += len;
							// Example: with total 10000, after 5120 bytes readTotal/total is
							// 0.512, so "51" is reported. A percent is sent only when it rises, so
							// each value goes out at most once, and the listener's return value is
							// ignored.
							int newPercent = (int)(100*(readTotal/total));
							if (newPercent > percent) {
								listener.doSomething(String.valueOf(newPercent));
								percent = newPercent;
							}
						}
					}//END while
					ins.close();
					fout.close();
					// A body shorter than the advertised length counts as failure, and the temp
					// file is deleted.
					if (fileSize < total){
						retval = false;
					}
					else {
						MiscHelper.printLog("@@@ file download success: " + saveTemp);
						retval = true;
					}
				}
				else {
					retval = false;
				}
			}
			else {
				retval = false;
			}
		} catch (Exception e) {
			MiscHelper.printError("download", e);
			retval = false;
		}
		finally {
			if (request != null) {
				request.abort();
			}
			// The temp file is closed before it is renamed or deleted, also after a failed read.
			if (fout != null)
				try { fout.close(); } catch (IOException e) { MiscHelper.printError("download", e); }
			// This runs in finally after abort and close, so an exception also ends with the temp
			// file renamed or deleted.
			if (retval) {
				FileHelper.renameFile(saveTemp, downloadTo);
			}
			else {
				FileHelper.deleteFile(saveTemp, "download incomplete");
			}
		}
		return retval;
	}
}
