/*
 * Hosts an Egret game engine in a full-screen activity and links it to several billing SDKs. The
 * game calls named runtime interfaces ("Buy", "Back", "OK"), and the activity answers through
 * callEgretInterface. A purchase goes through zhiFu, which picks a billing route from the simID
 * found at creation. GameInterface or EgamePay are tried first, and on failure or cancel the
 * purchase falls back to the MiCommplatform offline payment. Each route ends in success or failed,
 * which report back to the game. Static fields hold the purchase in progress, so only one can be
 * tracked at a time.
 */
package com.jalmero.tcsqmzb.mi;

import android.app.Activity;
import android.content.Context;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.telephony.TelephonyManager;
import android.util.Log;
import android.view.KeyEvent;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.ProgressBar;
import android.widget.Toast;

import cn.cmgame.billing.api.GameInterface;
import cn.egame.terminal.paysdk.EgamePay;
import cn.egame.terminal.paysdk.EgamePayListener;

import com.xiaomi.gamecenter.sdk.MiCommplatform;
import com.xiaomi.gamecenter.sdk.OnLoginProcessListener;
import com.xiaomi.gamecenter.sdk.OnPayProcessListener;
import com.xiaomi.gamecenter.sdk.entry.MiAccountInfo;
import com.xiaomi.gamecenter.sdk.entry.MiBuyInfoOffline;

import java.io.BufferedReader;
import java.io.File;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.HashMap;
import java.util.Map;
import java.util.UUID;

import org.ci.lqap;
import org.egret.egretframeworknative.engine.EgretGameEngine;

public class SnakeMi extends Activity {
	/**
	 * Shape of the handlers given to setRuntimeInterface; message is the string the game sends
	 * under that name.
	 */
	private interface IRuntimeInterface {
		public void callback(String message);
	}
    
    static final String EGRET_ROOT = "egret";
	private static final String EGRET_PUBLISH_ZIP = "game_code_0123456789.zip";
	/**
	 * While false, onCreate starts the engine directly. When true, it shows a progress layout, and
	 * the engine starts only when runGameAfterHotUpdate is called.
	 */
	private static boolean UseCustomHotUpdate = false;
	
	private boolean bUsingPlugin = false;
    /**
     * Guards the engine lifecycle calls, because on the hot-update path the engine is not
     * initialised until runGameAfterHotUpdate runs.
     */
    private boolean engineInited = false;
    protected static final String TAG = "SnakeMi";
	/**
	 * Values of Message.what handled by responseHandler: SHOW_RESPONSE carries the fetched text,
	 * and Not_connected carries nothing.
	 */
	protected static final int SHOW_RESPONSE = 0;
	protected static final int Not_connected = 1;
    private HotUpdate hotUpdate = null;
    private String egretRoot;
    private String gameId;
    private String loaderUrl;
    private String updateUrl;
    public static SnakeMi instance;
    private static EgretGameEngine gameEngine;
    /**
     * Set by the "Buy" handler and read by every result callback at the moment it fires. A second
     * purchase started before the first one returns therefore changes which "Buy" + id name the
     * first result is reported under.
     */
    public static int BuyID;
    public static int CentPrice;
    public static float PayPrice;
    public static String PayName = "";
    public static String PayCode = "";
    public static int amount;
    // -1无卡，0中国移动，1中国联通，2中国电信
    public static int simID = -1;
    /**
     * Product code for the Mi offline payment, chosen from BuyID in doPay.
     */
    public static String productCode = "";
    public static int exitInt;

	/**
	 * 移动支付回调
	 */
	GameInterface.IPayCallback billingCallback = new GameInterface.IPayCallback() {
		// Result 1 reports success to the game; any other code falls back to the Mi payment for
		// the same BuyID.
		public void onResult(int resultCode, String billingIndex, Object arg) {
			lqap.dd(resultCode, billingIndex);
			switch (resultCode) {
			case 1: // 支付成功
				success();
				break;
			case 2: // 支付失败，改用补充支付
				doPay();
				break;
			default:
				doPay();
				break;
			}
		}
	};

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// Set before anything else, because the static payment methods and the exit callback pass
		// instance as their Context.
		instance = this;
		// Computed once here; every later purchase is routed by this value.
		simID = getSimID(instance);
        EgamePay.init(this);// 电信
        lqap.dm(this);
		GameInterface.ILoginCallback loginCallback = new GameInterface.ILoginCallback() {
			public void onResult(int resultCode, String name, Object arg) {
				// 登录结果不做处理
			}
		};
		lqap.dm(instance);
		GameInterface.initializeApp(instance, "YOUR_CMGAME_APP_ID", loginCallback);
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN, WindowManager.LayoutParams.FLAG_FULLSCREEN);
		this.egretRoot = new File(getFilesDir(), EGRET_ROOT).getAbsolutePath();
		this.gameId = "local";
		gameEngine = new EgretGameEngine();
		if (!UseCustomHotUpdate) {
			// Mode 2 blanks both loaderUrl and updateUrl, and getGameOptions passes them on as
			// empty strings.
			setLoaderUrl(2);
			HashMap<String, Object> options = getGameOptions();
			gameEngine.game_engine_set_options(options);
			gameEngine.game_engine_set_loading_view(new GameLoadingView(this));
			setInterfaces();
			// Options, loading view and interfaces must be set before init; engineInited is set
			// only after it, so the lifecycle callbacks skip the engine until then.
			gameEngine.game_engine_init(this);
			engineInited = true;
			View gameEngineView = gameEngine.game_engine_get_view();
			setContentView(gameEngineView);
		} else {
			setContentView(R.layout.loading_view);
			hotUpdate = new HotUpdate(this, this.gameId);
			hotUpdate.doLoadGame();
			ProgressBar progressBar = findViewById(R.id.bar);
			hotUpdate.setProgressBar(progressBar);
		}
        // Starts a Mi login at launch; only success (code 0) is handled, and the uid read there is
        // not stored.
        MiCommplatform.getInstance().miLogin(instance,
                new OnLoginProcessListener() {
            @Override
            public void finishLoginProcess(int code,
                    MiAccountInfo accountInfo) {
                switch (code) {
                    case 0: // 登录成功
                        accountInfo.getUid();
                        break;
                    default:
                        break;
                }
            } });
        // A message that is not an integer makes parseInt throw NumberFormatException before any
        // billing starts.
        gameEngine.setRuntimeInterface("Buy", new IRuntimeInterface() {
			public void callback(String message) {
				BuyID = Integer.parseInt(message);
            zhiFu();
			}
		});
        gameEngine.setRuntimeInterface("Back", new IRuntimeInterface() {
			public void callback(String message) {
				// Posts to the main looper, so the exit dialog is shown from the UI thread
				// whichever thread delivers the callback.
				new Handler(Looper.getMainLooper()).post(new Runnable() {
                    @Override
                    public void run() {
                    	GameInterface.exit(instance, new GameInterface.GameExitCallback() {
                    		@Override
                    		public void onConfirmExit() { // 确定退出
                    			// The engine may not be initialised on the hot-update path, so
                    			// onStop is called only once init has run.
                    			if (instance.engineInited) {
    								gameEngine.game_engine_onStop();
    							}
                    			instance.finish();
                    		}
                    		@Override
                    		public void onCancelExit() { // 取消退出
                    			// Cancelling the exit reports "2" under "Buy" + the current BuyID,
                    			// as failed does.
                    			gameEngine.callEgretInterface("Buy" + BuyID, "2");
                    		}
                    	});
                    }
                });
			}
		});
        // The game's "OK" call starts the config fetch; its answer reaches the game later as
        // "response", through responseHandler.
        gameEngine.setRuntimeInterface("OK", new IRuntimeInterface() {
			public void callback(String message) {
				sendRequestWithHttpURLConnection();
			}
		});
	}
		
	/**
	 * Matches the start of the IMSI against fixed prefixes and returns 0, 1 or 2. It returns -1
	 * when there is no IMSI or no prefix matches; for example, a value starting "46001" gives 1.
	 */
	public static int getSimID(Context context) {
		TelephonyManager telManager = (TelephonyManager) context
				.getSystemService(Context.TELEPHONY_SERVICE);
		String imsi = telManager.getSubscriberId();
		if (imsi != null) {
			if (imsi.startsWith("46000") || imsi.startsWith("46007")
					|| imsi.startsWith("46020") || imsi.startsWith("46060")
					|| imsi.startsWith("46002"))
				return 0; // 中国移动
			else if (imsi.startsWith("46001") || imsi.startsWith("46010")
					|| imsi.startsWith("46006"))
				return 1; // 中国联通
			else if (imsi.startsWith("46003") || imsi.startsWith("46011")
					|| imsi.startsWith("46005"))
				return 2; // 中国电信
		}
		return -1;
	}
	
	/**
	 * simID 0 goes to YDPay and 2 goes to DXPay; 1, -1 and any other value go straight to the Mi
	 * payment.
	 */
	private void zhiFu() {
        if (simID == 1) {
     	   doPay();
        } else if (simID == 0) {
     	   YDPay(BuyID);
        } else if (simID == 2) {
     	   DXPay(BuyID);
        } else {
     	   doPay();
        }
	}
	
	/**
	 * 移动支付点
	 */
	private void YDPay(int id) {
        // Ids 0 to 7 set price, amount, name and code; any other id leaves the values from the
        // previous purchase in place.
        if (id == 0) {
            PayPrice = 0.1f;
            amount = 10;
            PayName = "新手礼包";
            PayCode = "005";
        } else if (id == 1) {
            PayPrice = 20f;
            amount = 2000;
            PayName = "道具礼包";
            PayCode = "014";
        } else if (id == 2) {
            PayPrice = 15f;
            amount = 1500;
            PayName = "额外金币";
            PayCode = "015";
        } else if (id == 3) {
            PayPrice = 20f;
            amount = 2000;
            PayName = "钻石礼包";
            PayCode = "016";
        } else if (id == 4) {
            PayPrice = 15f;
            amount = 1500;
            PayName = "国宝超值礼包";
            PayCode = "017";
        } else if (id == 5) {
            PayPrice = 20f;
            amount = 2000;
            PayName = "小仙女超值礼包";
            PayCode = "018";
        } else if (id == 6) {
            PayPrice = 25f;
            amount = 2500;
            PayName = "霸榜礼包";
            PayCode = "019";
        } else if (id == 7) {
            PayPrice = 4f;
            amount = 400;
            PayName = "磁铁补充";
            PayCode = "013";
        }
        // Converts the price to cents, so 0.1f gives 10 and 20f gives 2000.
        CentPrice = (int) (PayPrice * 100);
        lqap.cc();
        // Bills a single unit of PayCode; the result arrives in billingCallback.
        GameInterface.doBilling(instance, 1, PayCode, null, billingCallback);
	}
	
	/**
	 * 电信支付点
	 */
	
	private void DXPay(int id) {
        if (id == 0) {
            PayPrice = 0.1f;
            amount = 10;
            PayName = "新手礼包";
            PayCode = "TOOL1";
        } else if (id == 1) {
            PayPrice = 20f;
            amount = 2000;
            PayName = "道具礼包";
            PayCode = "TOOL3";
        } else if (id == 2) {
            PayPrice = 15f;
            amount = 1500;
            PayName = "额外金币";
            PayCode = "TOOL4";
        } else if (id == 3) {
            PayPrice = 20f;
            amount = 2000;
            PayName = "钻石礼包";
            PayCode = "TOOL5";
        } else if (id == 4) {
            PayPrice = 15f;
            amount = 1500;
            PayName = "国宝超值礼包";
            PayCode = "TOOL6";
        } else if (id == 5) {
            PayPrice = 20f;
            amount = 2000;
            PayName = "小仙女超值礼包";
            PayCode = "TOOL7";
        } else if (id == 6) {
            PayPrice = 25f;
            amount = 2500;
            PayName = "霸榜礼包";
            PayCode = "TOOL8";
        } else if (id == 7) {
            PayPrice = 4f;
            amount = 400;
            PayName = "磁铁补充";
            PayCode = "TOOL2";
        }
        CentPrice = (int) (PayPrice * 100);
        // The tool alias carries the route's PayCode, and "sms" is passed as the priority value.
        HashMap<String, String> payParams = new HashMap<String, String>();
        payParams.put("toolsAlias", PayCode);
        payParams.put("priority", "sms");
		Pay(payParams);
	}
	
	/**
	 * 电信支付
	 */
	private void Pay(HashMap<String, String> payParams) {
		// Success reports to the game; a failure or cancel retries the same BuyID through doPay.
		EgamePayListener listener = new EgamePayListener() {
			@Override
			public void paySuccess(Map<String, String> payParams) {
				success();
			}

			@Override
			public void payFailed(Map<String, String> payParams, int errorCode) {
				doPay();
			}

			@Override
			public void payCancel(Map<String, String> payParams) {
				doPay();
			}
		};
		lqap.cc();
		EgamePay.pay(instance, payParams, listener);
	}
	
	/**
	 * 联通及其他情况下的补充支付（小米）
	 */
	public static void doPay() {
		// BuyID 0 to 7 map to product codes; any other value keeps the previous productCode.
		if (BuyID == 0) {
			productCode = "A1"; // 新手礼包
		} else if (BuyID == 1) {
			productCode = "A3"; // 道具礼包
		} else if (BuyID == 2) {
			productCode = "A4"; // 额外金币
		} else if (BuyID == 3) {
			productCode = "A5"; // 钻石礼包
		} else if (BuyID == 4) {
			productCode = "A6"; // 国宝礼包
		} else if (BuyID == 5) {
			productCode = "A7"; // 小仙女礼包
		} else if (BuyID == 6) {
			productCode = "A8"; // 霸榜礼包
		} else if (BuyID == 7) {
			productCode = "A2"; // 磁铁补充
		}
        MiBuyInfoOffline miBuyInfo = new MiBuyInfoOffline();
        // A new random order id is made for each attempt, so a retry after failure is a separate
        // order.
        miBuyInfo.setCpOrderId(UUID.randomUUID().toString());
        miBuyInfo.setProductCode(productCode);
        miBuyInfo.setCount(1);
        MiCommplatform.getInstance().miUniPayOffline(instance,
                miBuyInfo,
                new OnPayProcessListener() {

					@Override
					public void finishPayProcess(int code) {
						// Only code 0 and the failure codes report back to the game; -18006 and
						// -102 send no result to it.
						switch (code) {

						/**
						 * 重复操作；
						 */
						case -18006:
							// A purchase is already in progress, so only a toast is shown and the
							// game gets no "Buy" result.
							Toast.makeText(instance, "正在执行，不要重复操作",
									Toast.LENGTH_SHORT).show();
							break;

						/**
						 * 支付失败；
						 */
						case -18004:
							failed();
							break;
						case -18003:
							failed();
							break;

						/**
						 * 需要先登录；
						 */
						case -102:
							// The player is not logged in; this starts a login, and the purchase
							// is not retried by this code.
							MiCommplatform.getInstance().miLogin(instance,
				                    new OnLoginProcessListener() {
				                        @Override
				                        public void finishLoginProcess(int code,
				                                MiAccountInfo accountInfo) {
				                            switch (code) {
				                                case 0: // 登录成功
				                                    accountInfo.getUid();
				                                    break;
				                                default:
				                                    break;
				                            }
				                        } });
							break;

						/**
						 * 支付成功；
						 */
						case 0:
							success();
							break;

						default:
							failed();
							break;
						}
					}
				});

	
	}

	/**
	 * Reports "1" under "Buy" + BuyID; BuyID 7 also sends "gameStart".
	 */
	static void success() {
		gameEngine.callEgretInterface("Buy" + BuyID, "1");
		if (BuyID == 7) {
			gameEngine.callEgretInterface("gameStart", "1");
		}
	}

	/**
	 * Reports "2" under "Buy" + BuyID; BuyID 7 also sends "gameStart", just as on success.
	 */
	static void failed() {
		gameEngine.callEgretInterface("Buy" + BuyID, "2");
		if (BuyID == 7) {
			gameEngine.callEgretInterface("gameStart", "1");
		}
	}
	/**
	 * Called once the hot update ends; it runs the same init sequence as the direct path in
	 * onCreate, without the loading view.
	 */
	public void runGameAfterHotUpdate(String _updateUrl) {
		loaderUrl = "";
		updateUrl = _updateUrl;

		HashMap<String, Object> options = getGameOptions();
		gameEngine.game_engine_set_options(options);
		setInterfaces();
		gameEngine.game_engine_init(this);

		engineInited = true;

		View gameEngineView = gameEngine.game_engine_get_view();
		setContentView(gameEngineView);
	}

	/**
	 * Registers an echo handler: any "RuntimeInterface" message is logged and answered with a
	 * fixed string on "EgretInterface".
	 */
	private void setInterfaces() {
		gameEngine.setRuntimeInterface("RuntimeInterface", new IRuntimeInterface() {
			public void callback(String message) {
				Log.d(TAG, message);
				gameEngine.callEgretInterface("EgretInterface", "A message from runtime");
			}
		});
	}

	/**
	 * Reads the URL fields at call time, so setLoaderUrl or runGameAfterHotUpdate must set them
	 * first.
	 */
	private HashMap<String, Object> getGameOptions() {
		HashMap<String, Object> options = new HashMap<String, Object>();
		options.put("egret.runtime.egretRoot", this.egretRoot);
		options.put("egret.runtime.gameId", this.gameId);
		options.put("egret.runtime.loaderUrl", this.loaderUrl);
		options.put("egret.runtime.updateUrl", this.updateUrl);
		options.put("egret.runtime.publishZip", EGRET_PUBLISH_ZIP);
		return options;
	}

	/**
	 * Mode 1 points at remote URLs, mode 2 blanks both, and any other mode loads the bundled zip
	 * name with no update URL.
	 */
	private void setLoaderUrl(int mode) {

		switch (mode) {
			case 1:
				loaderUrl = "http://www.example.com/" + EGRET_PUBLISH_ZIP;
				updateUrl = "http://www.example.com/";
				break;
			case 2:
				loaderUrl = "";
				updateUrl = "";
				break;
			default:
				loaderUrl = EGRET_PUBLISH_ZIP;
				updateUrl = "";
				break;
		}
	}

	@Override
	public void onPause() {
		super.onPause();
		if (engineInited) {
			gameEngine.game_engine_onPause();
		}
	}

	@Override
	public void onResume() {
		super.onResume();
		if (engineInited) {
			gameEngine.game_engine_onResume();
		}
	}

	@Override
	  public boolean onKeyDown(int keyCode, KeyEvent event) {
		switch (keyCode) {
		// Passes Back to the game and returns true so the activity does not close; the game
		// decides by calling the "Back" interface.
		case KeyEvent.KEYCODE_BACK://监听back键
			// 交给游戏处理返回键
			gameEngine.callEgretInterface("Back", "1");
		return true;
		default:
		  return super.onKeyDown(keyCode, event);
		 }
	}
	/**
	 * Created while the activity is built, so messages from the fetch thread are handled on that
	 * thread's looper.
	 */
	private Handler responseHandler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			switch (msg.what) {
			case SHOW_RESPONSE:
				String response = (String) msg.obj;
				// 返回内容为空时使用默认配置
				if (response.equals("")) {
					response = "[{\"key\":\"CiTiePackge\", \"btn\": 0, \"check\": 0, \"distinct\": 0},"
							+ "{\"key\":\"DaoJuPackge\", \"btn\": 0, \"check\": 0, \"distinct\": 0},"
							+ "{\"key\":\"JinBiPackge\", \"btn\": 0, \"check\": 0, \"distinct\": 0},"
							+ "{\"key\":\"ZuanShiPackge\", \"btn\": 0, \"check\": 0, \"distinct\": 0},"
							+ "{\"key\":\"GuoBaoPackge\", \"btn\": 0, \"check\": 0, \"distinct\": 0},"
							+ "{\"key\":\"XianNvPackge\", \"btn\": 0, \"check\": 0, \"distinct\": 0},"
							+ "{\"key\":\"BaBangPackge\", \"btn\": 0, \"check\": 0, \"distinct\": 0},"
							+ "{\"key\":\"XinShouPackge\", \"btn\": 0, \"check\": 0, \"distinct\": 0},"
							+ "]";
				gameEngine.callEgretInterface("response", response);
				} else {
					gameEngine.callEgretInterface("response", response);
				}
				break;
			// On any fetch error the game gets the same default list as for an empty body.
			case Not_connected: // 请求失败时使用默认配置
				Log.e("response", "403");
				response = "[{\"key\":\"CiTiePackge\", \"btn\": 0, \"check\": 0, \"distinct\": 0},"
						+ "{\"key\":\"DaoJuPackge\", \"btn\": 0, \"check\": 0, \"distinct\": 0},"
						+ "{\"key\":\"JinBiPackge\", \"btn\": 0, \"check\": 0, \"distinct\": 0},"
						+ "{\"key\":\"ZuanShiPackge\", \"btn\": 0, \"check\": 0, \"distinct\": 0},"
						+ "{\"key\":\"GuoBaoPackge\", \"btn\": 0, \"check\": 0, \"distinct\": 0},"
						+ "{\"key\":\"XianNvPackge\", \"btn\": 0, \"check\": 0, \"distinct\": 0},"
						+ "{\"key\":\"BaBangPackge\", \"btn\": 0, \"check\": 0, \"distinct\": 0},"
						+ "{\"key\":\"XinShouPackge\", \"btn\": 0, \"check\": 0, \"distinct\": 0},"
						+ "]";
			gameEngine.callEgretInterface("response", response);
				break;
			default:
				break;
			}
		}
	};
    public static String URL_Path = "http://download.gameconf.example/gameconf/tanchishe/com.jalmero.tcsqmzb.mi.txt";
	/**
	 * Runs the request on a new thread and hands the result to responseHandler, so the game only
	 * ever sees the result through "response".
	 */
	private void sendRequestWithHttpURLConnection() {
		new Thread(new Runnable() {
			@Override
			public void run() {
				HttpURLConnection connection = null;
				try {
					URL url = new URL(URL_Path);
					connection = (HttpURLConnection) url.openConnection();

					connection.setRequestMethod("GET");
					connection.setConnectTimeout(8000);
					connection.setReadTimeout(8000);
					// Connection, timeout and read errors all throw here or below and end up in
					// the catch block, which sends Not_connected.
					InputStream in = connection.getInputStream();
					// 下面读取该网页的代码
					BufferedReader bufr = new BufferedReader(
							new InputStreamReader(in));
					String line;
					StringBuilder response = new StringBuilder();
					// Lines are appended without separators, so line breaks in the body are
					// dropped.
					while ((line = bufr.readLine()) != null) {
						response.append(line);
					}

					Message message = new Message();
					message.what = SHOW_RESPONSE;
					// 将服务器返回的结果存放到Message中
					message.obj = response.toString();
					responseHandler.sendMessage(message);
				} catch (Exception e) {
					e.printStackTrace();
					Message message = new Message();
					message.what = Not_connected;
					responseHandler.sendMessage(message);
				} finally {
					// Disconnects on both success and failure.
					if (connection != null) {
						connection.disconnect();
					}
				}
			}
		}).start();
	}
}
