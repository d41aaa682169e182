/*
 * Starts YandexMetrica when the application is created and forwards named events to it.
 */
package com.galveno.aflatum;

import android.app.Application;

import com.yandex.metrica.YandexMetrica;

public class MyApplication extends Application {

    @Override
    public void onCreate() {
        super.onCreate();
        YandexMetrica.initialize(getApplicationContext(), "YOUR_YANDEX_METRICA_API_KEY");
        // Установка таймаута жизни сессии в секундах
        YandexMetrica.setSessionTimeout(600);
    }

    /**
     * Static, so any class can report an event once onCreate has initialized YandexMetrica.
     */
    public static void reportEvent(String event) {
        YandexMetrica.reportEvent(event);
    }
}
