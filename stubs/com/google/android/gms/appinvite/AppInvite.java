// Stand-in for Play services' AppInvite entry point: its Api token and its invitation API.
package com.google.android.gms.appinvite;

import com.google.android.gms.common.api.Api;

public class AppInvite {
    public static final Api API = new Api();
    public static final AppInviteApi AppInviteApi = new AppInviteApi();
}
