/*
 * Subclass of DAPIClient that adds no behaviour; both constructors forward their arguments
 * unchanged to the matching superclass constructor.
 */
package com.meldelix.sdk.economy.remoteservice;

import android.content.Context;

import com.meldelix.core.dapi.DAPIClient;
import com.meldelix.core.util.SocialUtil;

public class UserAuthDAPIClient extends DAPIClient {

    public UserAuthDAPIClient(Context context, SocialUtil.SNID snid) {
        super(context, snid);
    }

    /**
     * Also forwards an explicit base URL.
     */
    public UserAuthDAPIClient(Context context, String baseUrl, SocialUtil.SNID snid) {
        super(context, baseUrl, snid);
    }
}
