/*
 * Holds the signed-in account's settings and partner (Sina, QQ) credentials, stored as a single
 * row of the UserConfig2 table. ReadDataFromLocalCache loads that row, or inserts it if it is
 * missing, and Save overwrites it. The login methods send a request, and on success
 * processLoginData stores the session ID and user data, merges partner credentials, saves, starts
 * the message timer and triggers a version check. SQLParameters supplies the bind values for both
 * insert and update, so its order must match the column lists.
 */
package com.norroro.kxg.ds;

import android.app.Activity;
import android.content.Intent;
import android.database.Cursor;

import com.norroro.kxg.act_07_personal_setting;
import com.norroro.kxg.act_11_baby_path;
import com.norroro.kxg.partner.SinaWeibo;
import com.norroro.kxg.partner.TencentQQ;
import com.norroro.kxg.util.MiscHelper;
import com.norroro.kxg.util.NetworkHelper;
import com.norroro.kxg.util._Runtime;

import java.security.MessageDigest;
import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONObject;

public class UserConfig {
	// 用户本地配置表定义
	public static final String SQLStatement_Create =
			"create table UserConfig2 " +
			"(UserID text," +
			"UserName text," +
			"Password text," +
			"IsViewTutorial text," +
			"SinaUID text," +
			"SinaToken text," +
			"SinaExpire text," +
			"SinaNick text," +
			"SinaAvator text," +
			"QQUID text," +
			"QQToken text," +
			"QQExpire text," +
			"QQNick text," +
			"QQAvator text)";
	/**
	 * Bind values come from SQLParameters, which must list the fourteen fields in this column
	 * order.
	 */
	public static final String SQLStatement_Insert =
			"insert into UserConfig2 " +
			"(UserID,UserName,Password,IsViewTutorial," +
			"SinaUID,SinaToken,SinaExpire,SinaNick,SinaAvator," +
			"QQUID,QQToken,QQExpire,QQNick,QQAvator) values " +
			"(?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?)";
	public static final String SQLStatement_DeleteAll = "delete from UserConfig2";
	private static final String SQLStatement_SelectAll = "select * from UserConfig2";
	/**
	 * With no WHERE clause this rewrites every row, so the table is only ever meant to hold one;
	 * it also changes nothing if the row has not been inserted yet.
	 */
	private static final String SQLStatement_Update =
			"update UserConfig2 set " +
			"UserID=?," +
			"UserName=?," +
			"Password=?," +
			"IsViewTutorial=?," +
			"SinaUID=?," +
			"SinaToken=?," +
			"SinaExpire=?," +
			"SinaNick=?," +
			"SinaAvator=?," +
			"QQUID=?," +
			"QQToken=?," +
			"QQExpire=?," +
			"QQNick=?," +
			"QQAvator=?";
	
	public String UserID = "";
	public String UserName = "";
	public String Password = "";
	public boolean IsViewTutorial = false;
	/**
	 * SessionID has no column, so it is never persisted and is lost when the app restarts.
	 */
	public String SessionID = "";
	public String SinaUID = "";
	public String SinaToken = "";
	public String SinaExpire = "";
	public String SinaNick = "";
	public String SinaAvator = "";
	public String QQUID = "";
	public String QQToken = "";
	public String QQExpire = "";
	public String QQNick = "";
	public String QQAvator = "";

	public void setDefaultValue(){
		UserID = "";
		UserName = "";
		Password = "";
		IsViewTutorial = false;
		SessionID = "";
		SinaUID = "";
		SinaToken = "";
		SinaExpire = "";
		SinaNick = "";
		SinaAvator = "";
		QQUID = "";
		QQToken = "";
		QQExpire = "";
		QQNick = "";
		QQAvator = "";
	}

	/**
	 * Loads the first row into the fields; if the table is empty, it inserts the current field
	 * values so that later Save calls have a row to update.
	 */
	public void ReadDataFromLocalCache(){
		if(MiscHelper.DEBUG){
			Cursor cc = _Runtime.DB.executeForResult("SELECT name FROM sqlite_master WHERE type='table' ORDER BY name");
			if(cc.moveToFirst()){
				do{
					MiscHelper.printLog("CURRENT DATABASE: " + cc.getString(cc.getColumnIndex("name")));
				}	while(cc.moveToNext());
			}
			cc.close();
		}
		
		Cursor c = _Runtime.DB.executeForResult(UserConfig.SQLStatement_SelectAll);
		if(c.moveToFirst()){
			UserID = c.getString(c.getColumnIndex("UserID"));
			UserName = c.getString(c.getColumnIndex("UserName"));
			Password = c.getString(c.getColumnIndex("Password"));
			// Stored as the text "true" or "false"; any other value, including null, reads back as
			// false.
			IsViewTutorial = Boolean.valueOf(c.getString(c.getColumnIndex("IsViewTutorial")));
			SinaUID = c.getString(c.getColumnIndex("SinaUID"));
			SinaToken = c.getString(c.getColumnIndex("SinaToken"));
			SinaExpire = c.getString(c.getColumnIndex("SinaExpire"));
			SinaNick = c.getString(c.getColumnIndex("SinaNick"));
			SinaAvator = c.getString(c.getColumnIndex("SinaAvator"));
			QQUID = c.getString(c.getColumnIndex("QQUID"));
			QQToken = c.getString(c.getColumnIndex("QQToken"));
			QQExpire = c.getString(c.getColumnIndex("QQExpire"));
			QQNick = c.getString(c.getColumnIndex("QQNick"));
			QQAvator = c.getString(c.getColumnIndex("QQAvator"));
			
			c.close();
		}else{
			c.close();
			_Runtime.DB.executeNonResult(UserConfig.SQLStatement_Insert, SQLParameters());
		}
	}
	
	public void Save(){
		_Runtime.DB.executeNonResult(UserConfig.SQLStatement_Update, SQLParameters());
	}
	
	/**
	 * With isRenew true, only a fresh session ID is taken and the message timer restarted;
	 * otherwise device information is sent and the full login handling runs. Partner credentials
	 * are added only while that partner's session is valid, and they are read from _Runtime.User
	 * rather than from this instance.
	 */
	public NetworkHelper.ReceiveData Authenticate(boolean isRenew){
		NetworkHelper.SendData send = _Runtime.NET.new SendData();
		send.SendCode = "usrlgn";
		send.OtherParams.put("user_name", UserName);
		send.OtherParams.put("password", Password);
		send.OtherParams.put("renew_only", String.valueOf(isRenew));
		if(!isRenew)
			MiscHelper.putMobileInformation(send);
		
		if(SinaWeibo.isValid()){
			send.OtherParams.put("sina_id", _Runtime.User.SinaUID);
			send.OtherParams.put("sina_token", _Runtime.User.SinaToken);
			send.OtherParams.put("sina_expire", _Runtime.User.SinaExpire);
		}
		
		if(TencentQQ.getInstance().isSessionValid()){
			send.OtherParams.put("qq_id", _Runtime.User.QQUID);
			send.OtherParams.put("qq_token", _Runtime.User.QQToken);
			send.OtherParams.put("qq_expire", _Runtime.User.QQExpire);
		}
		
		NetworkHelper.ReceiveData retval = _Runtime.NET.SendRequest(send, null);
		if(retval.isSuccess){
			if(isRenew){
				_Runtime.User.SessionID = retval.ReceiveJSON.optString("session_id");
				_Runtime.MSG.startTimer();
			} else {
				processLoginData(retval);
			}
		}
		return retval;
	}
	
	/**
	 * A partner code other than "sina" or "qq" sends no partner credentials. When the server
	 * reports the account as unregistered, nothing local changes and the caller must check the
	 * returned data.
	 */
	public NetworkHelper.ReceiveData PartnerLogin(String partnerCode){
		NetworkHelper.SendData send = _Runtime.NET.new SendData();
		send.SendCode = "parlgn";
		send.OtherParams.put("partner_code", partnerCode);
		
		if(partnerCode.equals("sina")){
			send.OtherParams.put("partner_token", SinaToken);
			send.OtherParams.put("partner_expire", SinaExpire);
			send.OtherParams.put("partner_id", SinaUID);
		}else if(partnerCode.equals("qq")){
			send.OtherParams.put("partner_token", QQToken);
			send.OtherParams.put("partner_expire", QQExpire);
			send.OtherParams.put("partner_id", QQUID);
		}
		
		MiscHelper.putMobileInformation(send);
		
		NetworkHelper.ReceiveData retval = _Runtime.NET.SendRequest(send, null);
		if(retval.isSuccess){
			// The flag arrives as a string and is parsed with Boolean.valueOf, so only "true" in
			// any letter case counts as registered.
			boolean isRegisted = Boolean.valueOf(retval.ReceiveJSON.optString("is_registed"));
			if(isRegisted){
				UserName = retval.ReceiveJSON.optString("user_name");
				Password = retval.ReceiveJSON.optString("password");
				processLoginData(retval);
			}
		}
		return retval;
	}
	
	public NetworkHelper.ReceiveData PartnerRegister(String partnerCode, String nick, String usn, String pwd, String portrait){
		NetworkHelper.SendData send = _Runtime.NET.new SendData();
		send.SendCode = "parreg";
		send.OtherParams.put("partner_code", partnerCode);
		
		if(partnerCode.equals("sina")){
			send.OtherParams.put("partner_token", SinaToken);
			send.OtherParams.put("partner_expire", SinaExpire);
			send.OtherParams.put("partner_id", SinaUID);
		}else if(partnerCode.equals("qq")){
			send.OtherParams.put("partner_token", QQToken);
			send.OtherParams.put("partner_expire", QQExpire);
			send.OtherParams.put("partner_id", QQUID);
		}
		
		send.OtherParams.put("nick", nick);
		send.OtherParams.put("user_name", usn);
		send.OtherParams.put("password", pwd);
		
		MiscHelper.putMobileInformation(send);
		
		// The portrait value is passed as the request's second argument, separate from the form
		// parameters.
		NetworkHelper.ReceiveData retval = _Runtime.NET.SendRequest(send, portrait);
		if(retval.isSuccess){
			UserName = usn;
			// The local password is kept as the uppercase MD5 hex of pwd, while pwd itself goes
			// into the request.
			Password = UserConfig.MD5_Encryption(pwd);
			processLoginData(retval);
		}
		return retval;
	}
	
	/**
	 * The steps run in a fixed order: take the session, reset local data if the account changed,
	 * cache the user, merge partner credentials, save, start the timer, then check for updates.
	 */
	private void processLoginData(NetworkHelper.ReceiveData receive){
		SessionID = receive.ReceiveJSON.optString("session_id");
		String userid = receive.ReceiveJSON.optString("user_id");

		// The config row is inserted again after clearDatabase so that the Save at the end has a
		// row to update.
		if(!UserID.equals(userid)){
			// 切换帐号后，重置所有本地缓存数据
			_Runtime.DB.clearDatabase();
			
			UserID = userid;
			_Runtime.DB.executeNonResult(UserConfig.SQLStatement_Insert, SQLParameters());
		}

		Friend self = Friend.FillEntityFromNetworkReceive(receive.ReceiveJSON);
		self.ReplaceDataToLocalCache();

		// Partner values from the server fill in a partner only when the local session for it is
		// not valid. A malformed entry is logged and stops the loop, but login handling continues.
		try{
			JSONArray partners = receive.ReceiveJSON.optJSONArray("partner");
			if(partners != null){
				int length = partners.length();
				for(int i=0;i<length;i++){
					JSONObject obj = partners.getJSONObject(i);
					String code = obj.optString("partner_code");
					if("sina".equals(code)){
						if(!SinaWeibo.isValid()){
							SinaUID = obj.optString("partner_id");
							SinaToken = obj.optString("partner_token");
							SinaExpire = obj.optString("partner_expire");
						}
					}else if("qq".equals(code)){
						if(!TencentQQ.getInstance().isSessionValid()){
							QQUID = obj.optString("partner_id");
							QQToken = obj.optString("partner_token");
							QQExpire = obj.optString("partner_expire");
						}
					}
				}
			}
		}catch(Exception ex){
			MiscHelper.printError("get partner credential from server", ex);
		}

		Save();
		_Runtime.MSG.startTimer();

		// 登录后获取版本信息
		(new VersionUpdate.AsyncGetUpdateAfterLogin()).execute();
	}
	
	/**
	 * Users without a cached baby go to personal settings; otherwise the first cached baby's path
	 * screen is opened.
	 */
	public void intentAfterLogin(Activity act){
		ArrayList<Baby> babies = new ArrayList<Baby>();
		Baby.GetMyBabiesFromLocalCache(babies);
		if(babies.isEmpty())
			act.startActivity(new Intent(_Runtime.getAppContext(), act_07_personal_setting.class));
		else
			act_11_baby_path.GoThere(act, babies.get(0));
	}
	
	/**
	 * Order must match the column lists in SQLStatement_Insert and SQLStatement_Update;
	 * IsViewTutorial is stored as its string form.
	 */
	private String[] SQLParameters(){
		return new String[] { UserID,
				UserName,
				Password,
				String.valueOf(IsViewTutorial),
				SinaUID,
				SinaToken,
				SinaExpire,
				SinaNick,
				SinaAvator,
				QQUID,
				QQToken,
				QQExpire,
				QQNick,
				QQAvator
		};
	}
	
	private final static char[] HEX_DIGITS = new char[]{
		    '0', '1', '2', '3', '4', '5', '6', '7', '8', '9','A', 'B', 'C', 'D', 'E', 'F'
		};
	
	/**
	 * Each digest byte becomes two uppercase hex digits, giving 32 characters. For example, 0x3A
	 * gives "3A", and -1 masks to 0xF0, which shifts to 15 and gives 'F'. The source is encoded
	 * with the platform default charset, and any failure returns an empty string.
	 */
	public static String MD5_Encryption(String source){
		try{
			MessageDigest digest = MessageDigest.getInstance("MD5");
			digest.update(source.getBytes());
			byte[] resultDigest = digest.digest();
			StringBuilder resultString = new StringBuilder(resultDigest.length * 2);
			
			for(byte b:resultDigest){
				resultString.append(HEX_DIGITS[(b & 0xF0) >>> 4]);
		        resultString.append(HEX_DIGITS[b&0x0F]);
			}
			return resultString.toString();
		}catch(Exception ex){
			MiscHelper.printError("MD5 encrypt", ex);
			try{
				return "";
			}catch(Exception innerEx){
				MiscHelper.printError("MD5 encrypt", innerEx);
				return "";
			}
		}
	}
}
