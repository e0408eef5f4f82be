/*
 * Initializes the native library loader for the given application, using React Native's merged
 * library mapping.
 */
package com.cynonex.duochang.phone.version2

import android.app.Application

import com.facebook.react.soloader.OpenSourceMergedSoMapping
import com.facebook.soloader.SoLoader

object SoLoaderHelper {
    fun initSoLoader(application: Application){
        SoLoader.init(application, OpenSourceMergedSoMapping)
    }
}
