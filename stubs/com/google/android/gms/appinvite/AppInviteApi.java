// Stand-in for Play services' AppInviteApi: an activity opened by an invite link (a URL with a "link"
// query parameter) gets a VIEW intent for that deep link; any other activity gets no invitation.
package com.google.android.gms.appinvite;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;

import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.common.api.PendingResult;

public class AppInviteApi {
    AppInviteApi() {
    }

    public PendingResult<AppInviteInvitationResult> getInvitation(GoogleApiClient client, Activity activity, boolean autoLaunchDeepLink) {
        Intent invitation = null;
        Uri data = activity.getIntent() == null ? null : activity.getIntent().getData();
        if (data != null && data.isHierarchical()) {
            String link = data.getQueryParameter("link");
            if (link != null)
                invitation = new Intent(Intent.ACTION_VIEW, Uri.parse(link));
        }
        return new PendingResult<>(new AppInviteInvitationResult(invitation));
    }
}
