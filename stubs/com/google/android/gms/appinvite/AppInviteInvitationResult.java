// Stand-in for Play services' AppInviteInvitationResult: success and the deep link's intent, if any.
package com.google.android.gms.appinvite;

import android.content.Intent;

import com.google.android.gms.common.api.Status;

public class AppInviteInvitationResult {
    private final Intent invitationIntent;

    AppInviteInvitationResult(Intent invitationIntent) {
        this.invitationIntent = invitationIntent;
    }

    public Status getStatus() {
        return new Status(invitationIntent != null);
    }

    public Intent getInvitationIntent() {
        return invitationIntent;
    }
}
