/*
 * Builds the request URLs for the service from a base URL, domain and device id read once at
 * construction. Actions in a fixed list are sent with a target=awe parameter. GET URLs append the
 * form-encoded pairs to "/api?". POST URLs carry only the action in the query, except
 * getSecurityInfo, which goes to a REST-style path.
 */
package com.pelvivio.aps.onsite.service;

import com.pelvivio.aps.onsite.OnSiteApplication;

import java.util.ArrayList;
import java.util.List;

import onsite.module.retrofit.RestClient;

import org.apache.http.NameValuePair;
import org.apache.http.client.utils.URLEncodedUtils;
import org.apache.http.message.BasicNameValuePair;

public class ServiceUrlCreator
{
    public String getDeviceId()
    {
        return deviceId;
    }

    public String getDomain()
    {
        return domain;
    }

    /**
     * Changes the caller's list. For a listed action the list must already hold at least one pair,
     * because the insert is at index 1. Example: [action=applyCoupon, x=1] becomes
     * [action=applyCoupon, target=awe, x=1], giving "/api?action=applyCoupon&target=awe&x=1".
     */
    public String getHttpGetUrl(String action, List<NameValuePair> nameValuePairs)
    {
        if (aweTargetCommandList.contains(action)) {
            nameValuePairs.add(1, new BasicNameValuePair("target", "awe"));
        }
        
        return  baseURL + "/api?"+ URLEncodedUtils.format(nameValuePairs, "utf-8");
    }

    public String getHttpPostUrl(String action)
    {
    	// The listed-action check runs first, so getSecurityInfo gets its REST path only because
    	// it is not in the list. A null action fails on the equals call.
    	if ( aweTargetCommandList.contains(action)) {
            return  baseURL + "/api?target=awe&action=" + action;
        } else if (action.equals("getSecurityInfo")) {
            return  baseURL + "/rest/common/" + action;
        } else {
            return  baseURL + "/api?action=" + action;
        }
    }

    private String baseURL, domain, deviceId;
    /**
     * Action names that need target=awe. Each lookup is a linear contains scan.
     */
    private ArrayList<String> aweTargetCommandList;

    /**
     * The values are copied once, so later changes in RestClient or to the app's id are not seen
     * by an existing instance.
     */
    public ServiceUrlCreator()
    {
        baseURL = RestClient.getNotificationUrl();
        domain = RestClient.getName();
        deviceId = OnSiteApplication.getInstance().getUuid();
        aweTargetCommandList = new ArrayList<>(10);

        aweTargetCommandList.add("getRacedayAgenciesForUsername");
        aweTargetCommandList.add("getRacedayEventsForAgency2");
        aweTargetCommandList.add("findEventPrimaryInfo");
        aweTargetCommandList.add("updateRegistrationStatus");
        aweTargetCommandList.add("getRegistrationsForOfflineMode");
        aweTargetCommandList.add("getImagesForOfflineMode");
        aweTargetCommandList.add("priceMobileRegistration");
        aweTargetCommandList.add("applyCoupon");
        aweTargetCommandList.add("submitRegistration");
        aweTargetCommandList.add("newGetReportForEvent");
		aweTargetCommandList.add("getMobileQuestionsForEventV2");
		aweTargetCommandList.add("findRegistrationAddOnsV2");
        aweTargetCommandList.add("findMobileConfig");
        aweTargetCommandList.add("isVersionSupported");
		aweTargetCommandList.add("findMobileWaiverInfoV2");
        aweTargetCommandList.add("findMobileConfigs");
        aweTargetCommandList.add("findRegistrationSignedWaiver");
    }
}
