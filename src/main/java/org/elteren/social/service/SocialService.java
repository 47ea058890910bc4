package org.elteren.social.service;

import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.util.Collections;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.UUID;

import javax.servlet.http.HttpServletRequest;

import org.apache.commons.lang3.StringUtils;
import org.apache.http.client.ClientProtocolException;
import org.elteren.common.util.HttpRestClient;
import org.elteren.common.util.HttpRestClientResponse;
import org.elteren.social.common.type.ResponseStatus;
import org.elteren.social.common.type.SocialEntityType;
import org.elteren.social.common.type.SocialServiceExecutionResult;
import org.elteren.social.entity.SocialUser;

/**
 * This is a abstract class for all Social Services 
 * 
 */
public abstract class SocialService {

	protected String instanceId;
	protected SocialServiceExecutionResult result;
	protected String clientRedirectUrl;
	private String currentDomain;

	public SocialService(String currentDomain) {
		this.currentDomain=currentDomain;
		result=new SocialServiceExecutionResult();
		storeServiceExecutionResultStatus
			(ResponseStatus.FAIL,"2500","required user to login. use 'getAuthorizationUrl' method",null,null);
	}

	/**
	 * This method will create authorization url 
	 * 
	 * @return
	 */
	public abstract String getAuthorizationUrl();

	/**
	 * This method will return respective social type of this service 
	 * 
	 * @return
	 */
	public abstract SocialEntityType getSocialEntityType();

	/**
	 * This method will store the call back result into the service instance 
	 * 
	 * @param request
	 */
	protected abstract void extractSocialCallbackResult(HttpServletRequest request);

	/**
	 * This method will store the prepared client call back URL to redirect once 
	 * user completed login. 
	 * 
	 * @param request
	 */
	protected abstract void storePrepairedClientRedirectUrl(HttpServletRequest request);

	/**
	 * This method will return a implementation of SocialUser class. 
	 * SocialUser object represents the logged user information
	 * 
	 * @return a implementation of SocialUser
	 */
	public abstract <T extends SocialUser> T getLoginUserInfo();

	/**
	 * This will generate a dynamic call back URL for the current desired social service
	 * and this prepared URL will be used as self callback URL for this service.
	 * 
	 * @param instaceId
	 * @param entityType
	 * @return
	 */
	protected String getDynamicSocilServicecallBackUrl(String instaceId,SocialEntityType entityType){

		StringBuilder url=new StringBuilder();
		url.append(this.currentDomain); 
		url.append("social/callback");
		url.append("/"+entityType.getValue());
		url.append("/"+instaceId);

		return url.toString();
	}

	/**
	 * This will return the fixed/common social call back url for login entry.
	 * 
	 * @param entityType
	 * @return social service entry call back url
	 */
	protected String getFixedSocilServicecallBackUrl(SocialEntityType entityType){

		StringBuilder url=new StringBuilder();
		url.append(this.currentDomain);
		url.append("social/callback");
		url.append("/"+entityType.getValue());

		return url.toString();
	}


	/**
	 * This will encode the given string using UTF-8
	 * 
	 * @param keyValuePara
	 * @return
	 * @throws UnsupportedEncodingException
	 */
	protected String getUrlEncodedPara(String keyValuePara) throws UnsupportedEncodingException{

		if(StringUtils.isNotBlank(keyValuePara)){
			return URLEncoder.encode(keyValuePara,"UTF-8");
		}
		return null;
	}

	/**
	 * This will prepair client URL after completion of social login.
	 * So, once user completion of  login the return URL will be built 
	 * from this prepared client call back URL.
	 * 
	 * @param instaceId
	 * @param clientCallBackUrl
	 * @param entityType
	 * @return prepared client call back url.
	 */
	protected String getPrepairedClientCallBackUrl(String instaceId,String clientCallBackUrl,
			SocialEntityType entityType)
	{
		StringBuilder url=new StringBuilder();
		url.append(clientCallBackUrl);
		url.append("?instance_id=");
		url.append(instaceId);
		url.append("&social_type="+entityType.getValue());

		return url.toString();
	}

	/**
	 * This method will invoke a http requested against the given url and method type and
	 * return the respective output as HttpRestClientResponse object.
	 * 
	 * @param url
	 * @param httpMethod
	 * @return
	 */
	protected HttpRestClientResponse getHttpExecutedResult(String url,HttpRestClient.HttpRestClientBuilder.MethodType httpMethod) {

		HttpRestClientResponse response=null;
		HttpRestClient httpClient = HttpRestClient.HttpRestClientBuilder.create().
				baseUrl(url).
				method(httpMethod).build();

		try {
			response= httpClient.getHttpResponse();
		} catch (ClientProtocolException e) {
			e.printStackTrace();
		} catch (IOException e) {
			e.printStackTrace();
		}
		return response;

	}

	/**
	 * This method will update service instance id with login user primary id
	 * and a random part, so that no one can guess it.
	 * 
	 */
	protected void updateInstanceIdWithUniqueId() {

		SocialUser user =getLoginUserInfo();
		if(user!=null && StringUtils.isNotBlank(user.getId())){
			String oldId=this.instanceId;
			this.instanceId=this.getSocialEntityType().getValue()+"@"+user.getId()+"-"+UUID.randomUUID();
			this.instanceId=removeInvalidCharsFromInstanceId(this.instanceId);
			updateServiceInstanceCacheKey(oldId,this.instanceId);
		}
	}

	/**
	 * This will remove invalid chars from given instance id.
	 * 
	 * @param instanceId
	 * @return
	 */
	protected String removeInvalidCharsFromInstanceId(String instanceId){

		if(StringUtils.isNotBlank(instanceId) && instanceId.indexOf("#")!=-1){
			instanceId=instanceId.replace("#", "-");
		}

		return instanceId;
	}

	/**
	 * This method will update service instance cache key witht new instance Id.
	 * 
	 * @param oldInstanceId - old instance Id.
	 * @param newInstanceId - new instance Id.
	 */
	protected void updateServiceInstanceCacheKey(String oldInstanceId, String newInstanceId){

		// recreate key here.
		ServiceInstancesUtil.removeInstance(oldInstanceId);

		// put this newly created service with unique id into cache 
		ServiceInstancesUtil.putInstance(instanceId, this);
	}


	/**
	 * This method will store social service execution error code , error message and status.
	 * 
	 * @param responseStatus
	 * @param systemErrCode
	 * @param systemMessage
	 * @param providerErrorCode -
	 * @param providerMessage
	 */
	protected void storeServiceExecutionResultStatus
	(ResponseStatus responseStatus,String systemErrCode,String systemMessage,
			String providerErrorCode,String providerMessage){

		result.setProviderMessage(providerMessage);
		result.setProviderErrorCode(providerErrorCode);
		result.setResponseStatus(responseStatus);

		result.setSystemErrorCode(systemErrCode);
		result.setSystemMessage(systemMessage);

	}

	/**
	 * This method will store the given status and clear the error codes and messages.
	 * 
	 * @param responseStatus
	 */
	protected void storeServiceExecutionResultStatus (ResponseStatus responseStatus){

		result.setProviderMessage(null);
		result.setProviderErrorCode(null);
		result.setResponseStatus(responseStatus);

		result.setSystemErrorCode(null);
		result.setSystemMessage(null);

	}

	/**
	 * This method will check and return true if user login completed successfully, otherwise 
	 * it will return false.
	 * 
	 * @return
	 */
	protected boolean isServiceExecutionResultSuccess(){

		if(result.getResponseStatus()==ResponseStatus.SUCCESS)
			return true;

		return false;
	}

	/**
	 * This internal class used to store the current social service isntances 
	 * 
	 */
	protected static class ServiceInstancesUtil{

		private static Map<String, SocialService>
		serviceInstances=Collections.synchronizedMap(new HashMap<String, SocialService>());

		/** how long a login may take: an instance still under its first id after that is removed */
		private static final long PENDING_LOGIN_TIMEOUT=60*60*1000L;

		/** the time each instance was stored under its first id, oldest first */
		private static Map<String, Long>
		pendingLogins=Collections.synchronizedMap(new LinkedHashMap<String, Long>());

		private static int nextId=0;

		public static void putInstance(String instanceId,SocialService service){
			removeExpiredPendingLogins();
			if(!isValidInstanceId(instanceId))
				pendingLogins.put(instanceId, System.currentTimeMillis());
			serviceInstances.put(instanceId, service);
		}

		public static void removeInstance(String instanceId){
			serviceInstances.remove(instanceId);
			pendingLogins.remove(instanceId);
		}

		private static void removeExpiredPendingLogins(){

			long expired=System.currentTimeMillis()-PENDING_LOGIN_TIMEOUT;
			synchronized (pendingLogins) {
				Iterator<Map.Entry<String, Long>> logins=pendingLogins.entrySet().iterator();
				while(logins.hasNext()){
					Map.Entry<String, Long> login=logins.next();
					if(login.getValue()>=expired)
						break;
					serviceInstances.remove(login.getKey());
					logins.remove();
				}
			}
		}

		public static SocialService getSocialServiceInstance(String instanceId){

			return serviceInstances.get(instanceId);
		}

		public static int getNextId(){

			synchronized (serviceInstances) {

				return nextId++;
			}

		}
		public static boolean isInstanceExists(String instanceId){
			return serviceInstances.containsKey(instanceId);
		}
	}

	/**
	 * This method will return the respective instance of SocialService based on the 
	 * passed instance id provided as source input. If there is no instance exists 
	 * for the given instanceId, then it will return null.
	 * 
	 * @param instanceId
	 * @return
	 */
	public static <T extends SocialService> T  getServiceInstance(String instanceId){
		SocialService service=ServiceInstancesUtil.getSocialServiceInstance(instanceId);
		if(service!=null){
			@SuppressWarnings("unchecked")
			T instanse=(T) service;
			return instanse;
		}
		return null;
	}

	/**
	 * This method will store the given social service instance under the given key, 
	 * if no instance exists for it and the key is a valid instance id.
	 * @param instaceId  -> key of the instance store
	 * @param socialService -> instance which has been recreated to store 
	 * @return
	 */
	public static boolean recreateInstance(String instaceId,SocialService socialService)
	{
		if(!ServiceInstancesUtil.isInstanceExists(instaceId) && isValidInstanceId(instaceId)){
			ServiceInstancesUtil.putInstance(instaceId, socialService);
			return true;
		}
		return false;
	}

	/**
	 * This method will return respective SocialEntityType for the given instance id. If 
	 * there is no valid entity type then it will return null.
	 * 
	 * @param instanceId
	 * @return
	 */
	public static SocialEntityType getSocialEntityTypeById(String instanceId){

		String provider=getProviderValueByInstanceId(instanceId);
		if(StringUtils.isNotBlank(provider)){
			return SocialEntityType.getByValue(provider);
		}
		return null;
	}

	private static String getProviderValueByInstanceId(String instanceId){

		if(StringUtils.isNotBlank(instanceId)){
			String [] parts=instanceId.split("@");
			if(parts.length>1){
				return parts[0];
			}
		}
		return null;
	}
	/**
	 * This method will check whether the given instanceId is valid or not.
	 * 
	 * @param instanceId
	 * @return
	 */
	public static boolean isValidInstanceId(String instanceId){

		if(StringUtils.isNotBlank(instanceId)){

			String provider=getProviderValueByInstanceId(instanceId);
			SocialEntityType entityType=SocialEntityType.getByValue(provider);
			if(entityType!=null)
				return true;
		}
		return false;
	}

	/**
	 * This will return matching instance from the cache for the given instance id and 
	 * stores current request instance in it. Once stored the service instance can be used 
	 * to check and methods like checkStatus() , getLoginUserInfo() can be used.
	 * If there is no instance for the given instanceId, then it will return null.
	 * 
	 * @param instanceId 
	 * @param request
	 * @return
	 */
	public static SocialService getServiceInstance(String instanceId,HttpServletRequest request){

		SocialService service=ServiceInstancesUtil.getSocialServiceInstance(instanceId);

		if(service==null)
			return null;

		// store received call back/ redirect result into instance.
		service.extractSocialCallbackResult(request);
		service.updateInstanceIdWithUniqueId();
		service.storePrepairedClientRedirectUrl(request);

		return service;
	}

	/**
	 * This method will return SocialServiceExecutionResult object that contains the service 
	 * execution status  like <br><br>
	 *
	 * responseStatus -> FAIL/SUCCESS <br>
	 * systemMessage  -> error message from system like user exception/framework.<br>
	 * systemErrorCode-> any error code to indicate , will be used with system message. <br>
	 * providerMessage -> error message from social provider.<br>
	 * providerErrorCode -> error code from social provider.<br>
	 * 
	 * @return
	 */
	public SocialServiceExecutionResult checkStatus(){

		return result;
	}

	/**
	 * This method will return prepaired client redirect url. Once user login is completed
	 * successfully , the respective return URL will be prepared as defined 
	 * user.This return url contains serviceInstance id and socialType.
	 * 
	 * Using service instance id and socialtype, respective instance of service can be 
	 * retrive.
	 * 
	 * @return -redirect client url
	 */
	public String getPrepairedClientRedirectUrl(){

		return this.clientRedirectUrl;
	}

	/***
	 * This method will remove social service instance from cache.
	 * 
	 */
	public static void removeSocialServiceInstance(String instanceId){

		SocialService.ServiceInstancesUtil.removeInstance(instanceId);
	}
}
