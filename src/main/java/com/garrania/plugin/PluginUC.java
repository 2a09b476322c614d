/*
 * UC channel plugin that posts every SDK call to the UI thread. init sets landscape orientation,
 * widget login and the game ids from Content, and reports success only for code 0. Login opens the
 * SDK dialog; on success it shows the float button and has the TOKEN_SERVICE server verify the
 * session before answering Lua. purchase maps a JSON request onto PaymentInfo, and logout goes
 * through the SDK exit dialog, which can end the process. isSuccessed links login callbacks so
 * that cancelling before any success closes the app.
 */
package com.garrania.plugin;

import android.content.pm.ActivityInfo;
import android.content.res.Resources;
import android.os.Handler;
import android.util.Log;

import cn.uc.gamesdk.UCCallbackListener;
import cn.uc.gamesdk.UCCallbackListenerNullException;
import cn.uc.gamesdk.UCFloatButtonCreateException;
import cn.uc.gamesdk.UCGameSDK;
import cn.uc.gamesdk.UCLogLevel;
import cn.uc.gamesdk.UCLoginFaceType;
import cn.uc.gamesdk.UCOrientation;
import cn.uc.gamesdk.info.FeatureSwitch;
import cn.uc.gamesdk.info.GameParamInfo;
import cn.uc.gamesdk.info.OrderInfo;
import cn.uc.gamesdk.info.PaymentInfo;

import com.cn.garrania.jallano.uc.R;
import com.cn.garrania.tfccckrcbt.TowerActivity;
import com.cn.utils.Content;
import com.garrania.App;
import com.garrania.Util;

import org.cocos2dx.lib.Cocos2dxActivity;
import org.json.JSONException;
import org.json.JSONObject;

public class PluginUC extends PluginCocosAware {
	public static final String TAG = "uc";
	
	public PluginUC(Cocos2dxActivity ctx, String name) {
		super(ctx, name);
	}
	/**
	 * Set true by a successful login callback. It is reset to false after each login call is
	 * issued and after a cancel, and it decides whether a cancel quits the app.
	 */
	boolean isSuccessed=false;
	@Override
	public void init(PluginInitComplete listener) {
		ucSdkInit(listener);
	}
	
	@Override
	public void destroy() {
		ucSdkDestoryFloatButton();
	}
	
	@Override
	public void login(String deviceId, int callbackHandler) {
		ucSdkLogin(deviceId,callbackHandler);
	}
	/**
	 * Switching account reruns the same login flow, so Lua receives the result exactly as it does
	 * for login.
	 */
	@Override
	public void switchAccount(String deviceId, int callbackHandler) {
		ucSdkLogin(deviceId,callbackHandler);
	}
	@Override
	public void purchase(final String jsonMsg, final int callbackHandler) {
		ctx.runOnUiThread(new Runnable() { 
			public void run() {
				// Empty or invalid JSON answers Lua with "" and never reaches the SDK.
				final JSONObject info = toJson(jsonMsg);
				if (null == info) {
					PluginUC.this.luaCallback(callbackHandler, ""); // bad request
					return;
				}
				final PaymentInfo pInfo = new PaymentInfo();
				// Custom info carries uid and the order id, e.g. {"uid":"42","app_order_id":"A1"}.
				// Missing request fields become "" through optString.
				JSONObject json = new JSONObject();
				final String order_id = info.optString("app_order_id");
				try {
					json.put("uid", info.optString("app_user_id"));
					json.put("app_order_id", order_id);

				} catch (JSONException e2) {
					e2.printStackTrace();
				}
				pInfo.setCustomInfo(json.toString());
				pInfo.setServerId(Content.serverId);
				pInfo.setNotifyUrl(info.optString("notify_uri"));
				// optInt yields 0 when price or app_ext_1 is absent or not numeric, and coins is
				// echoed back to Lua on success.
				pInfo.setAmount(info.optInt("price")); 
				final int coins = info.optInt("app_ext_1");
				
	
				try {
					UCGameSDK.defaultSDK().pay(ctx,pInfo , new UCCallbackListener<OrderInfo>() {
					@Override
					public void callback(int statusCode,OrderInfo orderInfo) {
						final JSONObject ret = new JSONObject();
						Resources res = ctx.getResources();
						// Only status 0 counts as paid. The success reply carries errorno 0,
						// coins, app_order_id and a localized message, e.g.
						// {"errorno":0,"coins":60,"app_order_id":"A1",...}. Every other status
						// sends errorno 1 with the failure message at once.
						switch (statusCode) {
							case 0:
								Util.logI("test", "  dbg baidu91 finishPayProcess 成功 ----   "+statusCode);
								try {
									ret.putOpt("errorno",  0);
									ret.putOpt("coins", coins);
									ret.putOpt("app_order_id", order_id);
									ret.putOpt("errorMsg", res.getString(R.string.purchase_success));
									
								} catch (JSONException e1) {
									e1.printStackTrace();
								}
								// The success reply goes out one second later through a Handler
								// created in this callback, so the callback thread must have a
								// Looper. Only the failure path answers Lua immediately.
								new Handler().postDelayed(new Runnable() {
									@Override
									public void run() {
										try {
											PluginUC.this.luaCallback(callbackHandler, ret.toString(0));
										} catch (JSONException e) {
											e.printStackTrace();
										}
									}
								}, 1000);
								
								break;
							default:
								try {
									ret.putOpt("errorno",  1);
									ret.putOpt("errorMsg", res.getString(R.string.purchase_failed));
									PluginUC.this.luaCallback(callbackHandler, ret.toString(0));
								} catch (Resources.NotFoundException e) {
									e.printStackTrace();
								} catch (JSONException e) {
									e.printStackTrace();
								}
								
						}
						
					}
				});
			} catch (Exception e) {
				e.printStackTrace();
			}
					
		}
		});
	}

	@Override
	public void logout(final int callbackHandler) {
		ucSdkExit(callbackHandler);
	}
	private void ucSdkInit(final PluginInitComplete listener) {
			ctx.runOnUiThread(new Runnable() { public void run() {
				try {
					Util.logI("test", "dbg baidu91 init ----------------------------------");
					GameParamInfo gpi = new GameParamInfo();
					gpi.setCpId(Content.cpId);
					gpi.setGameId(Content.gameId);
					gpi.setServerId(Content.serverId);
					gpi.setFeatureSwitch(new FeatureSwitch(true, false));
					UCGameSDK.defaultSDK().setOrientation(UCOrientation.LANDSCAPE);
					UCGameSDK.defaultSDK().setLoginUISwitch(UCLoginFaceType.USE_WIDGET);
					UCGameSDK.defaultSDK().initSDK(ctx,UCLogLevel.DEBUG, false, gpi,new UCCallbackListener<String>() {				
						@Override
						public void callback(int code, String msg) {
							Log.e("UCGameSDK", "UCGameSDK初始化接口返回数据 msg:" + msg + ",code:" + code
									+ ",debug:true\n");
							// Only code 0 reports success; -100 and every other code report
							// failure, so the listener gets one call per SDK callback. If initSDK
							// itself throws, the exception is only logged and the listener is not
							// called.
							switch(code){
							case 0:
								Log.i("test", "dbg baidu91 login Success ----------------------------------");
								listener.initComplete(true);
								break;
							case -100:
								Log.i("test", "dbg baidu91 login fail ----------------------------------");
								listener.initComplete(false);
								break;
								default:
									Log.i("test", "dbg baidu91 login fail d----------------------------------");
									listener.initComplete(false);
									break;
							}
					 }
				     });
				} catch (UCCallbackListenerNullException e) {
					e.printStackTrace();
				} catch (Exception e) {
					e.printStackTrace();
				}
			}});
		
	}
	
	
	private void ucSdkLogin(final String deviceId,final int callbackHandler) {
		ctx.runOnUiThread(new Runnable() { public void run() {
			try {
			
				UCCallbackListener<String> loginCallbackListener = new UCCallbackListener<String>() {
				@Override
				public void callback(int code, String msg) {
					Log.e("UCGameSDK", "UCGameSdk登录接口返回数据:code="+code+",msg="+msg);
					switch (code) {
					case 0:// 登录成功
						isSuccessed = true;
						UCGameSDK.defaultSDK().getSid();
						// uid stays empty. The server identifies the player by the UC session id
						// and deviceId, with sign being the MD5 of the session id followed by
						// SALT.
						String uid = "";
						String sessionId=UCGameSDK.defaultSDK().getSid();
						String loginurl =App.getMetaStr("TOKEN_SERVICE");
						String sign = Util.getMD5("" + sessionId + PluginUC.SALT);
						ucSdkCreateFloatButton();
						ucSdkShowFloatButton();
						Util.logI("test", "dbg baidu91 login 成功");
						// Example result: base?from=uc&sign=<md5>&uid=&sessionId=abc&deviceId=d1.
						// Values are inserted as they are, without encoding.
						loginurl = String.format("%s?from=%s&sign=%s&uid=%s&sessionId=%s&deviceId=%s", loginurl, TAG, sign, uid, sessionId, deviceId);							
						Util.logI("uc", "dbg baidu91 Login request -------------");
						// The server reply reaches Lua unchanged only when it parses and feedback
						// equals 1000. An unparsable body, "fail" or any other feedback value
						// yields "".
						httpSyncGet(loginurl, new OnHttpComplete() { public void onComplete(String ret) {
							Util.logI("uc", "dbg baidu91 Login respond -------------"+ ret);
							JSONObject object  = toJson(ret);
							if (object == null) {
								PluginUC.this.luaCallback(callbackHandler,"");
								return;
							}
							int feedback;
							try {
								feedback = object.getInt("feedback") ;
								if(feedback!=1000){
									Util.logI("uc", "dbg baidu91 Login respond error-------------"+ feedback);
									PluginUC.this.luaCallback(callbackHandler,"");
								} else {
									PluginUC.this.luaCallback(callbackHandler,ret);
								}
							} catch (JSONException e) {
								e.printStackTrace();
							}
							
						}});
						
						break;
					case -600:// 用户登录窗口触发退出
					    Util.logI("test", "dbg baidu91 login 取消 ----------------------------------");
					    // A cancel before any successful login finishes the activity and exits the
					    // process. A cancel after a success only clears the flag, so the next
					    // cancel without a new success quits.
					    if(!isSuccessed){
					    	TowerActivity.getMainActivity().finish();
					    	System.exit(0);
					    }
					    isSuccessed = false;
						break;
					default:
						break;
					}
				}
			};
			Log.i("test", "dbg baidu91 login Call ----------------------------------");
			UCGameSDK.defaultSDK().login(ctx, loginCallbackListener);
			// Cleared after issuing the login, so this dialog counts as not yet logged in until
			// its own success callback runs.
			isSuccessed = false;
		   
			 } catch (Exception e) {
					e.printStackTrace();
				}
			}});
	}
	
	
	 
     private void ucSdkCreateFloatButton() {
        ctx.runOnUiThread(new Runnable() { public void run() {
          try {
				UCGameSDK.defaultSDK().createFloatButton(ctx,new UCCallbackListener<String>() {
						@Override
						public void callback(int statuscode, String data) {
							Log.d("SelectServerActivity`floatButton Callback",
							"statusCode == " + statuscode + "  data == " + data);
						}
				     });
	
				 } catch (UCCallbackListenerNullException e) {
					e.printStackTrace();
				 } catch (UCFloatButtonCreateException e) {
					e.printStackTrace();
				 }
			}});
     }
     
     
     
     private void ucSdkShowFloatButton() { 
		ctx.runOnUiThread(new Runnable() { public void run() {
			try {
					UCGameSDK.defaultSDK().showFloatButton(ctx,100.0,50.0,true);
				} catch (UCCallbackListenerNullException e) {
					e.printStackTrace();
				  }
				}});
     }
     
     private void ucSdkDestoryFloatButton() { 
           ctx.runOnUiThread(new Runnable() {public void run() {
    	   UCGameSDK.defaultSDK().destoryFloatButton(ctx );

           }});
     }
  
     
 	/**
 	 * Code -703 answers Lua with "". Code -702 removes the float button, forces portrait, finishes
 	 * the activity and exits the process without calling Lua. Other codes do nothing.
 	 */
 	private void ucSdkExit(final int callbackHandler) {
		ctx.runOnUiThread(new Runnable() { public void run() {
			Util.logI("test", "dbg baidu91 退出 ----------------------------------");
				UCGameSDK.defaultSDK().exitSDK(ctx, new UCCallbackListener<String>() {
					@Override
					public void callback(int code, String msg) {
						if(-703==code){
							PluginUC.this.luaCallback(callbackHandler,"");
						} else if (-702==code){
							Util.logI("test", "dbg baidu91 退出2 ----------------------------------");
							ucSdkDestoryFloatButton();
						
							TowerActivity.getMainActivity().setRequestedOrientation(
									ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
							TowerActivity.getMainActivity().finish();
							System.exit(0);
						}

					}
				});

			}});
	}
    
 	@Override
 	public void realNameRegister(String realNameRegInfo) {
 		Log.e(name, "Not implemented in this plugin");
 	}
	@Override
	public void onLoginSuccessed(final String jsonExData) {
 		// Parses the role JSON shown below and re-sends it to the SDK as "loginGameRole". Inside
 		// run, the new local jsonExData shadows the parameter once the parameter has been parsed.
 		// zoneId is read as a long, so a non-numeric zoneId or any missing key aborts the submit,
 		// and the exception is only logged.
 		ctx.runOnUiThread(new Runnable() { public void run() {
 			//{"roleId":"12" ,"roleName":"测试", "roleLevel":"1", "zoneId":"1258591", "zoneName":"测试区"}
			 try {
				Util.logI("test", "dbg baidu91     json -------------------------------");
				JSONObject useData= new JSONObject(jsonExData);
				JSONObject jsonExData=new JSONObject();				
				jsonExData.put("roleId", useData.getString("roleId"));
				jsonExData.put("roleName", useData.getString("roleName"));
				jsonExData.put("roleLevel", useData.getString("roleLevel"));
				jsonExData.put("zoneId", useData.getLong("zoneId"));
				jsonExData.put("zoneName", useData.getString("zoneName"));
				//登陆成功上传统计						
				Util.logI("test", "subExtendData");

				UCGameSDK.defaultSDK().submitExtendData("loginGameRole", jsonExData);

			} catch (Exception e) {
				e.printStackTrace();
			} 
 		    }
 		   });
	}

}
