/*
 * Gives bound clients the PlayerService that created it, through getService; onBind makes a new
 * binder for each bind.
 */
package com.selnovel.nightradiobuzzer.service;

import android.os.Binder;

public class PlayerServiceBinder extends Binder {

    private PlayerService mService;

    public PlayerServiceBinder(PlayerService service){
        mService = service;



    }

    public PlayerService getService() {
        return mService;
    }

}
