// Stand-in for SoLoader's ExternalSoMapping (com.facebook.soloader): the mapping of native library names an app
// hands to SoLoader.init.
package com.facebook.soloader;

public interface ExternalSoMapping
{
}
