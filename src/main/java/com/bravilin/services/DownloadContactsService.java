package com.bravilin.services;

import androidx.work.a_2;
import androidx.work.c_2;
import androidx.work.e;
import androidx.work.f;
import androidx.work.i;
import androidx.work.j;
import androidx.work.o;

import java.util.concurrent.TimeUnit;

public class DownloadContactsService {

    /**
     * The worker reads its input through these same constants, so the values only need to be
     * distinct.
     */
    static final String KS_KEY_USERNAME = "key_username";
    static final String KS_KEY_PASSWORD = "key_password";
    static final String KS_KEY_ALL_CONTACTS = "key_all_contacts";
    static final String KS_QLIQ_ID = "qliq_id";

    private static final String DS_WORK_NAME = "DOWNLOAD_SERVICE_WORK_NAME";

    /**
     * Every call schedules under the fixed name DS_WORK_NAME, the same name cancelDownload uses.
     */
    public static void startDownLoad(String username, String password, boolean fromTheStart, String qliqId) {
        j work = new j.a_2(DownloadContactsWorker.class)
                .a(new c_2.a_2().a(i.CONNECTED).a())
                .a(createInputData(username, password, fromTheStart, qliqId))
                .a(a_2.LINEAR, 10000, TimeUnit.MILLISECONDS)
                .e();

        o.a().a(DS_WORK_NAME, f.REPLACE, work).a();
    }

    private static e createInputData(String username, String password, boolean fromTheStart, String qliqId) {
        // fromTheStart is stored under KS_KEY_ALL_CONTACTS. When it is true, the worker resets the
        // saved page to 0 before running.
        e.a_2 builder = new e.a_2()
                .a(KS_KEY_USERNAME, username)
                .a(KS_KEY_PASSWORD, password)
                .a(KS_KEY_ALL_CONTACTS, fromTheStart)
                .a(KS_QLIQ_ID, qliqId);
        return builder.a();
    }

    /**
     * Targets work only by the name used in startDownLoad.
     */
    public static void cancelDownload() {
        o.a().a(DS_WORK_NAME);
    }
}
