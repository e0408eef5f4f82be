// Stand-in for React Native's OpenSourceMergedSoMapping (com.facebook.react.soloader): the mapping SoLoader is
// given for React Native's merged native libraries. No native library ships here, so it maps none.
package com.facebook.react.soloader

import com.facebook.soloader.ExternalSoMapping

object OpenSourceMergedSoMapping : ExternalSoMapping
