/*
 * Module that holds the Application given at construction and hands back that same object, both as
 * the application-qualified Context and as the Application.
 */
package com.bravilin.di.modules;

import android.app.Application;
import android.content.Context;

import com.bravilin.di.ApplicationContext;

public class AppModule {

    private Application mApplication;

    public AppModule(Application application) {
        mApplication = application;
    }

    @ApplicationContext
    Context provideContext() {
        return mApplication;
    }

    /**
     * A method to provide context of application.
     *
     * @return mApplication
     */
    public Application provideApplication() {
        return mApplication;
    }

}
