package org.elteren.social.service;

import java.util.Date;
import java.util.List;

import javax.servlet.http.HttpServletRequest;

import org.apache.commons.lang3.StringUtils;
import org.elteren.social.common.type.ResponseStatus;
import org.elteren.social.common.type.SocialServiceExecutionResult;
import org.elteren.social.entity.SocialOpenIdUser;
import org.openid4java.OpenIDException;
import org.openid4java.consumer.ConsumerManager;
import org.openid4java.consumer.VerificationResult;
import org.openid4java.discovery.DiscoveryInformation;
import org.openid4java.discovery.Identifier;
import org.openid4java.message.AuthRequest;
import org.openid4java.message.ParameterList;
import org.openid4java.message.ax.FetchRequest;

/** 
 * This is super class for all OpenId based Social Service. 
 * 
 */
public abstract class OpenIdSocialService extends SocialService {

	private DiscoveryInformation openIdDiscoveryInfo;
	protected VerificationResult callBackVerificationResult=null;
	protected Identifier callBackIdentifier;
	private static final ConsumerManager MANAGER = new ConsumerManager();


	public OpenIdSocialService(String currentDomain) {
		super(currentDomain);
	}

	@Override
	protected void extractSocialCallbackResult(HttpServletRequest request) {
		
		try {
			result=new SocialServiceExecutionResult();
			if(verifyAndStroreOpenIdCallBakResult(request)){
				storeServiceExecutionResultStatus(ResponseStatus.SUCCESS);
			}else{
				storeServiceExecutionResultStatus
				(ResponseStatus.FAIL,"2505","there is a error with capturing call back information",null,null);
			}
		} catch (OpenIDException e) {
			storeServiceExecutionResultStatus
			(ResponseStatus.FAIL,"2505","there is a error with capturing call back information",null,null);
			e.printStackTrace();
		}

	}

	/**
	 * This method will create openid authorization url
	 * 
	 * @return
	 * @throws OpenIDException
	 */
	protected String getOpenIdAuthUrl(String discoveryUrl) throws OpenIDException {

		@SuppressWarnings("unchecked")
		List<DiscoveryInformation> discoveries = MANAGER.discover(discoveryUrl);
		openIdDiscoveryInfo = MANAGER.associate(discoveries);

		// set the return url for social auth call back
		String selfCallBackUrl = getSelfCallBackUrl();
		// generate authRequest after storing the openId discovery information.
		AuthRequest authReq = MANAGER.authenticate(openIdDiscoveryInfo, selfCallBackUrl);
		FetchRequest fetch = FetchRequest.createFetchRequest();
		fetch.addAttribute("email", "http://schema.openid.net/contact/email", true);
		fetch.addAttribute("user_id", "http://schemas.openid.net/ax/api/user_id", true);
		fetch.addAttribute("first", "http://axschema.org/namePerson/first",true);
		fetch.addAttribute("last", "http://axschema.org/namePerson/last",true);

		authReq.addExtension(fetch);
		return authReq.getDestinationUrl(true);

	}
	/**
	 * This method will store open id call back result. 
	 * 
	 * @return
	 * @throws OpenIDException 
	 */
	protected boolean verifyAndStroreOpenIdCallBakResult(HttpServletRequest request) throws OpenIDException{

		StringBuffer receivingURL = request.getRequestURL();
		String queryString = request.getQueryString();
		if (queryString != null && queryString.length() > 0)
			receivingURL.append("?").append(request.getQueryString());

		ParameterList response =new ParameterList(request.getParameterMap());

		callBackVerificationResult = MANAGER.verify(
				receivingURL.toString(),
				response,
				openIdDiscoveryInfo);
		callBackIdentifier=callBackVerificationResult.getVerifiedId();
		if(callBackIdentifier!=null){
			storeServiceExecutionResultStatus(ResponseStatus.SUCCESS);
			return true;
		}else{
			storeServiceExecutionResultStatus(ResponseStatus.FAIL,"2505",
					"there is a error with capturing call back information",null,null);

		}
		return false;

	}

	/**
	 * This is a common method used to fill openIdUser object if some values are missing
	 * 
	 * @param socialOpenIdUser
	 * @return
	 */
	protected SocialOpenIdUser getPreparedDefaultObject(SocialOpenIdUser socialOpenIdUser){

		if(socialOpenIdUser!=null){
			// assign user identifier as id, if id is not available.
			if(StringUtils.isEmpty(socialOpenIdUser.getId()))
				socialOpenIdUser.setId(socialOpenIdUser.getIdentifier());

			// If the full name field is missing, provide default name
			if(StringUtils.isBlank(socialOpenIdUser.getFullName())){
				String fullName=socialOpenIdUser.getEntityType().getValue()+"_"+new Date().getTime();
				socialOpenIdUser.setFullName(fullName);
			}
		}
		return socialOpenIdUser;
	}
	/**
	 * This is a private method used to create Self call back URL for social auth provider
	 * 
	 * @return
	 */
	private String getSelfCallBackUrl(){

		instanceId=String.valueOf(SocialService.ServiceInstancesUtil.getNextId());
		String selfCallBackUrl=super.getDynamicSocilServicecallBackUrl(instanceId, getSocialEntityType());

		// store this instance.
		ServiceInstancesUtil.putInstance(instanceId, this);

		return selfCallBackUrl;
	}
}
