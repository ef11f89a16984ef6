package com.elnovik.grow.massiveinvite;

import com.elnovik.locale.LocaleManager;

/**
 * The invite-friends challenge. The progress of a challenge reaches the user by push (the
 * invitee_has_installed and won_invite_challenge messages); here only the host its requests go to
 * is kept, which follows the selected locale.
 */
public class MassiveInviteManager {

    public static String URL_BASE;

    public static void updateURLs() {
        URL_BASE = LocaleManager.getInstance().getCurrentLocale().getContentHost();
    }
}
