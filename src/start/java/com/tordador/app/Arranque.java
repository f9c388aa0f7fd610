package com.tordador.app;

import org.robolectric.Robolectric;

import anfitrion.SombraWebView;

import android.content.Intent;

/** Crea MainActivity como lo hace Android, con el anfitrión preparado. */
public final class Arranque {
    private Arranque() {}

    public static MainActivity abrir(Intent intent) {
        SombraWebView.instalarPaquete();
        return Robolectric.buildActivity(MainActivity.class, intent).setup().get();
    }
}
