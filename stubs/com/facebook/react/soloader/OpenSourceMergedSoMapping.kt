// Stand-in for React Native's OpenSourceMergedSoMapping (com.facebook.react.soloader): the mapping SoLoader is
// given for React Native's merged native libraries. No React Native native library ships here, so each name
// stands for itself and no merged library has a JNI_OnLoad to run.
package com.facebook.react.soloader

import com.facebook.soloader.ExternalSoMapping

object OpenSourceMergedSoMapping : ExternalSoMapping {
  override fun mapLibName(libraryName: String): String = libraryName

  override fun invokeJniOnload(libraryName: String) {}
}
