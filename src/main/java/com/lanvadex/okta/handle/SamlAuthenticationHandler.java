package com.lanvadex.okta.handle;

import com.adobe.connect.dal.AccountDAL;
import com.adobe.connect.dal.PrincipalDAL;
import com.adobe.connect.dal.SAMLIDPDAL;
import com.adobe.connect.dal.ScoDAL;
import com.lanvadex.airspeed.ActionRequest;
import com.lanvadex.airspeed.ActionResponse;
import com.lanvadex.airspeed.Context;
import com.lanvadex.airspeed.Id;
import com.lanvadex.airspeed.Row;
import com.lanvadex.airspeed.StatusException;
import com.lanvadex.airspeed.main.ConfigProperty;
import com.lanvadex.breeze.model.Account;
import com.lanvadex.breeze.model.Principal;
import com.lanvadex.breeze.model.SAMLIDPProvider;
import com.lanvadex.breeze.model.Sco;
import com.lanvadex.breeze.model.User;
import com.lanvadex.breeze.principal.PrincipalManager;
import com.lanvadex.okta.client.AttributeSet;
import com.lanvadex.okta.client.IdPConfig;
import com.lanvadex.okta.client.SAMLClient;
import com.lanvadex.okta.client.SAMLException;
import com.lanvadex.okta.client.SPConfig;

import java.util.HashMap;
import java.util.Map;

import javax.servlet.http.HttpServletRequest;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Handles all the SAML requests at this time it validate SAML request and log in user saml.
 * 
 */
public class SamlAuthenticationHandler {

	private static final Logger logger = LogManager
			.getLogger(SamlAuthenticationHandler.class);
	
	//Parameter for actions
	private static final String SAML_RESPONSE = "SAMLResponse";
	private static final String RELAY_STATE = "RelayState";
	private static final String SP_ASSERTION = "/saml/cps";
	
	//Event URIs
	private static final String EVENT_LOGIN_URL = "event/login.html";
	private static final String EVENT_REGISTRATION_URL = "event/registration.html";
	
	//Relay State Parameters
	private static final String EVENT_LOGIN_ACTION = "EVENT_LOGIN";
	private static final String EVENT_REGISTRATION_ACTION = "EVENT_REGISTRATION";
	
	
	private HttpServletRequest req;
	private IdPConfig idpConfig;
	private SPConfig spConfig;
	private AttributeSet responseAttributeSet;
	private String domainName;
	private Row accountInfo;
	private boolean onDemandProvisioning = true;
	private Context ctx;


	/**
	 * Initiliaze the handler, all the required in formation for SAML request
	 * 
	 * @param req
	 * @param ctx
	 * @throws SAMLException
	 * @throws StatusException 
	 * @throws Exception 
	 */
	public SamlAuthenticationHandler(HttpServletRequest req, Context ctx)
			throws SAMLException, StatusException, Exception {
		this.req = req;
		this.ctx = ctx;
		// This must run first because it sets domainName and accountInfo, which the steps below
		// read.
		initAccountInfo(req);
		String accountID = accountInfo.getString("account-id");
		// account-id must parse as a long, or NumberFormatException is thrown.
		Row samlIDPDetail = SAMLIDPDAL.getIDPDetails(ctx,Long.parseLong(accountID));
		onDemandProvisioning = samlIDPDetail.getBoolean(SAMLIDPProvider.ON_DEMAND_USER_PROVISIONING);
		// Any disabled date at all rejects the request before either config is built.
		boolean isOktaDisabled = (samlIDPDetail.getDate(SAMLIDPProvider.DISABLED)!=null);
		if (isOktaDisabled) {
			throw new StatusException.OktaAuthenticationError.InvalidRequest();
		}
		idpConfig = new IdPConfig(accountID,samlIDPDetail);
		spConfig = new SPConfig(req.getScheme() + "://" + domainName + SP_ASSERTION);
	}
	
	/**
	 * This method will initialize account related info for further use
	 * @param req
	 * @throws StatusException 
	 */
	private void initAccountInfo(HttpServletRequest req) throws StatusException {
		domainName = req.getServerName();
			try {
				// Any lookup failure is reported as DomainNotFound, and the cause only appears in
				// the log.
				accountInfo = AccountDAL.getAccountByDomainName(ctx, req.getServerName());
			} catch (Exception e) {
				logger.error("Unable to initilize okta authentication handler "+e.getMessage());
				throw new StatusException.OktaAuthenticationError.DomainNotFound();
			}

	}
	
	

	/**
	 * This is the entrance and control method of SAMl request, in sequential
	 * order this will invoke methods to validate and login
	 * 
	 * @throws StatusException 
	 * @throws SAMLException
	 * @throws Exception 
	 */
	public void handleRequest() throws StatusException, SAMLException, Exception {
		// The order matters because validateResponse sets responseAttributeSet, which loginUser
		// and getAuthenticatedUser read.
		validateResponse();
		loginUser();
	}
	

	/**
	 * Validates the SAML response message of the request.
	 * 
	 * @throws StatusException.Invalid 
	 * @throws SAMLException 
	 */
	private void validateResponse() throws SAMLException, StatusException.Invalid  {
		String responseMessage = req.getParameter(SAML_RESPONSE);
		SAMLClient samlClient = new SAMLClient(spConfig,idpConfig,accountInfo.getString("account-id"));
		responseAttributeSet = samlClient.validateResponse(responseMessage);
	}
	
	
	
	

	/**
	 * This may only be called after validation; it uses the NameID as login and the first
	 * "firstname" and "lastname" values, and throws if either attribute is absent.
	 */
	public Map<String,String[]> getParameterMapforNewUser(){
		
		Map<String,String[]> mapForNewUser = new HashMap<String,String[]>();
		String emailIDForNewOktaUser = getAuthenticatedUser();
		
		mapForNewUser.put("action", new String[]{"principal-update"});
		mapForNewUser.put("first-name", new String[]{responseAttributeSet.getAttributes().get("firstname").get(0)});
		mapForNewUser.put("last-name", new String[]{responseAttributeSet.getAttributes().get("lastname").get(0)});
		mapForNewUser.put("login", new String[]{emailIDForNewOktaUser});
		mapForNewUser.put("has-children", new String[]{"0"});
		mapForNewUser.put("type", new String[]{"user"});
		
		return mapForNewUser;
	}

	/**
	 * log in user which will get authenticated user from response message
	 * 
	 * @throws StatusException 
	 * @throws Exception
	 *             unable to login
	 */
	private void loginUser() throws StatusException, Exception {
		Row existingUser = null;
		try {
			// NoData leaves the row null to mean no such user, and other exceptions propagate
			// unchanged.
			existingUser = PrincipalDAL.getUserByLoginNoPassForAccount(ctx, getAuthenticatedUser(),domainName);
		} catch (StatusException.NoData nd) {
			logger.info("New User should be created for SSO workflow");
		}
		try {
			// With provisioning off, a missing user makes the lookup below fail, which ends as
			// UserNotFound.
			if(onDemandProvisioning && (existingUser == null)){
				
				ActionRequest actionRequest = new ActionRequest(getParameterMapforNewUser(), ctx);
			    Row everyoneGroupInfo = PrincipalDAL.getGroupByType(ctx, Principal.TYPE_EVERYONE, ctx.getAccount());
			    Id everyoneGroupId = everyoneGroupInfo.getId(Principal.ID);
			    
			    Id accountId = actionRequest.contains(Principal.ACCOUNT_ID) ? actionRequest.getId(Principal.ACCOUNT_ID) : ctx.getAccount();
				ActionResponse actionResponse = new ActionResponse(); 
			    PrincipalManager.updatePrincipal(ctx, actionRequest, actionResponse, accountId, everyoneGroupId);
			}
			// The user is re-read after any creation, scoped to the account found by domain name.
			Row userInfo = PrincipalDAL.getUserByLoginNoPass(ctx,getAuthenticatedUser(), accountInfo.getId(Account.ID));
			PrincipalManager.loginUser(ctx, userInfo.getId(User.ID), false);
		} catch (Exception e) {
			logger.error("Name Id: "+responseAttributeSet.getNameId());
			logger.error("Attribute From IDP server "+responseAttributeSet.getAttributes());
			logger.error("Unable to initilize okta authentication handler " + e.getMessage());
			throw new StatusException.OktaAuthenticationError.UserNotFound();
		}
	}

	/**
	 * Builds the URL to redirect to after successfull login
	 * 
	 * @return the redirect URL
	 */
	public String buildRedirectURL(){
		StringBuilder redirectURL = new StringBuilder();
		redirectURL.append(ConfigProperty.adminProtocol);
		redirectURL.append(domainName);
		String relayStateParameter = req.getParameter(RELAY_STATE);
		
		// Without RelayState the redirect is the domain root.
		if(relayStateParameter==null)
			redirectURL.append("");
		else if(getValueFromJSON(relayStateParameter,"action").equalsIgnoreCase(EVENT_LOGIN_ACTION)){
			String scoID = getValueFromJSON(relayStateParameter,"scoID");
			redirectURL.append(getMinifiedEventUrl(scoID));
			redirectURL.append(EVENT_LOGIN_URL);
		}
		else if(getValueFromJSON(relayStateParameter,"action").equalsIgnoreCase(EVENT_REGISTRATION_ACTION)){
			String scoID = getValueFromJSON(relayStateParameter,"scoID");
			redirectURL.append(getMinifiedEventUrl(scoID));
			redirectURL.append(EVENT_REGISTRATION_URL);
		}else{
			relayStateParameter = getValueFromJSON(relayStateParameter,"redirect");
			// Only paths starting with "/" are kept, and "/system/login" in any case is replaced
			// by the root.
			if(relayStateParameter.equalsIgnoreCase("/system/login") || !relayStateParameter.startsWith("/"))
				relayStateParameter = "";
			redirectURL.append(relayStateParameter);
		}
		
		return redirectURL.toString();
	}

	/**
	 * Helper method which returns authenticated user from response
	 * 
	 * @return authenticated user
	 */
	private String getAuthenticatedUser() {
		return responseAttributeSet.getNameId();
	}
	
	
	/**
	 * Common method for fetching value from JSON
	 * @param jsonString
	 * @param key
	 * @return the value, or "/" if the JSON cannot be read
	 */
	public static String getValueFromJSON(String jsonString, String key){
		try {
			JSONObject jsonObj = new JSONObject(jsonString);
			// String.valueOf returns non-string values such as numbers as text.
			return String.valueOf(jsonObj.get(key));
		} catch (JSONException e) {
			// JSONObject.get also throws for a missing key, so an absent key returns "/" as well.
			return "/";
		}
	}
	
	/**
	 * Return minified URL of published event
	 * @param scoID
	 * @return the URL path, or "/" if it cannot be found
	 */
	public String getMinifiedEventUrl(String scoID){
		String urlPath = "/";
		try {
			Sco eventSco = new Sco();
			eventSco.set(Sco.ID, scoID);
			Row eventScoInfo = ScoDAL.getScoInfo(ctx, eventSco);
			// Any failure here is swallowed and leaves the result "/".
			urlPath = eventScoInfo.getString("url-path");
		} catch (Exception e) {
		}
		return urlPath;
	}
}
