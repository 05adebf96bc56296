package com.umeng.socialize.controller;

import java.util.HashMap;
import java.util.Map;

/**
 * Stands in for the Umeng social SDK's com.umeng.socialize.controller.UMServiceFactory: one
 * UMSocialService per descriptor.
 */
public class UMServiceFactory {
	private static final Map<String, UMSocialService> sServices = new HashMap<String, UMSocialService>();

	public static synchronized UMSocialService getUMSocialService(String descriptor) {
		UMSocialService service = sServices.get(descriptor);
		if (service == null) {
			service = new UMSocialService();
			sServices.put(descriptor, service);
		}
		return service;
	}
}
