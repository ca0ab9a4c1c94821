/*
 * Finds server users by email address, by phone number, or both. It sends a GET to users with each
 * non-empty list joined by commas into its own parameter; phone numbers are first stripped of
 * punctuation. The XML reply is parsed into WFUser objects. A reply with no users becomes a
 * UserNotFound error with a localized message and a null result, and server code 404 maps to the
 * same error.
 */
package com.meldelix.wfframework.remoteservice.tasks;

import android.content.Context;

import com.meldelix.toybox.Toybox;
import com.meldelix.wfframework.R;
import com.meldelix.wfframework.WFFramework;
import com.meldelix.wfframework.datamodel.WFUser;
import com.meldelix.wfframework.remoteservice.WFRemoteServiceCallback;
import com.meldelix.wfframework.remoteservice.WFRemoteServiceErrorCode;

import java.io.IOException;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

public class WFFindUsersRemoteServiceCommand extends WFRemoteServiceCommand<List<WFUser>>
{
    /**
     * Either list may be null or empty, and such a list adds no parameter. If both are empty, the
     * GET carries no lookup parameters at all.
     */
    private List<String> mEmailAddresses;
    private List<String> mPhoneNumbers;

    public WFFindUsersRemoteServiceCommand(Context context, List<String> emailAddresses, List<String> phoneNumbers, WFRemoteServiceCallback<List<WFUser>> callback)
    {
        super(context, callback);
        mEmailAddresses = emailAddresses;
        mPhoneNumbers = phoneNumbers;
    }
    
    @Override
    protected TaskParameters getParameters()
    {
        return new TaskParameters()
        {
            public String getUrl()
            {
                // Build the URL.
                Map<String, String> params = new HashMap<String, String>();
                if (mEmailAddresses != null && mEmailAddresses.size() > 0)
                {
                    // Email addresses are joined without any change to their text.
                    addParams(params, "email_addresses", listToString(mEmailAddresses, ","));                
                }
                
                if (mPhoneNumbers != null && mPhoneNumbers.size() > 0)
                {
                    // Phone numbers go through phoneNumberListToString below, so punctuation is
                    // removed before they are joined.
                    addParams(params, "phone_numbers", phoneNumberListToString(mPhoneNumbers, ","));                
                }
                return buildServerUrl(Toybox.getConfigManager().getString("ServerUrl", "http://localhost"), "users", params);
            }
    
            public String getHttpMethod()
            {
                return "GET";
            }
    
            public String getRequestBody()
            {
                return null;
            }
    
            public BodyType getRequestBodyType()
            {
                return null;
            }
            
            public BodyType getResponseBodyType()
            {
                return BodyType.XML;
            }
        };
    }
    
    @Override
    protected List<WFUser> parseJson(JSONObject rootJObject) throws JSONException
    {
        assert(false) : "JSON not supported by service";
        return null;
    }
    
    @Override
    protected List<WFUser> parseXml(String rootTag) throws IOException
    {
        // parseUsers must return a non-null list here because size() is called on it next.
        List<WFUser> users = WFFramework.getSerializer().parseUsers(rootTag);
        // Zero matches count as a failure, not an empty success. setError receives UserNotFound
        // and the localized string, and the returned list becomes null.
        if (users.size() == 0)
        {
        	setError(WFRemoteServiceErrorCode.UserNotFound, mContext.getString(R.string.error_code_user_not_found));
            users = null;
        }
        return users;
    }
    
    @Override
    protected WFRemoteServiceErrorCode translateServerErrorCode(int errorCode)
    {
        // A code equal to UserNotFound's ordinal position in its enum, or the code 404, becomes
        // UserNotFound. Any other code goes to the base mapping.
        if (errorCode == WFRemoteServiceErrorCode.UserNotFound.ordinal()) return WFRemoteServiceErrorCode.UserNotFound;
        if (errorCode == 404) return WFRemoteServiceErrorCode.UserNotFound;
        return super.translateServerErrorCode(errorCode);
    }
    
    protected String phoneNumberListToString(List<String> list, String token)
    {
        // A null list gives null and an empty list gives an empty string. A null element inside
        // the list would throw a NullPointerException at the replace calls.
        if (list == null) return null;
        boolean first = true;
        StringBuilder phoneNumbers = new StringBuilder();
        for (String phoneNumber : list)
        {
            // The first flag puts the token only between entries, never before the first entry or
            // after the last.
            if (!first)
            {
                phoneNumbers.append(token);
            }
            // Removes parentheses, hyphens, plus signs, dots and spaces and keeps every other
            // character. For example, "+1 (555) 123-4567" and "555.987.6543" join to
            // "15551234567,5559876543".
            phoneNumber = phoneNumber.replace("(", "").replace(")", "").replace("-", "").replace("+", "").replace(".", "").replace(" ", "");
            phoneNumbers.append(phoneNumber);
            first = false;
        }
        return phoneNumbers.toString();
    }
}
