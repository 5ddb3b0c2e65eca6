/*
 * Application entry point that builds the React host. It takes the autolinked package list, adds
 * one inline package that exposes the app's six custom native modules, and passes the combined
 * list to the default React host. onCreate loads React Native when the process starts, before an
 * activity uses the host.
 */
package com.cysatix

import android.app.Application

import com.facebook.react.PackageList
import com.facebook.react.ReactApplication
import com.facebook.react.ReactHost
import com.facebook.react.ReactNativeApplicationEntryPoint.loadReactNative
import com.facebook.react.ReactNativeHost
import com.facebook.react.ReactPackage
import com.facebook.react.bridge.NativeModule
import com.facebook.react.bridge.ReactApplicationContext
import com.facebook.react.defaults.DefaultReactHost.getDefaultReactHost
import com.facebook.react.uimanager.ViewManager

class MainApplication : Application(), ReactApplication {

  override val reactNativeHost: ReactNativeHost
    get() = super.reactNativeHost

  /**
   * Built lazily on first access, so the package list, including the inline custom package, is
   * assembled once per process.
   */
  override val reactHost: ReactHost by lazy {
    // Registro i NativeModule custom accanto a quelli autolinked.
    val packages = PackageList(this).packages.apply {
      add(object : ReactPackage {
        // Every module receives the same ReactApplicationContext. The name each one exposes to
        // JavaScript comes from its own getName().
        override fun createNativeModules(context: ReactApplicationContext): List<NativeModule> =
          listOf(
            TsReleaseModule(context),
            TsNotifyModule(context),
            TsAudioModule(context),
            TmRealtimeModule(context),
            TmMediaModule(context),
            TmShareModule(context),
          )
        // This package supplies native modules only and registers no view managers.
        override fun createViewManagers(context: ReactApplicationContext): List<ViewManager<*, *>> =
          emptyList()
      })
    }
    getDefaultReactHost(
      context = applicationContext,
      packageList = packages,
    )
  }

  override fun onCreate() {
    super.onCreate()
    loadReactNative(this)
  }
}
