/*
 * Dagger component contract: injects the application object and exposes the Application and its
 * qualified application Context.
 */
package com.bravilin.di.components;

import android.app.Application;
import android.content.Context;

import com.bravilin.QliqApplication;
import com.bravilin.di.ApplicationContext;

public interface AppComponent {

    void inject(QliqApplication application);

    Application getApplication();

    @ApplicationContext Context getContext();

}
