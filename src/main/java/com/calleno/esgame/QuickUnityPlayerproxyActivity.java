/*
 * Connects a Unity game to Facebook login, Google sign-in and Google Play in-app billing, and
 * reports results back to Unity through UnitySendMessage on a GameObject named by
 * setUnityGameObjectName. onCreate runs doInit before the Unity superclass. doInit registers the
 * Facebook callbacks and, when Play services are available, builds the Google sign-in and billing
 * clients and queries product details once billing connects. Logins from either provider become
 * one JSON string sent as onLoginSuccess, tagged "FB" or "GP". Purchases come from the purchase
 * flow or from the query on each resume, are matched against the cached product details and passed
 * to Unity. Billing work goes through executeServiceRequest, which runs it only when the
 * connection flag is set.
 */
package com.calleno.esgame;

import android.app.ProgressDialog;
import android.content.Intent;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.text.TextUtils;
import android.util.Log;
import android.widget.Toast;

import com.android.billingclient.api.BillingClient;
import com.android.billingclient.api.BillingClientStateListener;
import com.android.billingclient.api.BillingFlowParams;
import com.android.billingclient.api.ConsumeResponseListener;
import com.android.billingclient.api.Purchase;
import com.android.billingclient.api.PurchasesUpdatedListener;
import com.android.billingclient.api.SkuDetails;
import com.android.billingclient.api.SkuDetailsParams;
import com.android.billingclient.api.SkuDetailsResponseListener;
import com.facebook.AccessToken;
import com.facebook.CallbackManager;
import com.facebook.FacebookCallback;
import com.facebook.FacebookException;
import com.facebook.FacebookSdk;
import com.facebook.GraphRequest;
import com.facebook.GraphResponse;
import com.facebook.Profile;
import com.facebook.ProfileTracker;
import com.facebook.login.LoginManager;
import com.facebook.login.LoginResult;
import com.google.android.gms.auth.api.signin.GoogleSignIn;
import com.google.android.gms.auth.api.signin.GoogleSignInAccount;
import com.google.android.gms.auth.api.signin.GoogleSignInClient;
import com.google.android.gms.auth.api.signin.GoogleSignInOptions;
import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.GoogleApiAvailability;
import com.google.android.gms.common.api.ApiException;
import com.google.android.gms.common.api.CommonStatusCodes;
import com.google.android.gms.tasks.OnCompleteListener;
import com.google.android.gms.tasks.Task;
import com.unity3d.player.UnityPlayer;
import com.unity3d.player.UnityPlayerActivity;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Set;

import org.json.JSONObject;

/**
 * Abstract, so a subclass must supply getProductKey and getProductCode; it implements
 * PurchasesUpdatedListener because doInit registers this activity as the billing client's
 * listener.
 */
public abstract class QuickUnityPlayerproxyActivity extends UnityPlayerActivity implements PurchasesUpdatedListener
{
	protected static final String TAG = "unity.support";
	private GoogleSignInClient mGoogleSignInClient;
	/**
	 * Request code used to tell the Google sign-in result apart from other results in
	 * onActivityResult, including Facebook's.
	 */
	private static final int RC_SIGN_IN = 9001;
	private GoogleSignInAccount account;

	private static final int MSG_LOGIN = 101;
	private static final int MSG_LOGOUT = 102;
	private static final int MSG_PAY = 103;
	private static final int MSG_EXIT = 104;
	private static final int MSG_ROLEINFO = 105;
	private static final int MSG_EXTEND_FUNC = 106;

	private String gameObjectName;
	/**
	 * Read and then reset to INIT_DEFAULT by setUnityGameObjectName, so a stored init result is
	 * replayed at most once.
	 */
	private int initState = INIT_DEFAULT;
	private String mInitMsg = "";

	private static final int INIT_DEFAULT = 0;
	private static final int INIT_FAILED = -1;
	private static final int INIT_SUCCESS = 1;

	/**
	 * Shown only in the Facebook login onSuccess path; either onFacebookLogin overload cancels it
	 * and nulls it before reporting.
	 */
	private ProgressDialog mProgressDialog;
	
	//FB login related
	private CallbackManager callbackManager;
	/**
	 * Both the profile tracker and the Graph request can report the same Facebook login; the first
	 * to arrive sets this flag and the second is dropped. facebookLogin clears it for a fresh
	 * attempt.
	 */
	boolean _isFBLoggedIn = false;	
	public ProfileTracker profileTracker;

	//Google Play related
	private BillingClient mBillingClient;
	/**
	 * True only after a setup response of OK and false again after a disconnect;
	 * executeServiceRequest decides from it whether to run at once or reconnect first.
	 */
	private boolean mIsServiceConnected;
	private Set<String> mTokensToBeConsumed;
	public static final int BILLING_MANAGER_NOT_INITIALIZED  = -1;
	/**
	 * Holds the last billing setup response; it stays -1 until the first setup finishes.
	 */
	private int mBillingClientResponseCode = BILLING_MANAGER_NOT_INITIALIZED;
	private final List<Purchase> mPurchases = new ArrayList<Purchase>();
	/**
	 * Raw product-details list cached from the query in doInit; handlePurchase searches it, so it
	 * is null until that query answers.
	 */
	private List skuDetailedList;
	/**
	 * Maps the goodsId passed to requestPay onto a Play product ID, for example "3" to the product
	 * ending in 10003. Ids without an entry, such as "10", give a null product.
	 */
	private HashMap<String,String> skuMap = new HashMap<String,String>()
	{{
		this.put("1","com.cyfun.endlessstrike.10001");
		this.put("2","com.cyfun.endlessstrike.10002");
		this.put("3","com.cyfun.endlessstrike.10003");
		this.put("4","com.cyfun.endlessstrike.10004");
		this.put("5","com.cyfun.endlessstrike.10005");
		this.put("6","com.cyfun.endlessstrike.10006");
		this.put("7","com.cyfun.endlessstrike.10007");
		this.put("8","com.cyfun.endlessstrike.10008");
		this.put("9","com.cyfun.endlessstrike.10009");
		this.put("21","com.cyfun.endlessstrike.10021");
		this.put("22","com.cyfun.endlessstrike.10022");
		this.put("23","com.cyfun.endlessstrike.10023");
	}};
	
	
	/**
	 * doInit runs before super.onCreate, so the Facebook SDK and billing client exist before the
	 * Unity player is created.
	 */
	@Override
	protected void onCreate(Bundle bundle)
	{
		doInit();
		super.onCreate(bundle);
	}

	@Override
	protected void onRestart()
	{
		super.onRestart();
	}

	@Override
	protected void onStart()
	{
		super.onStart();
	}

	@Override
	protected void onResume()
	{
		super.onResume();
		// Each resume re-reads owned in-app purchases, so items bought or not yet consumed while
		// the activity was away are sent to Unity again.
		queryPurchases();
	}

	@Override
	protected void onNewIntent(Intent intent)
	{
		super.onNewIntent(intent);
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data)
	{
		Log.d(TAG, "activiy result: " + requestCode + ":" + resultCode );
		super.onActivityResult(requestCode, resultCode, data);

		// getResult throws ApiException on a failed or cancelled sign-in; that case is only logged
		// and Unity gets no callback. Every result, this one included, is then passed on to
		// Facebook's callbackManager.
		if (requestCode == RC_SIGN_IN) {
			Task<GoogleSignInAccount> task = GoogleSignIn.getSignedInAccountFromIntent(data);
			try {
				account = task.getResult(ApiException.class);
				if(account != null){
					notifySignInSuccess(account);
				}
			} catch (ApiException e) {
				Log.w(TAG, "signInResult:failed code=" + e.getStatusCode() + " " +  CommonStatusCodes.getStatusCodeString(e.getStatusCode()));
			}
		}		
		// FB related
		callbackManager.onActivityResult(requestCode, resultCode, data);
	}

	@Override
	protected void onPause()
	{
		super.onPause();
	}

	@Override
	protected void onStop()
	{
		super.onStop();
	}

	@Override
	protected void onDestroy()
	{
		super.onDestroy();
		// Stops the tracker created in doInit so it no longer receives profile changes after the
		// activity is gone.
		profileTracker.stopTracking();
	}

	//FB related
	public void doInit(){
		// Sets up Facebook first, then Google services. The billing setup is asynchronous, so the
		// product list is filled some time after onCreate returns.
		FacebookSdk.sdkInitialize(this);	
		// Fires when fetchProfileForCurrentAccessToken in onSuccess loads a profile; a null
		// profile, as after logout, is ignored. Non-null profiles are reported on the UI thread.
		profileTracker = new ProfileTracker() {
			@Override
			protected void onCurrentProfileChanged(Profile oldProfile, final Profile currentProfile) {
			if(currentProfile != null){
				runOnUiThread(new Runnable() {
					public void run() {						
			              onFacebookLogin(currentProfile);
			        }		
				});												
			}
		
			}
		};
		callbackManager = CallbackManager.Factory.create();
		
		// On success a non-cancelable dialog is shown and two requests race: a Graph "me" request
		// limited to the id field, and a profile fetch. The token is set as current first so
		// either onFacebookLogin path can read it. Cancel and error do nothing, so Unity hears
		// nothing then.
		LoginManager.getInstance().registerCallback(callbackManager, new FacebookCallback<LoginResult>() {
			@Override
			public void onSuccess(LoginResult loginResult) {						
				mProgressDialog = ProgressDialog.show(MainActivity.currentActivity,"登入中","請稍候...");
				mProgressDialog.setCancelable(false);
			 GraphRequest request = GraphRequest.newMeRequest(
		                 loginResult.getAccessToken(),
		                 new GraphRequest.GraphJSONObjectCallback()
		                 {
		                     @Override
		                     public void onCompleted(JSONObject object,GraphResponse response)
		                     {	                    	 
		                            try
		                             {
		                            	 // getString throws when "id" is missing; the catch shows
		                            	 // a retry toast instead of reporting.
		                            	 String id = object.getString("id");	                                 
		                                 runOnUiThread(new Runnable() {
		                     				public void run() {
		                     			              onFacebookLogin(id);
		                     			        }		
		                     			});	                                															 
		                             }catch(Exception e) 
		                             {
		                                 e.printStackTrace();	                                 	                            
		                                 Toast.makeText(MainActivity.currentActivity,"登入錯誤，請重試", Toast.LENGTH_LONG).show();
		                             }
		                     }
		                 });
		             Bundle parameters = new Bundle();
		             parameters.putString("fields", "id");
		             request.setParameters(parameters);
	                 request.executeAsync();               
	                 AccessToken.setCurrentAccessToken(loginResult.getAccessToken());
	                 Profile.fetchProfileForCurrentAccessToken();
			}

			@Override
			public void onCancel() {
			}

			@Override
			public void onError(FacebookException exception) {
			}
		});
		
		//google play
		int res = GoogleApiAvailability.getInstance().isGooglePlayServicesAvailable(this);
		// The sign-in and billing clients are created only when Play services report SUCCESS;
		// otherwise both stay null and only a toast is shown.
		if(res == ConnectionResult.SUCCESS){
			GoogleSignInOptions gso = new GoogleSignInOptions.Builder(GoogleSignInOptions.DEFAULT_SIGN_IN).build();
			mGoogleSignInClient = GoogleSignIn.getClient(this, gso);
			// setListener(this) routes every purchase-flow result to onPurchasesUpdated.
			mBillingClient = BillingClient.newBuilder(this).setListener(this).build();
			// The runnable runs only when setup answers OK, so the product query is skipped if
			// billing fails to connect.
			startServiceConnection(new Runnable() {
			    @Override
			    public void run() {							    	
			    	// Holds the same product IDs as skuMap; handlePurchase can only find details
			    	// for products returned by this query.
			    	List<String> skuList = new ArrayList<String>();
			    	skuList.add("com.cyfun.endlessstrike.10001");
			    	skuList.add("com.cyfun.endlessstrike.10002");
			    	skuList.add("com.cyfun.endlessstrike.10003");
			    	skuList.add("com.cyfun.endlessstrike.10004");
			    	skuList.add("com.cyfun.endlessstrike.10005");						    	
			    	skuList.add("com.cyfun.endlessstrike.10006");					
			    	skuList.add("com.cyfun.endlessstrike.10007");					
			    	skuList.add("com.cyfun.endlessstrike.10008");					
			    	skuList.add("com.cyfun.endlessstrike.10009");						    									    	
			    	skuList.add("com.cyfun.endlessstrike.10021");						    	
			    	skuList.add("com.cyfun.endlessstrike.10022");					
			    	skuList.add("com.cyfun.endlessstrike.10023");										    			    	
			    	SkuDetailsParams.Builder params = SkuDetailsParams.newBuilder();
			    	params.setSkusList(skuList).setType(BillingClient.SkuType.INAPP);
			    	mBillingClient.querySkuDetailsAsync(params.build(),
			                new SkuDetailsResponseListener() {
			            @Override
			            public void onSkuDetailsResponse(int responseCode, List skuDetailsList) {						                
			            	// Each response replaces the whole cached list.
			            	skuDetailedList = skuDetailsList;
			            	Log.d(TAG, "responseCode:" + responseCode + " skuList size:" + skuDetailedList.size());
							for (Object skuDetails : skuDetailedList){
							    Log.d(TAG, skuDetails.toString());						    							
							}										            		            	
			            }
			    	});		
			    }
			});									
		}else{
			Toast.makeText(this,"Google Play Service unavaliable.", Toast.LENGTH_LONG).show();
		}						
		
	}
	
	/**
	 * Builds the login JSON from the profile's name and id, and sends the current access token as
	 * both userToken and channelToken. The flag is set before the JSON is built, so a second call
	 * is stopped at the top.
	 */
	private void onFacebookLogin(Profile p){
		if(_isFBLoggedIn){
			Log.d(TAG, "Already logged in");
			return;
		}else{
			_isFBLoggedIn = true;
		}
		Log.d(TAG, "登录成功");		
		JSONObject json = new JSONObject();
		try {			
			json.put("userName", p.getName());
			json.put("userId", p.getId());
			json.put("userToken",AccessToken.getCurrentAccessToken().getToken());
			json.put("channelToken", AccessToken.getCurrentAccessToken().getToken());
			json.put("msg", "success");
			json.put("prefix", "FB");
		} catch (Exception e) {
			e.printStackTrace();
		}
		if (mProgressDialog != null){
        	mProgressDialog.cancel();
        	mProgressDialog = null;
		}
		callUnityFunc("onLoginSuccess", json.toString());
	}
	
	/**
	 * Same as the profile overload, but the Graph id is used for both userName and userId. A null
	 * or empty id returns before the flag is set, so the profile path can still report the login.
	 */
	private void onFacebookLogin(String id){
		if(id == null || id.equals("")){
			Log.d(TAG, "Empty id");
			return;
		}
		if(_isFBLoggedIn){
			Log.d(TAG, "Already logged in");
			return;
		}else{
			_isFBLoggedIn = true;
		}
		Log.d(TAG, "登录成功");		
		JSONObject json = new JSONObject();
		try {			
			json.put("userName", id);
			json.put("userId", id);
			json.put("userToken",AccessToken.getCurrentAccessToken().getToken());
			json.put("channelToken", AccessToken.getCurrentAccessToken().getToken());
			json.put("msg", "success");
			json.put("prefix", "FB");
		} catch (Exception e) {
			e.printStackTrace();
		}
		if (mProgressDialog != null){
        	mProgressDialog.cancel();
        	mProgressDialog = null;
		}
		callUnityFunc("onLoginSuccess", json.toString());
	}
	
	
	// Google Play functions
	public void queryPurchases() {
	      // Uses the synchronous queryPurchases for in-app items. Through executeServiceRequest it
	      // runs at once when connected, or after a successful reconnect.
	      Runnable queryToExecute = new Runnable() {
	          @Override
	          public void run() {
	                    Purchase.PurchasesResult purchasesResult = mBillingClient.queryPurchases(BillingClient.SkuType.INAPP);                  
	                    // Any code but OK is logged here and rejected again in onQueryPurchasesFinished.
	                    if (purchasesResult.getResponseCode() != BillingClient.BillingResponse.OK) {
	                          Log.w(TAG, "queryPurchases() got an error response code: " + purchasesResult.getResponseCode());
	                    }
	                    onQueryPurchasesFinished(purchasesResult);                   
	          }
	      };
	      
	      executeServiceRequest(queryToExecute);
	}
	
	/**
	 * Replays owned purchases through onPurchasesUpdated as OK, so they take the same path to
	 * Unity as new ones.
	 */
	private void onQueryPurchasesFinished(Purchase.PurchasesResult result) {
	      if (mBillingClient == null || result.getResponseCode() != BillingClient.BillingResponse.OK) {
	    	  Log.w(TAG, "Billing client was null or result code (" + result.getResponseCode() + ") was bad - quitting");
	          return;                                
	      }   
	      mPurchases.clear();
	      onPurchasesUpdated(BillingClient.BillingResponse.OK, result.getPurchasesList());
	}
	
	/**
	 * OK sends each purchase to handlePurchase. USER_CANCELED sends onPayCancel with fixed zero
	 * order ids. ITEM_ALREADY_OWNED re-queries, so the owned item comes back through the OK
	 * branch. Any other code is only logged.
	 */
	@Override
	public void onPurchasesUpdated(int responseCode, List<Purchase> purchases) {
		if (responseCode == BillingClient.BillingResponse.OK) {
			for (Purchase purchase : purchases) {
        		handlePurchase(purchase);	    				
	        }
		} else if (responseCode == BillingClient.BillingResponse.USER_CANCELED) {
	        Log.i(TAG, "onPurchasesUpdated() - user cancelled the purchase flow - skipping");
			callUnityFunc("onPayCancel", "{\"cpOrderId\":\"0\", \"orderId\":\"0\",\"extraParam\":\"\"}");
	          
		} else if(responseCode == BillingClient.BillingResponse.ITEM_ALREADY_OWNED){
			queryPurchases();
		}else {
			Log.w(TAG, "onPurchasesUpdated() got unknown resultCode: " + responseCode);
		}
			
	}

	/**
	 * Finds the cached SkuDetails with the same product ID by linear search and sends Unity three
	 * parts joined by "|": the purchase JSON, its signature and the product JSON. One product ID
	 * is returned early and never reported.
	 */
	private void handlePurchase(Purchase purchase) {
		 Log.d(TAG, "Got a purchase: " + purchase);
		 if (purchase.getSku().equals("com.vsg.labyrinth.10014")){
			return;
		 }
		 SkuDetails target = null;	
		 String detail = "";
		 for(int i=0;i<skuDetailedList.size();i++){
	    	SkuDetails sd = (SkuDetails) skuDetailedList.get(i); 
	    	if(sd.getSku().equals(purchase.getSku())){
	    		target = sd;
	    		break;
	    	}    	
	     }
		 // substring from the first "{" keeps only the JSON, dropping any text toString puts in
		 // front of it.
		 detail = target.toString();		 
		 Log.d(TAG, detail);
		 callUnityFunc("handleGooglePlayPurchase", purchase.getOriginalJson() + "|" +purchase.getSignature()+"|"+detail.substring(detail.indexOf("{")));
	}
	
	/**
	 * Consuming lets the same in-app product be bought again. Until then, each resume's query
	 * finds the purchase and reports it to Unity again. The consume response code is only logged.
	 */
	public void ConsumeToken(final String token){	
		executeServiceRequest(new Runnable() {
	        @Override
	        public void run() {	
	        	mBillingClient.consumeAsync(token, new ConsumeResponseListener() {
	    	        @Override
	    	        public void onConsumeResponse(int responseCode, String outToken) {
	    	          Log.d(TAG, "IAB: token consumed: " + outToken);      	         
	    	        }
	    	    });
	        }
		}); 
	}
	
	/**
	 * When not connected, the runnable is handed to a new connection attempt and runs only if that
	 * setup answers OK; otherwise it is dropped.
	 */
	private void executeServiceRequest(Runnable runnable) {
	      if (mIsServiceConnected) {
	            runnable.run();
	      } else {
	            // If billing service was disconnected, we try to reconnect 1 time.
	          	startServiceConnection(runnable);
	      }
	}
					
	/**
	 * A disconnect clears the flag, so the next executeServiceRequest reconnects.
	 */
	public void startServiceConnection(final Runnable executeOnSuccess) {
		mBillingClient.startConnection(new BillingClientStateListener() {
			@Override
			public void onBillingSetupFinished(int billingResponseCode) {	      			
				Log.d(TAG, "Setup finished. Response code: " + billingResponseCode);
				if (billingResponseCode == BillingClient.BillingResponse.OK) {
					mIsServiceConnected = true;
					if (executeOnSuccess != null) {
						executeOnSuccess.run();
					}
				}
				// Stored after executeOnSuccess has run, so code inside the runnable still sees
				// the previous response code.
				mBillingClientResponseCode = billingResponseCode;
			}	      		
			@Override
			public void onBillingServiceDisconnected() {
				mIsServiceConnected = false;
			}
		});
  	}		
	
	//触发GooglePlay自动登入
	public boolean checkAutoLogin() {
		// getLastSignedInAccount returns a cached account without showing any UI. If one exists it
		// is reported to Unity at once and true is returned; otherwise false is returned and
		// nothing is sent.
		Log.d(TAG,"尝试自动登入");
		boolean ret = false;
		account = GoogleSignIn.getLastSignedInAccount(this);

		if(account != null){
			Log.d(TAG,"登录老帐号");
			ret = true;
			notifySignInSuccess(account);
		}else{
			Log.d(TAG,"自动登录尝试失败");
			ret = false;
		}
		return ret;
	}
	
	//触发FB 自动登入
	public boolean checkAutoLoginFB() {
		// Auto-login needs a current, unexpired token. After a report has been sent, another call
		// sends nothing until facebookLogin clears the flag.
		if (AccessToken.getCurrentAccessToken() == null || AccessToken.getCurrentAccessToken().isExpired()) {
			Log.d(TAG,"FB自动登录尝试失败");
			return false;
		}else{
			onFacebookLogin(Profile.getCurrentProfile());		
			return true;
		}
	}

	/**
	 * Reflects only the Google account; a Facebook login does not change it.
	 */
	public boolean IsLoggedIn() {
		return account != null;
	}		
	
	/**
	 * Shows the Google sign-in screen; its result comes back to onActivityResult under RC_SIGN_IN.
	 */
	public void requestLogin() {
		Log.d(TAG,"开始手动登录");
		Intent signInIntent = mGoogleSignInClient.getSignInIntent();
		startActivityForResult(signInIntent, RC_SIGN_IN);
	}
	
	/**
	 * The Google account id fills both userName and userId, and the account's ID token fills both
	 * token fields. The prefix "GP" marks the provider.
	 */
	private void notifySignInSuccess(GoogleSignInAccount acc){
		Log.d(TAG,"登录成功");		
		JSONObject json = new JSONObject();
		try {			
			json.put("userName", acc.getId());
			json.put("userId", acc.getId());
			json.put("userToken",acc.getIdToken());
			json.put("channelToken", acc.getIdToken());
			json.put("msg", "success");
			json.put("prefix", "GP");
		} catch (Exception e) {
			e.printStackTrace();
		}
		callUnityFunc("onLoginSuccess", json.toString());
	}
		
	/**
	 * The listener runs on completion whether or not sign-out succeeded, so Unity always gets
	 * onLogoutSuccess. The Facebook session is left as it is.
	 */
	public void requestLogout() {
		mGoogleSignInClient.signOut().addOnCompleteListener(this, new OnCompleteListener<Void>() {
		@Override
		public void onComplete(@NonNull Task<Void> task) {
			account = null;
			callUnityFunc("onLogoutSuccess", "success");				
			}
		});
	 	
	}
	
	public HashMap<String, String> stringToMap(String ht) {
	    Log.d("devlog",ht);
		// The last character is replaced with '}'. For example, "{\"a\":\"1\"," becomes
		// "{\"a\":\"1\"}". Values are read with optString, so every value becomes a string. A
		// parse failure returns the map built up to that point.
		ht = ht.substring(0, ht.length()-1)+"}";
	    Log.d("devlog",ht);
		HashMap<String, String> shareInfoMap = new HashMap<String, String>();
			JSONObject jsonObject;
		try {
			jsonObject = new JSONObject(ht);
				Iterator<String> iterator = jsonObject.keys();
		    String json_key = null;
		    String json_value = null;
			while (iterator.hasNext()) {
		        json_key = iterator.next();
		        json_value = jsonObject.optString(json_key);
		        Log.d("devlog","json_key:"+json_key);
		        Log.d("devlog","json_value:"+json_value);
		        shareInfoMap.put(json_key, json_value);
			}
		} catch (Exception e) {
			Log.e("devlog",e.toString());
		}
		return shareInfoMap;
	}	
	
	/**
	 * Only goodsId "nosubs" selects a subscription; others are in-app items, for example "3" buys
	 * the product ending in 10003. cpOrderId goes into the developer payload.
	 */
	public void requestPay(final String goodsId, final String goodsName,
			final String goodsDesc, final String quantifier,
			final String cpOrderId, final String callbackUrl,
			final String extraParams, final String price,
			final String amount, final String count, final String serverName,
			final String serverId, final String roleName, final String roleId,
			final String roleBalance, final String vipLevel, final String roleLevel,
			final String partyName, final String roleCreateTime) {
		String sku = skuMap.get(goodsId);
		String type = "nosubs".equals(goodsId)?BillingClient.SkuType.SUBS:BillingClient.SkuType.INAPP;
		Log.d(TAG, "收到支付请求,订购物品:"+sku+", Type:"+ type);
		BillingFlowParams flowParams = BillingFlowParams.newBuilder()
		      .setDeveloperPayload(cpOrderId)    
		      .setSku(sku)
		      .setType(type)
		      .build();
		// launchBillingFlow answers only whether the flow started. An OK answer reaches the last
		// branch and is just logged; the purchase itself arrives later through onPurchasesUpdated.
		int responseCode = mBillingClient.launchBillingFlow(this, flowParams);		
		
	    if (responseCode == BillingClient.BillingResponse.USER_CANCELED) {
	        Log.i(TAG, "onPurchasesUpdated() - user cancelled the purchase flow - skipping");
			callUnityFunc("onPayCancel", "{\"cpOrderId\":\"0\", \"orderId\":\"0\",\"extraParam\":\"\"}");	        
		}else if(responseCode == BillingClient.BillingResponse.ITEM_ALREADY_OWNED){
			queryPurchases();
		} else {
			// Handle any other error codes.
			Log.w(TAG, "onPurchasesUpdated() got unknown resultCode: " + responseCode);
		}
	}

	public void requestExit() {
	}

	/**
	 * Returns a new empty string, not an id from either login.
	 */
	public String getUserId_2() {
		return new String();
	}

	public void requestUpdateRole(final String serverId, final String serverName,
			final String roleName, final String roleId, final String roleBalance,
			final String vipLevel, final String roleLevel, final String partyName,
			final String roleCreateTime, final String roleGender,
			final String rolePower, final String partId, final String professionId,
			final String profession, final String partyRoleId,
			final String partyRoleName, final String friendlist,
			final String isCreate) {

	}

	public int callFunc(final int funcType) {
		return 0;
	}

	public boolean isFuncSupport(final int funcType) {
		return false;
	}

    /**
     * call by unity
     * platform should set callback object first
     *
     * @param gameObjectName name of unity GameObject
     */
    public void setUnityGameObjectName(final String gameObjectName) {
        // Must be set before anything reaches Unity; callUnityFunc drops every message while the
        // name is empty. An announcement URL is then sent to the new object at once.
        this.gameObjectName = gameObjectName;
        Log.d("devlog", "gameObjectName="+gameObjectName);
        callUnityFunc("UpdateWebAnnounceURL", "http://notice.example/notice.html");

        // Both init callbacks send an empty JSON object, "{}".
        switch (initState) {
            case INIT_FAILED:
				JSONObject json = new JSONObject();
				try {
					json.put("msg", mInitMsg);
				} catch (Exception e) {
					e.printStackTrace();
				}
                callUnityFunc("onInitFailed", new JSONObject().toString());
                break;
            case INIT_SUCCESS:
                callUnityFunc("onInitSuccess", new JSONObject().toString());
                break;
            default:
                break;
        }
        initState = INIT_DEFAULT;
    }

	public String getChannelName() {
		// getIdentifier returns 0 when the resource is missing, so getString throws and
		// getResString returns null, and the name falls back to "GooglePlay".
		String name = getResString("SparkChannel");
		if (name == null) {
			name = "GooglePlay";
		}
		return name;
	}
	
	protected String getResString(final String resName) {
		String resStr = null;
		try {
			int resId = getResources().getIdentifier(resName, "string",
					getPackageName());
			resStr = getString(resId);
		} catch (Exception e) {
			Log.i(TAG, "找不到string资源:" + resName);
		}
		return resStr;
	}

	public String getChannelVersion() {
		return "1.0";
	}

	public int getChannelType() {
		return 700;
	}

	public String getSDKVersion() {
		return "1.0";
	}

	public String getConfigValue(final String key) {
		return null;
	}

	public boolean isChannelHasExitDialog() {
		return false;
	}
	/**
	 * System.exit ends the process right after finish(), without waiting for the activity's later
	 * lifecycle callbacks.
	 */
	public void exitGame() {
		Log.d("devlog", "调用了exitGame()");
		finish();
		System.exit(0);
	}

	/**
	 * call unity function
	 * <p>
	 * result will be callback
	 *
	 * @param funcName unity call back function name
	 * @param paramStr parameter string, json format
	 */
	public void callUnityFunc(final String funcName, final String paramStr) {
        // TextUtils.isEmpty covers both null and "", so no message is sent before
        // setUnityGameObjectName.
        if (TextUtils.isEmpty(gameObjectName)) {
            Log.e(TAG, "gameObject is null, please set gameObject first");
            return;
        }
        UnityPlayer.UnitySendMessage(gameObjectName, funcName, paramStr);
    }

	/**
	 * Clears the flag so this attempt can report again, and asks only for public_profile. The
	 * result returns through callbackManager in onActivityResult.
	 */
	public void facebookLogin() {
		Log.d(TAG,"开始FB登入");
		_isFBLoggedIn = false;
		LoginManager.getInstance().logInWithReadPermissions(this,
	    Arrays.asList("public_profile"));
	}
	
	/**
	 * Subclasses must supply these two values.
	 */
	public abstract String getProductKey();
	public abstract String getProductCode();

}
