// Stand-in for the ad service's AdView, which is not rebuilt here: the app only declares a field
// of this type and never shows an ad.
package com.google.android.gms.ads

class AdView
