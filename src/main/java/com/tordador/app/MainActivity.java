/*
 * Capacitor entry activity that registers five plugin classes before super.onCreate, where
 * BridgeActivity builds the bridge from the plugins registered so far.
 */
package com.tordador.app;

import android.os.Bundle;

import com.getcapacitor.BridgeActivity;

public class MainActivity extends BridgeActivity {
  @Override
  public void onCreate(Bundle savedInstanceState) {
    registerPlugin(com.getcapacitor.community.database.sqlite.CapacitorSQLitePlugin.class);
    registerPlugin(com.lanteno.largefile.LargeFilePlugin.class);
    registerPlugin(com.lanteno.sharereceiver.ShareReceiverPlugin.class);
    registerPlugin(com.lanteno.localserver.LocalServerPlugin.class);
    registerPlugin(com.lanteno.subidas.SubidasPlugin.class);
    super.onCreate(savedInstanceState);
  }
}
