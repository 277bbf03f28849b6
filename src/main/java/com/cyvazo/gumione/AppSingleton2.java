package com.cyvazo.gumione;

import com.cyvazo.tools.HandlerHolder;

public class AppSingleton2 extends HandlerHolder {


    protected static AppSingleton2 instance;

    /**
     * Lazy and unsynchronized, so concurrent first calls may create two instances. The public
     * constructor also allows extra instances.
     */
    public static AppSingleton2 getInstance(){
        if(instance==null){
            instance=new AppSingleton2();
        }
        return instance;
    }

    public AppSingleton2(){

    }


}
