/*
 * Keeps one lazily created HandlerHolder subclass instance; getInstance builds it on the first
 * call and returns that same object afterward.
 */
package com.cyvazo.gumione;

import com.cyvazo.tools.HandlerHolder;

public class MainTabSingleton extends HandlerHolder {


    protected static MainTabSingleton instance;

    public static MainTabSingleton getInstance(){
        if(instance==null){
            instance=new MainTabSingleton();
        }
        return instance;
    }

    public MainTabSingleton(){

    }


}
